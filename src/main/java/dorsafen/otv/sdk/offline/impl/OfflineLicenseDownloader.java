/*
 * Resolves DRM init data for a DASH period, then downloads or removes Widevine offline licenses
 * through ExoPlayer's OfflineLicenseHelper. getFormatWithDrmInitData fetches the period's format
 * over HTTP, and isAssetProtected and downloadLicense both build on it. Each license operation
 * gets a helper from createOfflineLicenseHelper and releases it in a finally block. A helper set
 * through injectOfflineLicenseHelper is held in a static field shared by every caller and takes
 * precedence over building one from the callback.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.util.HashMap;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;

public class OfflineLicenseDownloader
{
    private static final String TAG = "OfflineLicenseLoader";

    /**
     * Null means a helper is built per call from the callback. Once set, every later call uses
     * this same instance, and each download or removal calls release() on it afterwards.
     */
    private static OfflineLicenseHelper mInjectedOfflineLicenseHelper = null;

    // hidden constructor
    private OfflineLicenseDownloader()
    {
    }

    public static OfflineLicenseHelper createOfflineLicenseHelper( OTVMediaDrmCallback callback )
    {
        OTVLog.i(TAG, "Enter");
        OfflineLicenseHelper helperToUse = null;

        // The callback is only consulted when nothing is injected. With no callback and no
        // injected helper the method returns null, and both license operations treat that as
        // failure.
        if (callback != null && mInjectedOfflineLicenseHelper == null)
        {
            // Builds a Widevine session manager on the framework MediaDrm with no extra key
            // request parameters, so license requests go through the given callback.
            helperToUse = new OfflineLicenseHelper(
                    new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setKeyRequestParameters(new HashMap<String, String>())
                    .build(callback), new DrmSessionEventListener.EventDispatcher());
        }
        else if (mInjectedOfflineLicenseHelper != null)
        {
            // Injected helper takes precedence
            helperToUse = mInjectedOfflineLicenseHelper;
        }
        else
        {
            OTVLog.w(TAG, "No OTVMediaDrmCallback available to acquire license");
        }

        OTVLog.i(TAG, "Leave");
        return helperToUse;
    }

    /**
     * Returns false both for clear content and when fetching the format fails, because the fetch
     * logs its IOException and yields null.
     */
    static boolean isAssetProtected( Period period )
    {
        Format format = getFormatWithDrmInitData(period);
        return (format != null && format.drmInitData != null);
    }

    /**
     * Returns the offline key set id, or null when the period has no DRM init data, the fetch
     * failed or no helper could be made. DrmSessionException from the license server propagates.
     */
    static byte[] downloadLicense(Period period, OTVMediaDrmCallback mediaDrmCallback) throws DrmSession.DrmSessionException
    {
        OTVLog.i(TAG, "Enter");

        byte[] offlineKeySetId = null;

        // Repeats the network fetch even if isAssetProtected was just called for the same period.
        Format format = getFormatWithDrmInitData(period);

        if (format != null && format.drmInitData != null)
        {
            offlineKeySetId = downloadLicense(format, mediaDrmCallback);
        }
        else
        {
            OTVLog.i(TAG, "No DrmInitData found");
        }

        OTVLog.i(TAG, "Leave" + (offlineKeySetId != null ? " - License acquired" : " - No license acquired"));

        return offlineKeySetId;
    }

    private static Format getFormatWithDrmInitData( Period period )
    {
        OTVLog.i(TAG, "Enter");

        Format format = null;

        try
        {
            // A fresh HTTP source with a fixed user agent is built for each call; DashUtil may
            // read the initialization segment through it to find DRM init data.
            final DefaultHttpDataSource.Factory httpdatasourcefactory = new DefaultHttpDataSource.Factory().setUserAgent("d2g") ;
            DataSource dataSource = httpdatasourcefactory.createDataSource();

            format = (DashUtil.loadFormatWithDrmInitData(dataSource, period));
        }
        catch (IOException e)
        {
            // Network or parse errors are swallowed here and reported to callers as a null format.
            OTVLog.e( TAG, e.getMessage());
        }

        OTVLog.i(TAG, "Leave");
        return format;
    }

    private static byte[] downloadLicense( Format format, OTVMediaDrmCallback mediaDrmCallback ) throws DrmSession.DrmSessionException
    {
        OTVLog.i(TAG, "Enter");

        // Build OfflineLicenseHelper
        byte[] license = null;
        OfflineLicenseHelper offlineLicenseHelper = createOfflineLicenseHelper(mediaDrmCallback);

        if (offlineLicenseHelper != null)
        {
            try
            {
                // The returned byte array is the key set id that removeLicense later needs to
                // release the license.
                license = offlineLicenseHelper.downloadLicense(format);

                // Success
                long licenseDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(license).first;
                long playbackDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(license).second;
                OTVLog.i(TAG, "licenseDurationRemainingSec  = " + licenseDurationRemainingSec + ", playbackDurationRemainingSec = " + playbackDurationRemainingSec);
            }
            catch (DrmSession.DrmSessionException e)
            {
                OTVLog.e(TAG, "downloadLicense failure with exception " + e.getMessage());
                // Rethrown after logging so callers see the failure, while finally still releases
                // the helper.
                throw e;
            }
            finally
            {
                // Runs on success and failure alike, including on an injected helper.
                offlineLicenseHelper.release();
            }
        }
        else
        {
            OTVLog.e(TAG, "creation of offlineLicenseHelper failure, Widevine not supported on device");
        }

        OTVLog.i(TAG, "Leave");
        return license;
    }

    /**
     * Returns true only when releaseLicense completes without throwing; a missing helper or a
     * DrmSessionException yields false rather than an exception.
     */
    static boolean removeLicense(OTVMediaDrmCallback mediaDrmCallback, byte[] keySetId)
    {
        OTVLog.i(TAG, "Enter");

        boolean ret = false;
        OfflineLicenseHelper offlineLicenseHelper = createOfflineLicenseHelper(mediaDrmCallback);

        if (offlineLicenseHelper != null)
        {
            try
            {
                offlineLicenseHelper.releaseLicense(keySetId);
                ret = true;
            }
            catch (DrmSession.DrmSessionException e)
            {
                OTVLog.e(TAG, "release license failure with exception " + e.getMessage());
            }
            finally
            {
                offlineLicenseHelper.release();
            }
        }
        else
        {
            OTVLog.e(TAG, "Creation of offlineLicenseHelper failure, Widevine not supported on device");
        }

        OTVLog.i(TAG, "Leave");
        return ret;
    }

    /**
     * Passing null restores per-call helper creation from the callback.
     */
    static void injectOfflineLicenseHelper( OfflineLicenseHelper offlineLicenseHelper )
    {
        mInjectedOfflineLicenseHelper = offlineLicenseHelper;
    }
}
