/*
 * Controls one playback session. The caller hands it an OTVUPISource, steers playback through the
 * setters and transport calls, attaches a ViewGroup for rendering and registers an
 * IOTVUPIEventListener to hear about load, progress, track and error events.
 * OTVUPIPlayerFactory.createPlayer supplies an implementation.
 */
package dorsafen.otv.upi;

import android.content.res.Configuration;
import android.view.ViewGroup;

public interface IOTVUPIPlayer {
    public void setSource(OTVUPISource xSrc);
    public OTVUPISource getSource();

    public void setSelectedVideoTrack(int xIndex);
    public void setSelectedAudioTrack(int xIndex);
    public void setSelectedTextTrack(int xIndex);
    public void addTextTrack(String xUrl, String xMimeType, String xLanguage);
    public void setProgressUpdateInterval(int xTimeMs);
    public void setPlaybackRate(float xRate);
    public void setPaused(boolean xPause);
    public void setVolume(float xVolume);
    public void seek(int xPositionMs);
    public void setMuted(boolean xMuted);
    public void setAutoplay(boolean xAutoplay);

    public void setEventListener(IOTVUPIEventListener xListener);
    public void setView(ViewGroup xVideoView);
    public void detachPlayerView();
    public void onConfigurationChanged(Configuration xConfig);
    public void stop();
    public void play();
    public void pause();


}
