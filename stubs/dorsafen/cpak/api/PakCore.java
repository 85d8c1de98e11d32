// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCore. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * The process-wide PAK instance. createInstance makes one, but with no native core it cannot
 * start: start() fails, its agent stays in FATAL_ERROR and no descrambling session opens.
 */
public class PakCore {

    private static PakCore instance;

    private final PakCoreDebugSettings debugSettings = new PakCoreDebugSettings();
    private final PakCoreAndroidPlatformParameters platformParameters =
            new PakCoreAndroidPlatformParameters();
    private final PakCoreDrmAgent drmAgent = new PakCoreDrmAgent(debugSettings);

    private PakCore() {
    }

    /**
     * Keeps an existing instance.
     */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new PakCore();
        }
    }

    public static synchronized PakCore getInstance() {
        return instance;
    }

    /**
     * Drops the instance. Nothing was ever stored, so PAK_RELEASE_ERASE_DB has nothing to erase.
     */
    public static synchronized void releaseInstance(EPakReleaseAction action) {
        instance = null;
    }

    public String getVersion() {
        return "none (no native DRM core)";
    }

    public PakCoreAndroidPlatformParameters getPlatformParameters() {
        return platformParameters;
    }

    public PakCoreDebugSettings getDebugSettings() {
        return debugSettings;
    }

    public PakCoreDrmAgent getDrmAgent() {
        return drmAgent;
    }

    /**
     * @return false: there is no native core to start.
     */
    public boolean start() {
        debugSettings.log(PakCoreDebugSettings.EPakCoreDebugLevel.ERROR,
                "No native DRM core: PAK cannot start");
        return false;
    }

    /**
     * @return null: no descrambling session can be opened.
     */
    public PakCoreDescramblingSession openDescramblingSession(String sessionId,
            String signalization, byte[] privateData) {
        debugSettings.log(PakCoreDebugSettings.EPakCoreDebugLevel.ERROR,
                "No native DRM core: cannot open descrambling session " + sessionId);
        return null;
    }
}
