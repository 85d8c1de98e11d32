package dorsafen.otv.sdk;

/**
 * Told when live playback speed control changes the playback speed.
 */
public interface PlaybackSpeedChangedListener {
    void onPlaybackSpeedChanged(float speed);
}
