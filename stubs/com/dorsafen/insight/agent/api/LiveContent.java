// Stand-in for the Insight analytics agent library's channel content,
// com.dorsafen.insight.agent.api.LiveContent. Written from this repository's callers only; it is
// not the published library.
package com.dorsafen.insight.agent.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An event on a channel, of any content type other than VOD.
 */
public class LiveContent extends ContentInformation {

    private final String channelId;
    private final String channelName;
    private final String eventId;
    private final String eventName;

    public LiveContent(String channelId, String channelName, String eventId, String eventName,
            List<String> genres, List<Integer> bitrates, String uri, Long duration,
            ContentType type) {
        super(genres, bitrates, uri, duration, type);
        this.channelId = channelId;
        this.channelName = channelName;
        this.eventId = eventId;
        this.eventName = eventName;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("channelId", channelId);
        json.put("channelName", channelName);
        json.put("eventId", eventId);
        json.put("eventName", eventName);
        return json;
    }
}
