// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreAndroidPlatformParameters. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

import android.content.Context;

/**
 * What PAK needs from the platform before it starts. Values are checked and kept; without a
 * native core nothing uses them.
 */
public class PakCoreAndroidPlatformParameters {

    private Context context;
    private byte[] operatorVault;
    private String userStoreFilePath;

    PakCoreAndroidPlatformParameters() {
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return false for a null or empty vault, which is then not kept.
     */
    public synchronized boolean setOperatorVaultBuffer(byte[] operatorVault) {
        if (operatorVault == null || operatorVault.length == 0) {
            return false;
        }
        this.operatorVault = operatorVault.clone();
        return true;
    }

    /**
     * @return false for a null or empty path, which is then not kept.
     */
    public synchronized boolean setUserStoreFilePath(String userStoreFilePath) {
        if (userStoreFilePath == null || userStoreFilePath.isEmpty()) {
            return false;
        }
        this.userStoreFilePath = userStoreFilePath;
        return true;
    }
}
