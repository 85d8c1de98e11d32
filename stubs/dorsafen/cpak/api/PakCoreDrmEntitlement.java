// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreDrmEntitlement. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * The rights to one content. This build never holds one.
 */
public interface PakCoreDrmEntitlement {

    enum EEntitlementState {
        MISSING
    }

    EEntitlementState getState();

    String getContentId();

    String getContentName();

    String getEntitlementPayloadForServer(String clientProtectedPrivateData);

    void setEntitlement(String dcm, String dmm);

    String generatePrmSyntax();
}
