package dorsafen.otv.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the device's default network while enabled: when the network comes back after it was
 * lost, the video view recovers its playback.
 */
class NetworkConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "NetworkConnectionStateMonitor";

    private final ConnectivityManager mConnectivityManager;
    private final OTVVideoView mVideoView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mEnabled = false;
    private boolean mLost = false;

    NetworkConnectionStateMonitor(Context xContext, OTVVideoView xVideoView) {
        mConnectivityManager =
                (ConnectivityManager) xContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mVideoView = xVideoView;
    }

    void enable() {
        if (!mEnabled && mConnectivityManager != null) {
            mEnabled = true;
            mLost = false;
            mConnectivityManager.registerDefaultNetworkCallback(this);
        }
    }

    void disable() {
        if (mEnabled) {
            mEnabled = false;
            mConnectivityManager.unregisterNetworkCallback(this);
        }
    }

    @Override
    public void onLost(Network network) {
        OTVLog.w(TAG, "Network connection lost");
        mLost = true;
    }

    @Override
    public void onAvailable(Network network) {
        if (mLost) {
            mLost = false;
            OTVLog.i(TAG, "Network connection is back: recover playback");
            mMainHandler.post(mVideoView::recoverPlayback);
        }
    }
}
