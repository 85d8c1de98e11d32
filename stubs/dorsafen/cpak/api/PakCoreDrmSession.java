// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreDrmSession. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * The DRM side of a descrambling session. This build never opens one.
 */
public interface PakCoreDrmSession {

    enum EDRMAccess {
        GRANTED, DENIED, DENIED_EXPIRED, DENIED_INVALID_ENTITLEMENT
    }

    enum EDRMSessionStatus {
        WAITING_FOR_ENTITLEMENT
    }

    EDRMSessionStatus getStatus();

    EDRMAccess getAccess();

    PakCoreDrmEntitlement getRelatedDrmEntitlement();

    void addAccessChangedListener(IPakCoreNotifListener listener);

    void removeAccessChangedListener(IPakCoreNotifListener listener);
}
