package dorsafen.otv.sdk.drm;

import android.media.MediaPlayer;

/**
 * Forwards SSM errors to a MediaPlayer.OnErrorListener.
 */
public class SSMErrorListener {
	
	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	
	public SSMErrorListener(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}
	
	public void setErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}
	
	/**
	 * This is a callback to let the SSM callback fire error event.
	 */
	void onError(int errorType, int errorCode) {
		// errorType becomes "what" and errorCode becomes "extra"; no-op without a listener.
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(mMediaPlayer, errorType, errorCode);
		}
	}

}
