package dorsafen.otv.sdk;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.C;

/**
 * OTV SDK class
 *
 */
public class OTVSDK {
    private static final String TAG = "OTVSDK";
    private static final String NATIVE_LIB = "otv-native";
    /**
     * Empty means unset: getUserAgent() then returns DEFAULT_USER_AGENT, so setUserAgent("")
     * restores the default.
     */
    private static String userAgent = "";
    private static boolean sNativeLibLoaded = false;
    /**
     * Built from the version without its last part, which gives "Android-SDK-5.17.0".
     */
    private static final String DEFAULT_USER_AGENT = "Android-SDK-" + getSdkVersionNumOnly();
    /**
     * getInitialisationTime() returns this value as is until load() has run.
     */
    private static long sInitialisationTimeMs = C.TIME_UNSET;
    private OTVSDK() {
    }

    /**
     * Load OTV SDK with context
     *
     * @param context App context
     */
    public static void load(Context context) {
        OTVLog.i(TAG, "Enter");
        long startTime = System.currentTimeMillis();
        outputDeviceInfo();

        // this build is the "noprm" variant, so no native library is loaded
        boolean isLicenseVersion = false;
        // With isLicenseVersion false, only the else-if branch runs, so no native library is
        // loaded and the time covers only outputDeviceInfo(). Each call to load() overwrites the
        // previous time.
        if (!sNativeLibLoaded && isLicenseVersion) {
            loadNativeLibrary();

            // compute initialisation time (milliSec)
            sInitialisationTimeMs = System.currentTimeMillis() - startTime;
        } else if (!isLicenseVersion) {
            sInitialisationTimeMs = System.currentTimeMillis() - startTime;
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Load OTV SDK with context and license. Deprecated, use load(Context context) instead.
     *
     * @param context App context
     * @param license SDK license string
     */
    @Deprecated
    public static void load(Context context, String license) {
        // The license argument is ignored; this only logs and delegates to load(Context).
        OTVLog.i(TAG, "Enter");
        load(context);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Try to load OTV SDK native library.
     */
    private static void loadNativeLibrary() {
        // Try to load native library
        try {
            System.loadLibrary(NATIVE_LIB);
            // Set only after loadLibrary returns, so a failed load leaves the flag false. Only
            // UnsatisfiedLinkError is caught; any other error propagates to load().
            sNativeLibLoaded = true;
            OTVLog.i(TAG, "Loaded native library successfully.");
        } catch (UnsatisfiedLinkError e) {
            OTVLog.i(TAG, "Library libotv-native.so does not exist.");
        }
    }

    /**
     * Gets SDK version info
     *
     * @return version string
     */
    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME + "." + BuildConfig.FLAVOR;
    }

    /**
     * Gets version info without release info.
     *
     * @return version string only
     */
    private static String getSdkVersionNumOnly() {
        String numVersion = BuildConfig.VERSION_NAME;
        // drop the last dot-separated part, keeping only 5.17.0
        return numVersion.substring(0, numVersion.lastIndexOf('.'));
    }

    /**
     * Gets OS details and device info
     *
     */
    static void outputDeviceInfo() {
        OTVLog.always(TAG, "OS - Android version: " + Build.VERSION.RELEASE);
        OTVLog.always(TAG, "Device - Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER);
        OTVLog.always(TAG, "This player is powered by SDK version: " + getSdkVersion());
    }

    /**
     * Sets the user-agent header for OTVMediaPlayers using http(s) network communication
     *
     * @param agent user-agent header for http(s)
     */
    public static void setUserAgent(String agent) {
        OTVLog.i(TAG, "Enter & Leave,agent: " + agent);
        userAgent = agent;
    }

    /**
     * Gets user agent
     * @return user agent
     */
    public static String getUserAgent() {
        return userAgent.isEmpty() ? DEFAULT_USER_AGENT : userAgent;
    }

    /**
     * Gets SDK initialisation time in milliseconds
     *
     * @return initialisation time in milliSec
     */
    public static long getInitialisationTime() {
        return sInitialisationTimeMs;
    }
}
