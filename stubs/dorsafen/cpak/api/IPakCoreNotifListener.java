// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.IPakCoreNotifListener. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * Told that something it watches has changed; it reads the new value itself.
 */
public interface IPakCoreNotifListener {
    void onNotification();
}
