// Stand-in for the Insight analytics agent library's content quality,
// com.dorsafen.insight.agent.api.ContentQuality. Written from this repository's callers only; it
// is not the published library.
package com.dorsafen.insight.agent.api;

public enum ContentQuality {
    UNKNOWN, SD, HD, Q4K, Q8K
}
