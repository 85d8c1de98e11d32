// Stand-in for the Insight analytics agent library's content type,
// com.dorsafen.insight.agent.api.ContentType. Written from this repository's callers only; it is
// not the published library.
package com.dorsafen.insight.agent.api;

public enum ContentType {
    VOD, LIVE;

    /**
     * True when the name is exactly one of the constants, e.g. "VOD"; false for "vod" or null.
     */
    public static boolean isMember(String name) {
        for (ContentType type : values()) {
            if (type.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
