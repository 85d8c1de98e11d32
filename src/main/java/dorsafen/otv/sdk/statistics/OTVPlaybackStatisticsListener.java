package dorsafen.otv.sdk.statistics;

/**
 * Told of changes to the playback statistics.
 */
public interface OTVPlaybackStatisticsListener {
    void streamBitrateChanged(int newBitrate);

    void resolutionChanged(int newWidth, int newHeight);

    void playbackSpeedChanged(float newPlaybackSpeed);
}
