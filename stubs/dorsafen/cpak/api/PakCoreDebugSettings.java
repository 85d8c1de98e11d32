// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreDebugSettings. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * Where PAK logs go and how much is logged.
 */
public class PakCoreDebugSettings {

    /**
     * From nothing to everything; a line is logged when its level is not above the set one.
     */
    public enum EPakCoreDebugLevel {
        NONE, ERROR, WARNING, INTEGRATION, VERBOSE
    }

    private IPakCoreLogProvider logProvider;
    private EPakCoreDebugLevel level = EPakCoreDebugLevel.WARNING;

    PakCoreDebugSettings() {
    }

    public synchronized void setLogProvider(IPakCoreLogProvider logProvider) {
        this.logProvider = logProvider;
    }

    public synchronized void setLevel(EPakCoreDebugLevel level) {
        this.level = level;
    }

    synchronized void log(EPakCoreDebugLevel lineLevel, String info) {
        if (logProvider != null && lineLevel != EPakCoreDebugLevel.NONE
                && lineLevel.compareTo(level) <= 0) {
            logProvider.onLog(info);
        }
    }
}
