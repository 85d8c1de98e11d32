// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.IPakCoreLicense. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * A license to import. Nothing is read from it: without a native core no license is imported.
 */
public interface IPakCoreLicense {
}
