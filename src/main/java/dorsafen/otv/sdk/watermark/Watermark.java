package dorsafen.otv.sdk.watermark;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

import com.dorsafen.nxg.quickmarkview.BadParameterException;
import com.dorsafen.nxg.quickmarkview.BlobParsingException;
import com.dorsafen.nxg.quickmarkview.BlobSaver;
import com.dorsafen.nxg.quickmarkview.ForbiddenMethodException;
import com.dorsafen.nxg.quickmarkview.QMErrorId;
import com.dorsafen.nxg.quickmarkview.QMErrorListener;
import com.dorsafen.nxg.quickmarkview.QMMessageListener;
import com.dorsafen.nxg.quickmarkview.QuickMarkView;
import com.dorsafen.nxg.quickmarkview.SignatureCalculator;
import com.dorsafen.nxg.quickmarkview.StartFailedException;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;

/** This class manages watermarking for a video stream. */
public class Watermark {

  /**
   * Key bytes come from String.getBytes(), so they use the platform default charset. The same
   * algorithm name is used for both the key spec and the Mac.
   */
  public static final String TAG = "Watermark";

  /**
   * When the video size is not yet known, the overlay copies the measured size of the player's
   * first child.
   */
  private static final int VIDEOVIEW_SURFACE_CHILD_INDEX = 0;
  private Context mContext;
  private OTVVideoView mVideoView = null;
  private QuickMarkView mQuickMarkView;
  private String mServerUrl;
  private String mToken;
  private String mApiKey;
  private ArrayList<WatermarkErrorListener> mErrorListenerList = new ArrayList<>();
  private ArrayList<WatermarkMessageListener> mMessageListenerList = new ArrayList<>();
  private boolean mIsPushMode = false;
  private String mSecretKey = "";
  private String mAlgorithm = "HmacSHA1";

  private int mVideoHeight = 0;
  private int mVideoWidth = 0;
  /**
   * Value 1 fits the overlay to the video's aspect ratio inside the player. Value 2 stretches it
   * over the whole player. Any other value leaves the overlay layout as it was.
   */
  private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

  /**
   * The parsed blob is only logged here; its bytes are never stored.
   */
  private BlobSaver mBlobSaver =
      new BlobSaver() {
        @Override
        public void save(byte[] blob) {
          OTVLog.i(TAG, "Parse Blob successfully");
        }
      };

