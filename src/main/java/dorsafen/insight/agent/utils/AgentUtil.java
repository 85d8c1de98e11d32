/*
 * Turns the agent's holder objects into the API's content and user types, and builds an
 * InsightConfig either from a bundled JSON raw resource or from values the caller passes in.
 * getContent chooses VodContent or LiveContent from the holder's type string, and getUserInfo
 * copies each user field across in order. getAgentConfig reads the resource through
 * getConfiguration and pulls its string fields. It then joins them with device facts from Build,
 * the system display metrics and the default time zone. getInsightConfig builds the same object
 * from its parameters. Failures are logged through OTVLog and come back as null, except in
 * getInsightConfig, which has no catch.
 */
package dorsafen.insight.agent.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentType;
import com.dorsafen.insight.agent.api.LiveContent;
import com.dorsafen.insight.agent.api.UserInfo;
import com.dorsafen.insight.agent.api.VodContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for Insight Agent.
 *
 */
public class AgentUtil {

	/**
	 * Log tag used by each OTVLog call in this class.
	 */
	public static final String TAG = "Agent";

	/**
	 * Resource type and name passed to getIdentifier, so the configuration is looked up as the raw
	 * resource named analytics in the calling app's package.
	 */
	private static final String CONFIG_TYPE = "raw";
	private static final String CONFIG_NAME = "analytics";
	/**
	 * Operating system name put into every InsightConfig built here.
	 */
	private static final String OS_TYPE = "Android";

	/**
	 * Helper method to build a ContentInformation object given a ContentInfoHolder object.
	 *
	 * @param xContentInfoHolder
	 * @return ContentInformation
	 */
	public static ContentInformation getContent(ContentInfoHolder xContentInfoHolder) {
		// Stays null when the type is not accepted by ContentType.isMember, so callers get null
		// for unsupported types instead of an exception.
		ContentInformation content = null;

		String sContentType = xContentInfoHolder.getType();
		if (ContentType.isMember(sContentType)) {

			// Only a type string exactly equal to the VOD constant's name builds a VodContent.
			// That content uses the content id and name, and the channel and event fields are
			// ignored. Long.valueOf boxes the int duration.
			if (ContentType.VOD.name().equals(sContentType)) {
				content = new VodContent(xContentInfoHolder.getContentId(),
														xContentInfoHolder.getContentName(),
														xContentInfoHolder.getGenreList(),
														xContentInfoHolder.getBitrates(),
														xContentInfoHolder.getUri(),
														Long.valueOf(xContentInfoHolder.getDuration()));
			} else {
				// Every other accepted type builds a LiveContent, which uses the channel and event
				// fields and not the content id or name. ContentType.valueOf throws
				// IllegalArgumentException if the string is not an exact constant name.
				content = new LiveContent(xContentInfoHolder.getChannelId(),
														xContentInfoHolder.getChannelName(),
														xContentInfoHolder.getEventId(),
														xContentInfoHolder.getEventName(),
														xContentInfoHolder.getGenreList(),
														xContentInfoHolder.getBitrates(),
														xContentInfoHolder.getUri(),
														Long.valueOf(xContentInfoHolder.getDuration()),
														ContentType.valueOf(xContentInfoHolder.getType()));
			}
		} else {
			OTVLog.e(TAG, "The following content type is not supported: " + sContentType);
		}
		return content;
	}

	/**
	 * Helper method to convert UserInfoHolder to UserInfo
	 *
	 * @param xUserInfoHolder
	 * @return UserInfo
	 */
	public static UserInfo getUserInfo(UserInfoHolder xUserInfoHolder) {
		// A null holder yields a null UserInfo rather than an exception.
		UserInfo user = null;
		if (xUserInfoHolder != null){
			// Arguments are positional, so this order must match the UserInfo constructor's
			// parameter order field for field.
			user = new UserInfo(xUserInfoHolder.getUserId(), xUserInfoHolder.getAccountId(), xUserInfoHolder.getFullName(), xUserInfoHolder.getGender(), xUserInfoHolder.getAge(), xUserInfoHolder.getAgeRange(), xUserInfoHolder.getCategory(), xUserInfoHolder.getStreet(), xUserInfoHolder.getCity(), xUserInfoHolder.getState(), xUserInfoHolder.getPostcode(), xUserInfoHolder.getCountry(), xUserInfoHolder.getCorp(), xUserInfoHolder.getNode());
		}
		return user;
	}

