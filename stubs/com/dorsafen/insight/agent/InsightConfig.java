// Stand-in for the Insight analytics agent library's configuration,
// com.dorsafen.insight.agent.InsightConfig. Written from this repository's callers only; it is not
// the published library.
package com.dorsafen.insight.agent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where and how often the agent reports, and the device and application it reports from.
 */
public class InsightConfig {

    public enum DeviceType {
        MOBILE, TABLET, DESKTOP, STB, TV
    }

    private final String collectorUrl;
    private final String deviceId;
    private final String operatorId;
    private final Integer samplingInterval;
    private final Integer reportingPeriod;
    private final DeviceType deviceType;
    private final String manufacturer;
    private final String model;
    private final String appName;
    private final String appVersion;
    private final String osType;
    private final String osVersion;
    private final int screenWidth;
    private final int screenHeight;
    private final int screenDensity;
    private final String timeZone;
    private final boolean sendReports;

    /**
     * @param collectorUrl     URL the reports are POSTed to.
     * @param samplingInterval seconds between two samples of the playback; null or below 1 takes
     *                         none.
     * @param reportingPeriod  seconds between two reports; null or below 1 reports only at stop.
     * @param sendReports      false builds the reports without sending them.
     */
    public InsightConfig(String collectorUrl, String deviceId, String operatorId,
            Integer samplingInterval, Integer reportingPeriod, DeviceType deviceType,
            String manufacturer, String model, String appName, String appVersion, String osType,
            String osVersion, int screenWidth, int screenHeight, int screenDensity,
            String timeZone, boolean sendReports) {
        this.collectorUrl = collectorUrl;
        this.deviceId = deviceId;
        this.operatorId = operatorId;
        this.samplingInterval = samplingInterval;
        this.reportingPeriod = reportingPeriod;
        this.deviceType = deviceType;
        this.manufacturer = manufacturer;
        this.model = model;
        this.appName = appName;
        this.appVersion = appVersion;
        this.osType = osType;
        this.osVersion = osVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDensity = screenDensity;
        this.timeZone = timeZone;
        this.sendReports = sendReports;
    }

    public String getDeviceId() {
        return deviceId;
    }

    String getCollectorUrl() {
        return collectorUrl;
    }

    /** Milliseconds, or 0 for none. */
    long getSamplingIntervalMs() {
        return toMs(samplingInterval);
    }

    /** Milliseconds, or 0 for none. */
    long getReportingPeriodMs() {
        return toMs(reportingPeriod);
    }

    boolean isSendReports() {
        return sendReports;
    }

    /**
     * The device and application as a report writes them; null values are left out.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("operatorId", operatorId);
        json.put("deviceType", deviceType != null ? deviceType.name() : null);
        json.put("manufacturer", manufacturer);
        json.put("model", model);
        json.put("appName", appName);
        json.put("appVersion", appVersion);
        json.put("osType", osType);
        json.put("osVersion", osVersion);
        json.put("screenWidth", screenWidth);
        json.put("screenHeight", screenHeight);
        json.put("screenDensity", screenDensity);
        json.put("timeZone", timeZone);
        return json;
    }

    private static long toMs(Integer seconds) {
        return seconds != null && seconds > 0 ? seconds * 1000L : 0;
    }
}