  private SignatureCalculator mSignatureCalculator =
      new SignatureCalculator() {

        @Override
        public byte[] sign(byte[] clearMessage) {
          // Any failure in key spec, Mac lookup, init or signing is logged, and the method returns
          // null instead of a signature. An algorithm name set through setSecretAlgorithm that
          // Mac.getInstance does not know, or an empty or null key, ends up here.
          Mac mac = null;
          try {
            SecretKeySpec signingKey = new SecretKeySpec(mSecretKey.getBytes(), mAlgorithm);
            mac = Mac.getInstance(mAlgorithm);
            mac.init(signingKey);
            return mac.doFinal(clearMessage);
          } catch (Exception e) {
            OTVLog.w(TAG, e.getMessage());
          }
          return null;
        }
      };
  /**
   * Video size changed listener which calls setQuickMarkViewLayout() so the overlay layout is
   * changed to match the video layout.
   */
  private MediaPlayer.OnVideoSizeChangedListener mSizeListener =
      new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
          // Size changes that arrive while unbound are dropped, so the previous width and height
          // stay in use until the next callback.
          if (mVideoView != null) {
            mVideoWidth = width;
            mVideoHeight = height;
            setQuickMarkViewLayout();
            OTVLog.i(TAG, "QuickMarkView layout changed to surface layout");
          }
        }
      };
  /**
   * Scaling mode changed listener which calls setQuickMarkViewLayout() so the overlay layout is
   * changed to match the video layout.
   */
  private OTVVideoView.OnScalingModeChangedListener mScalingModeListener =
      new OTVVideoView.OnScalingModeChangedListener() {
        public void onScalingModeChanged(int mode) {
          if (mVideoView != null) {
            // Like the size listener, this only records the mode while a player is bound.
            mScalingMode = mode;
            setQuickMarkViewLayout();
          }
        }
      };
  private OTVVideoView.OnPlaybackListener mPlaybackListener =
      new OTVVideoView.OnPlaybackListener() {

        @Override
        public void onPlaybackSpeedChanged(float speed) {}

        @Override
        public boolean onPlayback(int what, int extra) {

          OTVLog.d(TAG, "onInfo: what: " + what + ", extra: " + extra);
          // The codes are mapped as their log lines name them. Abort closes the view but leaves it
          // attached to the player, so unbind is still needed to detach it. Seeking changes
          // nothing.
          switch (what) {
            case OTVVideoView.PLAYBACK_EVENT_ABORT:
              mQuickMarkView.close();
              OTVLog.d(TAG, "playback aborted.");
              break;
            case OTVVideoView.PLAYBACK_EVENT_PAUSE:
              mQuickMarkView.pauseTimeline();
              OTVLog.d(TAG, "playback paused.");
              break;
            case OTVVideoView.PLAYBACK_EVENT_PLAY:
              mQuickMarkView.resumeTimeline();
              OTVLog.d(TAG, "playback playing.");
              break;
            case OTVVideoView.PLAYBACK_EVENT_SEEKING:
              OTVLog.d(TAG, "playback seeking.");
              break;
            default:
              // do nothing
          }

          // Every event is reported as handled, including codes not matched above.
          return true;
        }
      };
  private QMErrorListener mErrorListener =
      new QMErrorListener() {
        @Override
        public void onError(QMErrorId errorId, String errMsg) {
          // The QMErrorId ordinal is shifted by BASE_INDEX_VERSION_2. For example, ordinal 0
          // becomes 5 (CANNOT_CONNECT) and ordinal 10 becomes 15 (PULL_MODE_INVALID_BLOB). An
          // ordinal with no matching value makes fromValue return null, and listeners then receive
          // a null id. Reordering either enum changes this mapping.
          fireErrorEvent(WatermarkErrorId.fromValue(WatermarkErrorId.BASE_INDEX_VERSION_2 + errorId.ordinal()), errMsg);
          OTVLog.e(TAG, "Watermark error: " + errMsg);
        }
      };
  private QMMessageListener mMessageListener =
      new QMMessageListener() {
        @Override
        public void onMessage(String msg) {
          OTVLog.i(TAG, "Watermark message: " + msg);
          if (!mMessageListenerList.isEmpty()) {
            for (WatermarkMessageListener listener : mMessageListenerList) {
              listener.onMessage(msg);
            }
          }
        }
      };

  /**
   * Leaves every field at its default, including a null QuickMarkView. injectQuickMarkView can
   * supply one.
   */
  Watermark() {}

  /**
   * Constructor for Watermark due to heritage code
   *
   * @param context The application context.
   * @deprecated Watermark should be instantiated using the static create() methods.
   */
  @Deprecated
  public Watermark(Context context) {
    OTVLog.i(TAG, "Enter");

    mContext = context;

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Constructor for the push mode
   *
   * @param context Application context.
   * @param secretKey Secret key used to compute signatures.
   */
  private Watermark(Context context, String secretKey) {
    OTVLog.i(TAG, "Enter");

    try {
      OTVLog.i(TAG, "Create QuickMarkView in push mode");
      mContext = context;
      mSecretKey = secretKey;
      mQuickMarkView =
          new QuickMarkView(
              mContext, mSignatureCalculator, mBlobSaver, mErrorListener, mMessageListener);
      // Push mode is flagged only after the view was built. On BadParameterException the view
      // stays null, and createInPushMode returns null.
      mIsPushMode = true;
    } catch (BadParameterException e) {
      OTVLog.e(TAG, "Could not create watermark - " + e.getMessage());
    }

    OTVLog.i(TAG, "Leave");
  }

  private Watermark(Context context, String url, String sessionToken, String apiKey, String secretKey) {
    OTVLog.i(TAG, "Enter");

    this.mContext = context;
    this.mServerUrl = url;
    this.mToken = sessionToken;
    this.mApiKey = apiKey;
    this.mSecretKey = secretKey;
    mQuickMarkView = createQuickMarkViewInPullMode();

    if (mQuickMarkView != null) {
      OTVLog.i(TAG, "QuickMark version: " + QuickMarkView.getVersion());
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * This static method is used to instantiate a Watermark using pull mode.
   *
   * @param context The application context.
   * @param serverUrl The URL of the server.
   * @param token String same as "token" parameter passed into QuickMarkView constructor.
   * @param apiKey String same as "apiKey" parameter passed into QuickMarkView constructor.
   * @param secretKey The key used by the signature calculator.
   * @return An instance of the Watermark class.
   */
  public static Watermark createInPullMode(
      Context context, String serverUrl, String token, String apiKey, String secretKey) {
    OTVLog.i(TAG, "Enter");
    Watermark wmInstance = new Watermark(context, serverUrl, token, apiKey, secretKey);

    // A failed view creation yields null instead of an exception, so callers must check the
    // result.
    if (wmInstance.mQuickMarkView == null) {
      OTVLog.e(TAG, "Failed to create Watermark");
      wmInstance = null;
    }

    OTVLog.i(TAG, "Leave");
    return wmInstance;
  }

  private QuickMarkView createQuickMarkViewInPullMode() {
    QuickMarkView quickMarkView = null;
    try {
      // A null API key is passed as an empty string. The URL and token are passed as they are.
      quickMarkView =
          new QuickMarkView(
              mContext,
              mServerUrl,
              mToken,
              mApiKey == null ? "" : mApiKey,
              mSignatureCalculator,
              mBlobSaver,
              mErrorListener,
              mMessageListener);
    } catch (BadParameterException e) {
      OTVLog.e(TAG, "Could not create watermark - " + e.getMessage());
    }
    return quickMarkView;
  }

  /**
   * This static method is used to instantiate a Watermark using push mode.
   *
   * @param context The application context.
   * @param secretKey The key used by the signature calculator.
   * @return An instance of the Watermark class.
   */
  public static Watermark createInPushMode(Context context, String secretKey) {
    OTVLog.i(TAG, "Enter");

    Watermark wmInstance = new Watermark(context, secretKey);

    if (wmInstance.mQuickMarkView == null) {
      OTVLog.e(TAG, "Failed to create Watermark");
      wmInstance = null;
    }

    OTVLog.i(TAG, "Leave");
    return wmInstance;
  }

  /**
   * Sets the authentication token in the Watermark.
   *
   * @param token String same as "token" parameter passed into QuickMarkView constructor.
   */
  public void setToken(String token) {
    OTVLog.i(TAG, "Enter");
    // The token is kept even when the view rejects it. View exceptions are only logged, not
    // reported to error listeners.
    this.mToken = token;

    if (mQuickMarkView != null) {
      try {
        mQuickMarkView.setToken(token);
      } catch (BadParameterException e) {
        OTVLog.e(TAG, "Bad parameter - " + e.getMessage());
      } catch (ForbiddenMethodException e) {
        OTVLog.e(TAG, "Token cannot be set in pull mode - " + e.getMessage());
      } catch (StartFailedException e) {
        OTVLog.e(TAG, "Start failed - " + e.getMessage());
      }
    }

    OTVLog.i(TAG, "Leave");
  }

  /** @deprecated Method shall be used only in conjunction with deprecated constructor. */
  @Deprecated
  public void setUrl(String url) {
    OTVLog.i(TAG, "Enter with url:" + url);
    this.mServerUrl = url;
    OTVLog.i(TAG, "Leave");
  }

  /** @deprecated No longer needed */
  @Deprecated
  public void setTenant(String tenant) {}

  /** @deprecated Method shall be used only in conjunction with deprecated constructor. */
  @Deprecated
  public void setApiKey(String apiKey) {
    OTVLog.i(TAG, "Enter");
    this.mApiKey = apiKey;
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Retrieves the version of the included QuickMarks SDK library.
   *
   * @return A string representing the version.
   */
  public String quickmarkVersion() {
    return QuickMarkView.getVersion();
  }

  /**
   * Binds the watermark to an OTVVideoView so watermarking can be applied.
   *
   * @param videoView The video view to bind the watermark to.
   */
  public void bind(OTVVideoView videoView) {
    OTVLog.i(TAG, "Enter");

    // A Watermark binds to one player at a time. A second bind, to the same or to another player,
    // only logs.
    if (mVideoView == null) {
      if (mQuickMarkView == null) {
        // This is the lazy pull-mode creation for instances built without a view.
        if ((mQuickMarkView = createQuickMarkViewInPullMode()) == null) {
          OTVLog.e(TAG, "QM View is invalid");
          return;
        }
      }

      this.mVideoView = videoView;
      // The event types must match the ones removed in unbind, or the listeners stay
      // registered on the player.
      this.mVideoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, mPlaybackListener);
      this.mVideoView.addOnVideoSizeChangedListener(mSizeListener);
      this.mVideoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_SCALINGMODE, mScalingModeListener);

      // The layout params are set before addView, so the overlay is added with its computed size.
      setQuickMarkViewLayout();
      // Keeps the overlay from taking key focus.
      mQuickMarkView.setFocusable(false);
      this.mVideoView.addView(this.mQuickMarkView);

      // Push mode is not started here; in push mode the view is driven by setBlob.
      if (!mIsPushMode) {
        startQuickMark(videoView);
      }
    } else {
      if (videoView == mVideoView) {
        OTVLog.i(TAG, "Player bind successful, player already bound");
      } else {
        OTVLog.i(TAG, "Player bind failure, already bound to a different player");
      }
    }

    OTVLog.i(TAG, "Leave");
  }

  private void startQuickMark(OTVVideoView videoView) {
    try {
      mQuickMarkView.start();

      // If the player is not playing yet, the watermark timeline is paused so it does not run
      // ahead. The playing event resumes it.
      if (!mVideoView.isPlaying()) {
        mQuickMarkView.pauseTimeline();
      }
      OTVLog.i(TAG, "Player bind successful, QuickMarkView bound to player");
    } catch (ForbiddenMethodException e) {
      OTVLog.e(TAG, "start() should not be called in push mode - " + e.getMessage());
      // Unbinding on failure detaches the listeners and the view, which leaves the instance
      // unbound.
      unbind(videoView);
    } catch (StartFailedException e) {
      OTVLog.e(TAG, "Player bind failed, could not start watermark - " + e.getMessage());
      unbind(videoView);
    }
  }

  /**
   * Unbinds the watermark from an OTVVideoView.
   *
   * @param videoView The video view to unbind the watermark from
   */
  public void unbind(OTVVideoView videoView) {
    OTVLog.i(TAG, "Enter");

    // Only the currently bound player is detached.
    if (videoView == mVideoView) {
      mQuickMarkView.close();
      mVideoView.removeView(mQuickMarkView);
      mVideoView.removeOnVideoSizeChangedListener(mSizeListener);
      mVideoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, mPlaybackListener);
      mVideoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_SCALINGMODE, mScalingModeListener);
      // Clearing the player lets bind() attach again.
      mVideoView = null;
      OTVLog.i(TAG, "QuickMarkView removed from player");
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Sets the QuickMarkView to scale/translate like the underlying video displayed in the
   * OTVVideoView. Called when bind() is performed or when the video size or scaling mode has
   * changed.
   */
  private void setQuickMarkViewLayout() {
    int newWidth;
    int newHeight;

    if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
      // Measured sizes are 0 before the player's first layout pass.
      int parentWidth = mVideoView.getMeasuredWidth();
      int parentHeight = mVideoView.getMeasuredHeight();

      if (mVideoHeight != 0 && mVideoWidth != 0) {
        newWidth = parentWidth;
        newHeight = parentHeight;

        // The aspect ratios are compared by cross-multiplying in int. For example, a 1000x1000
        // player with 1920x1080 video gives 1920000 > 1080000, so newHeight = 1080*1000/1920 = 562
        // (integer division). The overlay is then shifted down by (1000-562)/2 = 219.
        if (mVideoWidth * parentHeight < parentWidth * mVideoHeight) {
          newWidth = mVideoWidth * parentHeight / mVideoHeight;
        } else if (mVideoWidth * parentHeight > parentWidth * mVideoHeight) {
          newHeight = mVideoHeight * parentWidth / mVideoWidth;
        }
      } else {
        // While the video size is unknown, the overlay takes the size of the surface child. It is
        // still centered against the player size.
        newWidth = mVideoView.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getMeasuredWidth();
        newHeight = mVideoView.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getMeasuredHeight();
      }

      RelativeLayout.LayoutParams surfaceLayoutParams =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      surfaceLayoutParams.height = newHeight;
      surfaceLayoutParams.width = newWidth;
      mQuickMarkView.setLayoutParams(surfaceLayoutParams);

      // Center the overlay over the displayed video area.
      mQuickMarkView.setTranslationX((parentWidth - newWidth) / 2f);
      mQuickMarkView.setTranslationY((parentHeight - newHeight) / 2f);
    } else if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
      RelativeLayout.LayoutParams surfaceLayoutParams =
              new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.MATCH_PARENT,
                      RelativeLayout.LayoutParams.MATCH_PARENT);
      mQuickMarkView.setLayoutParams(surfaceLayoutParams);
      mQuickMarkView.setTranslationX(0);
      mQuickMarkView.setTranslationY(0);

    }
  }

  /**
   * Calls all the registered WatermarkErrorListener's onError() method.
   *
   * @param errorId The error enum that caused the event to fire.
   * @param errorMessage String describing the error.
   */
  private void fireErrorEvent(WatermarkErrorId errorId, String errorMessage) {
    if (!mErrorListenerList.isEmpty()) {
      for (WatermarkErrorListener listener : mErrorListenerList) {
        listener.onError(errorId, errorMessage);
      }
    }
  }

  /**
   * Adds a watermark error event listener to the Watermark.
   *
   * @param listener The WatermarkErrorListener to be added to the Watermark.
   */
  public void addErrorListener(WatermarkErrorListener listener) {
    // Duplicates are detected with equals(), so one listener is notified at most once per event.
    if (!mErrorListenerList.contains(listener)) {
      mErrorListenerList.add(listener);
    } else {
      OTVLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
    }
  }

  /**
   * Removes a watermark error event listener from the Watermark.
   *
   * @param listener The WatermarkErrorListener to be removed from the Watermark.
   */
  public void removeErrorListener(WatermarkErrorListener listener) {
    OTVLog.i(TAG, "Enter");

    if (mErrorListenerList.contains(listener)) {
      mErrorListenerList.remove(listener);
    } else {
      OTVLog.i(TAG, "Attempted to remove non-existent listener from Watermark.");
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Adds a watermark message listener to the Watermark.
   *
   * @param listener The WatermarkMessageListener to be added to the Watermark.
   */
  public void addMessageListener(WatermarkMessageListener listener) {
    OTVLog.i(TAG, "Enter");

    if (!mMessageListenerList.contains(listener)) {
      mMessageListenerList.add(listener);
    } else {
      OTVLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Removes a watermark message listener from the Watermark.
   *
   * @param listener The WatermarkMessageListener to be removed from the Watermark.
   */
  public void removeMessageListener(WatermarkMessageListener listener) {
    OTVLog.i(TAG, "Enter");

    if (mMessageListenerList.contains(listener)) {
      mMessageListenerList.remove(listener);
    } else {
      OTVLog.i(TAG, "Attempted to remove non-existent listener from Watermark.");
    }

    OTVLog.i(TAG, "Leave");
  }

  /** @return The OTVVideoView object currently bound to the Watermark. */
  public OTVVideoView boundPlayer() {
    return mVideoView;
  }

  /**
   * Sets the secret key for the watermark. Used only in push mode.
   *
   * @param secretKey The secret key for the SSM (Secure Signature Method).
   */
  public void setSecretKey(String secretKey) {
    // The signer reads this field on every call, so a new key applies to the next signature.
    this.mSecretKey = secretKey;
  }

  /**
   * Sets the secret algorithm for the watermark. Used only in push mode.
   *
   * @param algo The secret algorithm used to sign the message.
   */
  public void setSecretAlgorithm(String algo) {
    // The name must be one that both SecretKeySpec and Mac.getInstance accept; otherwise signing
    // returns null.
    this.mAlgorithm = algo;
  }

  /**
   * Sets the watermark BLOB for push mode. The BLOB is a signed message that gets parsed into the
   * watermark data. False can be returned, for example, if the BLOB is invalid.
   *
   * @param blobData Signed BLOB for the watermark.
   * @param enableDTGMode Whether DTG mode is enabled for the update.
   */
  public boolean setBlob(byte[] blobData, boolean enableDTGMode) {
    OTVLog.i(TAG, "Enter");

    boolean bUpdatedSuccess = false;
    try {
      // Returns true only when updateBlob completes without throwing. These failures use the fixed
      // ids 20 and 21, not the ordinal offset.
      mQuickMarkView.updateBlob(blobData, enableDTGMode);
      bUpdatedSuccess = true;
    } catch (ForbiddenMethodException e) {
      OTVLog.e(TAG, "Called by pull mode: " + e.getMessage());
      fireErrorEvent(WatermarkErrorId.UPDATE_BLOB_NOT_IN_PUSH_MODE, e.getMessage());
    } catch (BlobParsingException e) {
      OTVLog.e(TAG, e.getMessage());
      fireErrorEvent(WatermarkErrorId.PUSH_MODE_INVALID_BLOB, e.getMessage());
    }

    OTVLog.i(TAG, "Leave with :" + bUpdatedSuccess);
    return bUpdatedSuccess;
  }

    /**
     * @return The surface ID of the full-screen surface
     */
    public String getSurfaceId() {
        return mQuickMarkView.getSurfaceId();
    }

  /**
   * Replaces the view without closing the old one. It does not change the push-mode flag or any
   * binding.
   */
  void injectQuickMarkView(QuickMarkView quickMarkView) {
    this.mQuickMarkView = quickMarkView;
  }
}