	/**
	 * Helper method to extract InsightConfig from the provided context.
	 *
	 * @param context
	 *            - The application Context.
	 * @param deviceId
	 *            - The device id
	 * @return InsightConfig Object
	 */
	public static InsightConfig getAgentConfig(Context context, String deviceId) {
		// Only a null deviceId falls back to Settings.Secure.ANDROID_ID; an empty string is kept
		// as given.
		String deviceIdentifier = deviceId;
		// Retrieve the device id if not provided
		if (deviceIdentifier == null) {
			deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Remains null if the resource is missing or unparseable, or if any step inside the try
		// fails.
		InsightConfig lInsightConfig = null;
		// Null when the raw resource is missing, unreadable or not valid JSON, in which case no
		// config is built.
		JSONObject configJsonObj = getConfiguration(context);
		if (configJsonObj != null) {

			try {
				// getString throws JSONException for a missing key, and the catch below turns that
				// into a null config.
				String insightCollectorURL = configJsonObj.getString("insightCollectorURL");
				// Numbers are read as strings and then parsed, so both "30" and 30 in the JSON
				// give 30. A non-numeric value throws NumberFormatException, which is also caught.
				Integer samplingInterval = Integer.parseInt(configJsonObj.getString("samplingInterval"));
				Integer reportingPeriod = Integer.parseInt(configJsonObj.getString("reportingPeriod"));
				String appName = configJsonObj.getString("appName");
				String appVersion = configJsonObj.getString("appVersion");
				String deviceType = configJsonObj.getString("deviceType");
				String operatorId = configJsonObj.getString("operatorId");
				// The system Resources describe the whole device display, independent of the app's
				// own resource configuration.
				DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
				// deviceType is uppercased before the enum lookup, so the case of the JSON value
				// does not matter. An unknown name throws IllegalArgumentException and ends in the
				// catch below.
				lInsightConfig = new InsightConfig(insightCollectorURL,
														deviceIdentifier,
														operatorId, samplingInterval,
														reportingPeriod, InsightConfig.DeviceType.valueOf(deviceType.toUpperCase()),
														Build.MANUFACTURER, Build.MODEL,
														appName, appVersion, OS_TYPE, Build.VERSION.RELEASE, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, TimeZone.getDefault().getID(),
														true);

			} catch (Exception exc) {
				// A missing key, a bad number or an unknown device type all end here, and null is
				// returned.
				OTVLog.e(TAG, "Issue during configuration setup: " + exc.getMessage());
			}
		}

		return lInsightConfig;
	}

	/**
	 * Retrieve Insight configuration from the 'analytics' raw resource file.
	 *
	 * @param context
	 * @return JSONObject containing the Insight configuration.
	 */
	private static JSONObject getConfiguration(final Context context) {

		// Declared outside the try so the finally block can close whichever of them was opened.
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		JSONObject configJsonObj = null;

		Resources resources = context.getResources();
		// getIdentifier returns 0 when no such resource exists. openRawResource(0) then throws
		// Resources.NotFoundException, which the catch below handles.
		int rid = resources.getIdentifier(CONFIG_NAME, CONFIG_TYPE, context.getPackageName());
		try {
			inputStream = resources.openRawResource(rid);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			StringBuilder lConfigText = new StringBuilder();
			String lLine;
			// readLine drops line terminators, so the lines are concatenated with no separator
			// before parsing.
			while ((lLine = bufferedReader.readLine()) != null) {
				lConfigText.append(lLine);
			}
			configJsonObj = new JSONObject(lConfigText.toString());
		} catch (JSONException | IOException | Resources.NotFoundException e) {
			// Any read, lookup or parse failure is logged and the method returns null.
			OTVLog.e(TAG, e.getMessage());
		} finally {
			// Each close sits in its own try, so a failure closing the stream still lets the
			// reader be closed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					OTVLog.w(TAG, "Close input stream caused exception: " + e.getMessage());
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					OTVLog.w(TAG, "Close input stream reader caused exception: " + e.getMessage());
				}
			}
		}
		return configJsonObj;
	}

	/**
	 * Helper method to extract InsightConfig from the configuration parameters
	 *
	 * @param context
	 * @param collectorUrl
	 * @param samplingInterval
	 * @param reportingPeriod
	 * @param appName
	 * @param appVersion
	 * @param deviceId
	 * @param deviceType
	 * @param operatorId
	 *
	 * @return InsightConfig
	 */
	public static InsightConfig getInsightConfig(Context context, String collectorUrl, Integer samplingInterval, Integer reportingPeriod,
			String appName, String appVersion, String deviceId, String deviceType, String operatorId) {
		String deviceIdentifier = deviceId;
		// Retrieve the device id if not provided
		if (deviceIdentifier == null) {
			// Same fallback as getAgentConfig: only a null deviceId is replaced by ANDROID_ID.
			deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// There is no catch here: a null deviceType throws NullPointerException and an unknown one
		// throws IllegalArgumentException to the caller.
		return new InsightConfig(collectorUrl,
												deviceIdentifier,
												operatorId, samplingInterval,
												reportingPeriod, InsightConfig.DeviceType.valueOf(deviceType.toUpperCase()),
												Build.MANUFACTURER, Build.MODEL,
												appName, appVersion, OS_TYPE, Build.VERSION.RELEASE, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, TimeZone.getDefault().getID(),
												true);
	}


}
