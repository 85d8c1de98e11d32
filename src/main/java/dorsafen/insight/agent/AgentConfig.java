/*
 * Holds the nullable flag that makes PlayerEventsListeners map video size changes to content
 * quality.
 */
package dorsafen.insight.agent;

public class AgentConfig {
    private Boolean autoSetContentQuality;

    public AgentConfig(Boolean autoSetContentQuality) {
        this.autoSetContentQuality = autoSetContentQuality;
    }

    public Boolean getAutoSetContentQuality() {
        return autoSetContentQuality;
    }
}
