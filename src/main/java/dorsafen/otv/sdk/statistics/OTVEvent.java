/*
 * An immutable record of one SDK event, holding a timestamp, a type string, a command string and
 * an optional extra payload, together with the string constants that name the allowed types,
 * commands and extra keys. The source-retention StringDef annotations Command and Type mark which
 * constant set a field or parameter draws from, for static checks only. The static
 * buildEventExtraJson overloads route URL/error strings, a single entry or a whole map into one
 * JSON object and return its text, which callers can then pass as an event's extra. Both
 * constructors are package-private, so events are created by code in this package, such as the
 * timeline.
 */
package dorsafen.otv.sdk.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an event triggered by the SDK.
 */
public class OTVEvent {

    /**
     * Log tag for the warning written when a JSON entry cannot be stored in buildEventExtraJson.
     */
    private static final String TAG = "OTVEvent";

    /**
     * Keys used inside the extra JSON; the two-string buildEventExtraJson overload writes only the
     * url and error keys, and the entry and map overloads take any key the caller supplies.
     */
    public static final String EXTRA_KEY_URL = "url";
    public static final String EXTRA_KEY_ERROR = "error";
    public static final String EXTRA_KEY_SSM_CONTENT_TOKEN = "contentToken";
    public static final String EXTRA_KEY_SSM_SESSION_TOKEN = "sessionToken";
    public static final String EXTRA_KEY_TIME_IN_MS = "msec";

    public static final String UNKNOWN_COMMAND_UNKNOWN = "unknown";

    public static final String KEY_REQUEST_START = "key_request_start";
    public static final String KEY_REQUEST_SUCCESS = "key_request_success";
    public static final String KEY_REQUEST_FAILURE = "key_request_failure";

    public static final String PROVISION_REQUEST_START = "provision_request_start";
    public static final String PROVISION_REQUEST_SUCCESS = "provision_request_success";
    public static final String PROVISION_REQUEST_FAILURE = "provision_request_failure";

    public static final String SSM_SETUP_START = "ssm_setup_start";
    public static final String SSM_SETUP_SUCCESS = "ssm_setup_success";
    public static final String SSM_SETUP_FAILURE = "ssm_setup_failure";

    public static final String SSM_RENEWAL_START = "ssm_renewal_start";
    public static final String SSM_RENEWAL_SUCCESS = "ssm_renewal_success";
    public static final String SSM_RENEWAL_FAILURE = "ssm_renewal_failure";

    public static final String SSM_TEARDOWN_START = "ssm_teardown_start";
    public static final String SSM_TEARDOWN_SUCCESS = "ssm_teardown_success";
    public static final String SSM_TEARDOWN_FAILURE = "ssm_teardown_failure";

    public static final String PLAYBACK_COMMAND_SETURL = "seturl";
    public static final String PLAYBACK_COMMAND_START = "start";
    public static final String PLAYBACK_COMMAND_STOP = "stop";
    public static final String PLAYBACK_COMMAND_PREPARED = "prepared";
    public static final String PLAYBACK_COMMAND_SEEK_START = "seek_start";
    public static final String PLAYBACK_COMMAND_SEEK_COMPLETE = "seek_complete";
    public static final String PLAYBACK_COMMAND_FIRSTFRAME = "firstframe";

    public static final String NETWORK_COMMAND_START = "network_start";
    public static final String NETWORK_COMMAND_CANCEL = "network_cancel";
    public static final String NETWORK_COMMAND_COMPLETE = "network_complete";
    public static final String NETWORK_COMMAND_ERROR = "network_error";

    public static final String TYPE_UNKNOWN = "UNKNOWN";
    public static final String TYPE_DRM_DL = "DRM_DL";
    public static final String TYPE_LICENCE_REQUEST = "LICENCE_REQUEST";
    public static final String TYPE_PLAYBACK = "PLAYBACK";
    public static final String TYPE_MANIFEST_DL = "MANIFEST_DL";
    public static final String TYPE_SEGMENT_DL = "SEGMENT_DL";
    public static final String TYPE_SESSION_MANAGEMENT = "SESSION_MANAGEMENT";

