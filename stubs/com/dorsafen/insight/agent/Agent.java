// Stand-in for the Insight analytics agent library's agent interface,
// com.dorsafen.insight.agent.Agent. Written from this repository's callers only; it is not the
// published library.
package com.dorsafen.insight.agent;

import android.content.Context;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.UserInfo;

import java.util.List;

/**
 * One playback session at a time: initialise starts it, stop ends it. Positions and offsets are in
 * milliseconds, bitrates in bits per second.
 */
public interface Agent {

    void initialise(Context context, InsightConfig config, UserInfo userInfo);

    void setContentInformation(ContentInformation content);

    void play();

    void playing();

    void pause();

    void buffering();

    void seeking();

    void seekTo(long position);

    void setPosition(long position);

    void setOffsetFromLive(long offsetFromLive);

    void setBitrate(int bitrate);

    void setAvailableBitrates(List<Integer> bitrates);

    void addFramedrops(int framedrops);

    void setContentQuality(ContentQuality quality);

    void setAudioLanguage(String language);

    void setSubtitleLanguage(String language);

    void addErrorEvent(int code, String message);

    void stop();

    void terminate();
}
