// Stand-in for the Insight analytics agent library's on-demand content,
// com.dorsafen.insight.agent.api.VodContent. Written from this repository's callers only; it is
// not the published library.
package com.dorsafen.insight.agent.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class VodContent extends ContentInformation {

    private final String contentId;
    private final String contentName;

    public VodContent(String contentId, String contentName, List<String> genres,
            List<Integer> bitrates, String uri, Long duration) {
        super(genres, bitrates, uri, duration, ContentType.VOD);
        this.contentId = contentId;
        this.contentName = contentName;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("contentId", contentId);
        json.put("contentName", contentName);
        return json;
    }
}
