// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.EPakReleaseAction. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

public enum EPakReleaseAction {
    PAK_RELEASE_DEFAULT, PAK_RELEASE_ERASE_DB
}
