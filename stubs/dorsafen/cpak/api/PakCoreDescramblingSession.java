// Stand-in for the native DRM client (cpak) API, dorsafen.cpak.api.PakCoreDescramblingSession. Written from this
// repository's callers only; it is not the published library. This build has no native DRM core,
// so nothing here ever grants access to content.
package dorsafen.cpak.api;

/**
 * Turns scrambled buffers into clear ones. This build never opens one.
 */
public interface PakCoreDescramblingSession {

    PakCoreDrmSession getDrmSession();

    boolean enqueueScrambledBuffer(byte[] scrambledData, byte[] iv);

    byte[] dequeueClearBuffer();

    void terminateDescramblingSession();
}
