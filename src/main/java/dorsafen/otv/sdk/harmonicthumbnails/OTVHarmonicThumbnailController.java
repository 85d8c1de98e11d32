/*
 * Drives repeated thumbnail loading. start reports preparing, hands the listener a new
 * OTVHarmonicThumbnailView, then starts a HandlerThread whose handler runs taskRunner. Each run
 * parses requestUri with a fresh HarmonicThumbnailParser and passes the thumbnails or an error
 * code to the listener. While the playlist is not ended, the run schedules itself again after the
 * playlist's target duration. stop clears the listener's thumbnails, drops requestUri and quits
 * the thread's looper.
 */
package dorsafen.otv.sdk.harmonicthumbnails;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;

public class OTVHarmonicThumbnailController {
    public static final int HARMONIC_ERROR_JSON_EXCEPTION     = 1;
    public static final int HARMONIC_ERROR_NETWORK_ON_MAIN_THREAD   = 2;
    public static final int HARMONIC_ERROR_UNKNOWN                  = -1;

    public static final int MSG_DOWNLOAD_THUMBNAILS = 1;

    private static final String TAG = "OTVHarmonicController";
    private OTVHarmonicThumbnailListener listener = null;
    private final Context context;
    private Handler mHandler;
    private Looper mDownloadThreadLooper;

    String requestUri = null;
    /**
     * Delay before the next refresh; it is replaced by the playlist's target duration before each
     * reschedule.
     */
    long taskIntervalInMs = 10*60*1000;

    public OTVHarmonicThumbnailController(Context context){
        this.context = context;
    }

    public void setThumbnailListener(OTVHarmonicThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * listener must be set before start, since it is called here without a null check.
     */
    public void start(String url){
        this.requestUri = url;

        listener.preparing();

        OTVHarmonicThumbnailView thumbnailView = new OTVHarmonicThumbnailView(context);

        listener.prepared(thumbnailView);

        HandlerThread downloadThread = new HandlerThread(TAG);
        downloadThread.start();
        // getLooper blocks until the thread's looper exists, so mHandler is ready below.
        mDownloadThreadLooper = downloadThread.getLooper();
        mHandler = new DownloadThreadHandler(mDownloadThreadLooper);
        Message msg = Message.obtain();
        msg.what = MSG_DOWNLOAD_THUMBNAILS;
        mHandler.sendMessage(msg);
    }

    public void stop() {
        if(listener!= null) {
            listener.thumbnailUpdate(null);
        }
        requestUri = null;
        // Needs start to have run, as the looper is used without a check; quitting also drops any
        // reschedule still pending.
        mDownloadThreadLooper.quit();
    }

    public class DownloadThreadHandler extends Handler
    {
        DownloadThreadHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_DOWNLOAD_THUMBNAILS)
            {
                // Posting to this same handler runs taskRunner on the download thread, so the
                // parser's network calls happen there.
                post(taskRunner);
            }
        }
    }

    Runnable taskRunner = () -> {
        HarmonicThumbnailPlaylist playlist = null;
        try
        {
            // A new parser per run keeps baseUrl and isLive from carrying over; after stop,
            // requestUri is null and parse returns null.
            playlist = new HarmonicThumbnailParser().parse(requestUri);
            if(playlist!= null)
            {
                listener.thumbnailUpdate(playlist.getThumbnails());
            }

        }
        catch(Exception e)
        {
            int error = HARMONIC_ERROR_UNKNOWN;
            if(e instanceof JSONException)
            {
                error = HARMONIC_ERROR_JSON_EXCEPTION;
            }
            else if(e instanceof NetworkOnMainThreadException)
            {
                error = HARMONIC_ERROR_NETWORK_ON_MAIN_THREAD;
            }
            // playlist is still null after an exception, so the finally block also calls
            // noThumbnails.
            listener.error(error);
        }
        finally
        {
            if(playlist!= null)
            {
                if(!playlist.getIsEnded())
                {
                    // A live playlist is polled again after its last segment's duration, e.g.
                    // durationInMs 6000 gives a 6 s delay; an ended playlist is fetched once.
                    taskIntervalInMs = playlist.getTargetDurationInMs();
                    Message msg = Message.obtain();
                    msg.what = MSG_DOWNLOAD_THUMBNAILS;
                    OTVLog.d(TAG, "Sending MSG_DOWNLOAD_THUMBNAILS after " + taskIntervalInMs);
                    mHandler.sendMessageDelayed(msg,taskIntervalInMs);
                }
            }
            else
            {
                listener.noThumbnails();
            }
        }
    };
}
