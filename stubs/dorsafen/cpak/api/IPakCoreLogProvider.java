// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.IPakCoreLogProvider. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * Receives the PAK log lines.
 */
public interface IPakCoreLogProvider {
    void onLog(String info);
}
