// Stand-in for the Insight analytics agent library's content description,
// com.dorsafen.insight.agent.api.ContentInformation. Written from this repository's callers only;
// it is not the published library.
package com.dorsafen.insight.agent.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What is played, as the agent reports it; VodContent and LiveContent add their own identifiers.
 */
public abstract class ContentInformation {

    private final List<String> genres;
    private final List<Integer> bitrates;
    private final String uri;
    private final Long duration;
    private final ContentType type;

    ContentInformation(List<String> genres, List<Integer> bitrates, String uri, Long duration,
            ContentType type) {
        this.genres = genres != null ? new ArrayList<>(genres) : new ArrayList<>();
        this.bitrates = bitrates != null ? new ArrayList<>(bitrates) : new ArrayList<>();
        this.uri = uri;
        this.duration = duration;
        this.type = type;
    }

    /**
     * The content as a report writes it; null values are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type != null ? type.name() : null);
        json.put("uri", uri);
        json.put("duration", duration);
        json.put("genres", new JSONArray(genres));
        json.put("bitrates", new JSONArray(bitrates));
        return json;
    }
}