    /**
     * With SOURCE retention the annotation is gone after compilation, so it guides static checks
     * but nothing is checked when the code runs.
     */
    @StringDef({EXTRA_KEY_URL, EXTRA_KEY_ERROR, EXTRA_KEY_TIME_IN_MS,
            KEY_REQUEST_START, KEY_REQUEST_SUCCESS, KEY_REQUEST_FAILURE,
            PROVISION_REQUEST_START, PROVISION_REQUEST_SUCCESS, PROVISION_REQUEST_FAILURE,
            SSM_SETUP_START, SSM_SETUP_SUCCESS, SSM_SETUP_FAILURE,
            SSM_RENEWAL_START, SSM_RENEWAL_SUCCESS, SSM_RENEWAL_FAILURE,
            SSM_TEARDOWN_START, SSM_TEARDOWN_SUCCESS, SSM_TEARDOWN_FAILURE,
            UNKNOWN_COMMAND_UNKNOWN, PLAYBACK_COMMAND_START, PLAYBACK_COMMAND_STOP, PLAYBACK_COMMAND_SETURL,
            PLAYBACK_COMMAND_PREPARED, PLAYBACK_COMMAND_SEEK_START, PLAYBACK_COMMAND_SEEK_COMPLETE,
            NETWORK_COMMAND_START, NETWORK_COMMAND_COMPLETE, NETWORK_COMMAND_CANCEL, NETWORK_COMMAND_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
    }

    @StringDef({TYPE_UNKNOWN, TYPE_DRM_DL, TYPE_LICENCE_REQUEST,
            TYPE_PLAYBACK, TYPE_MANIFEST_DL, TYPE_SEGMENT_DL, TYPE_SESSION_MANAGEMENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * The Date passed to the constructor is stored as given and returned as-is by getTimestamp;
     * the timeline orders and binary-searches events by this value.
     */
    private final Date mTimestamp;
    private final @Type
    String mType;
    private final @Command
    String mCommand;
    private final String mExtra;

    /**
     * Stamps the event with the current time at construction.
     */
    OTVEvent(@Type String xType, @Command String xCommand, @Nullable String xExtra) {
        this(new Date(), xType, xCommand, xExtra);
    }

    /**
     * Lets the caller choose the time, as the timeline does when it builds a probe event to
     * binary-search by date.
     */
    OTVEvent(@NonNull Date xDate, @Type String xType, @Command String xCommand, @Nullable String xExtra) {
        mTimestamp = xDate;
        mType = xType;
        mCommand = xCommand;
        mExtra = xExtra;
    }


    public Date getTimestamp() {
        return mTimestamp;
    }

    public @Type
    String getType() {
        return mType;
    }

    public @Command
    String getCommand() {
        return mCommand;
    }

    public @NonNull
    String getExtra() {
        // A null extra is reported as an empty string, so callers never receive null.
        return mExtra == null ? "" : mExtra;
    }

    @Override
    public String toString() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone, and an event of type PLAYBACK, command start, with a null
        // extra prints as "<time>: 'PLAYBACK', 'start', ''".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return String.format("%s: '%s', '%s', '%s'", sdf.format(mTimestamp), mType, mCommand, mExtra == null ? "" : mExtra);
    }

    public static String buildEventExtraJson(@Nullable String xUrl, @Nullable String xError) {
        // Passing a null object makes the map overload start from a fresh JSON object.
        return buildEventExtraJson(xUrl, xError, null);
    }

    public static String buildEventExtraJson(@Nullable String xUrl, @Nullable String xError, @Nullable JSONObject xObj) {
        Map<String, String> map = new HashMap<>();
        // Null or empty values add no key, so with both arguments null or empty and no object the
        // result is "{}".
        if (xUrl != null && !xUrl.isEmpty())
            map.put(EXTRA_KEY_URL, xUrl);
        if (xError != null && !xError.isEmpty())
            map.put(EXTRA_KEY_ERROR, xError);
        return buildEventExtraJson(map, xObj);
    }

    public static String buildEventExtraJson(@NonNull Map.Entry<String, String> xEntry, @Nullable JSONObject xObj) {
        Map<String, String> map = new HashMap<>();
        // Wraps the single entry in a map so the map overload does all the writing.
        map.put(xEntry.getKey(), xEntry.getValue());
        return buildEventExtraJson(map, xObj);
    }

    public static String buildEventExtraJson(@NonNull Map<String, String> xMap, @Nullable JSONObject xObj) {
        // A supplied object is modified in place, and its existing keys are overwritten by map
        // entries of the same name, so the returned text also holds whatever it contained before.
        JSONObject json = xObj == null ? new JSONObject() : xObj;
        for (Map.Entry<String, String> entry : xMap.entrySet()) {
            try {
                // An entry that put rejects is logged and skipped, and the loop goes on writing
                // the remaining entries.
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                //Just ignoring it
                OTVLog.w(TAG, "OTVEvent extra could not be built: " + e.getMessage());
            }
        }
        return json.toString();
    }
}
