// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreDrmAgent. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The DRM agent of a PakCore. With no native core it stays in FATAL_ERROR: it has no device
 * identity, produces no payloads, imports no license, stores no entitlement and opens no session.
 * Its state never changes, so the listeners are never called.
 */
public class PakCoreDrmAgent {

    public enum EPakState {
        READY,
        ERROR_CONNECTION_REQUIRED,
        FATAL_ERROR,
        FATAL_ERROR_OPERATOR,
        FATAL_ERROR_PHONE_STATE_PERMISSION,
        FATAL_ERROR_STORAGE_PERMISSION
    }

    /**
     * IDLE: no importation has run.
     */
    public enum ELicenseImportationState {
        IDLE, DONE
    }

    private final PakCoreDebugSettings debugSettings;

    PakCoreDrmAgent(PakCoreDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    public EPakState getState() {
        return EPakState.FATAL_ERROR;
    }

    public ELicenseImportationState getLicenseImportationState() {
        return ELicenseImportationState.IDLE;
    }

    /**
     * @return null: there is no device identity.
     */
    public String getDeviceId() {
        return null;
    }

    /**
     * @return null: there is no device identity.
     */
    public String getDeviceUniqueId() {
        return null;
    }

    /**
     * @return null: no payload can be produced.
     */
    public String getInitializationPayloadForServer(String clientProtectedPrivateData) {
        refuse("initialization payload");
        return null;
    }

    /**
     * @return null: no payload can be produced.
     */
    public String getPrefetchLicensesPayloadForServer(String clientProtectedPrivateData) {
        refuse("prefetch payload");
        return null;
    }

    /**
     * @return false: the agent cannot be initialized.
     */
    public boolean initialize(String initializationPayload) {
        refuse("initialization");
        return false;
    }

    /**
     * @return false: no license is imported.
     */
    public boolean importLicenses(List<IPakCoreLicense> licenses, boolean persist) {
        refuse("license importation");
        return false;
    }

    /**
     * @return an empty list: nothing is stored.
     */
    public List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(String contentName,
            String contentId) {
        return new ArrayList<>();
    }

    /**
     * @return an empty list: nothing is stored.
     */
    public List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean expiredOnly) {
        return new ArrayList<>();
    }

    /**
     * Nothing is stored, so nothing is erased.
     */
    public void eraseStoredEntitlements(List<PakCoreDrmEntitlement> entitlements) {
    }

    /**
     * @return an empty list: no session is opened.
     */
    public List<PakCoreDrmSession> getDrmSessions() {
        return new ArrayList<>();
    }

    public void addPakStateChangedListener(IPakCoreNotifListener listener) {
    }

    public void removePakStateChangedListener(IPakCoreNotifListener listener) {
    }

    public void addSessionsChangedListener(IPakCoreNotifListener listener) {
    }

    public void removeSessionsChangedListener(IPakCoreNotifListener listener) {
    }

    public void addLicenseImportationStateChangedListener(IPakCoreNotifListener listener) {
    }

    public void removeLicenseImportationStateChangedListener(IPakCoreNotifListener listener) {
    }

    private void refuse(String what) {
        debugSettings.log(PakCoreDebugSettings.EPakCoreDebugLevel.ERROR,
                "No native DRM core: " + what + " not supported");
    }
}
