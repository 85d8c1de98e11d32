/*
 * Holds network statistics for playback in three inner groups (adaptive-streaming bitrate
 * counters, the content server URLs, and download usage with a rolling average), plus the last
 * HTTP error code and message. The inner classes are non-static, so they share the outer listener,
 * and each setter that changes a value notifies that listener if one is set. urlChanged clears the
 * HTTP error before storing the new URLs, httpErrorChanged stores and forwards an error, and
 * httpProcessingEnded only forwards. reset returns every group to its starting values without
 * notifying anyone.
 */
package dorsafen.otv.sdk.statistics;

import java.util.ArrayDeque;
import java.util.Arrays;

import dorsafen.otv.sdk.OTVLog;

/**
 * Network statistics class
 */
public class OTVNetworkStatistics {


	private static final String TAG = "NetworkStatistics";
	/**
	 * 0 and "" mean no error; httpErrorChanged sets both, while urlChanged and reset clear them.
	 */
	private int mHttpErrorCode = 0;
    private String mHttpErrorMessage = "";
    private AdaptiveStreaming mAdaptiveStreaming;
    private ContentServer mContentServer;
    private NetworkUsage mNetworkUsage;
    /**
     * May be null, and every notification checks for that before calling it.
     */
    private OTVNetworkStatisticsListener mNetworkListener;

    public OTVNetworkStatistics() {
        mAdaptiveStreaming = new AdaptiveStreaming();
        mContentServer = new ContentServer();
        mNetworkUsage = new NetworkUsage();
    }

    /**
     * @return mAdaptiveStreaming
     */
    public AdaptiveStreaming getAdaptiveStreaming(){
            return mAdaptiveStreaming;

    }

    /**
     * @return ContentServer
     */
    public ContentServer getContentServer(){return mContentServer;}

    /**
     * @return NetworkUsage
     */
    public NetworkUsage getUsage(){return mNetworkUsage;}

    /**
     * Replaces any earlier listener; passing null stops all notifications.
     */
    public void setNetworkStatisticsListener(OTVNetworkStatisticsListener statisticsListener){
        this.mNetworkListener = statisticsListener;
    }
    /**
     * @return 0
     */
    public int getError(){
        return 0;
    }

    /**
     * @return mHttpErrorCode
     */
    public int getHttpError(){

        return mHttpErrorCode;
    }

    /**
     * @return mHttpErrorMessage
     */
    public String getHttpErrorMessage(){
        return mHttpErrorMessage;
    }

    /**
     * Adaptive Streaming class
     */
    public class AdaptiveStreaming{
        /**
         * Starts at 0, so the first nonzero selection counts as a switch but not as a downgrade.
         */
        int mSelectedBitrate;
        int[] mAvailableBitrates;
        int mBitrateSwitches;
        int mBitrateDowngrades;
        /**
         * Sum of every newly selected bitrate; getAverageBitrate divides it by the switch count.
         */
        long mTotalBitrates;

        AdaptiveStreaming(){
            mBitrateSwitches = 0;
            mBitrateDowngrades = 0;
            mTotalBitrates = 0;
        }

        /**
         * @return mSelectedBitrate
         */
        public int getSelectedBitrate(){
                return mSelectedBitrate;
        }

        /**
         * @return mAvailableBitrates
         */
        public int[] getAvailableBitrates(){
            return mAvailableBitrates;
        }

        /**
         * @return mBitrateSwitches
         */
        public int getBitrateSwitches(){
            return mBitrateSwitches;
        }

        /**
         * @return mBitrateDowngrades
         */
        public int getBitrateDowngrades(){
            return mBitrateDowngrades;
        }

        /**
         * @return average of all the selected bitrates during the streaming
         */
        public long getAverageBitrate(){
            // Each switch adds exactly one bitrate to the total, so total divided by switches is
            // their mean; with zero switches the total is 0, which is returned without dividing.
            // Example: selecting 500000 then 300000 gives a total of 800000 over 2 switches, an
            // average of 400000, and one downgrade.
            if(mBitrateSwitches == 0){
                return mTotalBitrates;
            }
            else
                return (mTotalBitrates/mBitrateSwitches);
        }

        /**
         * Set the selectedBitrate
         * @param bitrate
         */
        public void setSelectedBitrate(int bitrate){
            int oldValue = mSelectedBitrate;

            // Setting the current value again changes no counter and sends no notification.
            if (bitrate != oldValue) {
                mBitrateSwitches++;
                mTotalBitrates += bitrate;

                if (bitrate < oldValue) {
                    mBitrateDowngrades++;
                }

                mSelectedBitrate = bitrate;

                if(mNetworkListener != null)
                    mNetworkListener.selectedBitrateChanged(mSelectedBitrate);
            }
        }

        /**
         * Set the available bitrates
         * @param availableBitrates
         */
        public void setAvailableBitrates(int[] availableBitrates){
            // Arrays.equals compares contents and accepts null, so a new array with the same
            // values sends no notification; the array is stored by reference, and the getter
            // returns that same array.
            if(!Arrays.equals(availableBitrates, mAvailableBitrates)) {
                mAvailableBitrates = availableBitrates;

                if(mNetworkListener != null)
                    mNetworkListener.availableBitratesChanged(mAvailableBitrates);
            }
        }

        /**
         * Called from the outer reset; it does not notify the listener.
         */
        void reset() {
            mSelectedBitrate = 0;
            mAvailableBitrates = null;
            mBitrateSwitches = 0;
            mBitrateDowngrades = 0;
            mTotalBitrates = 0;
        }
    }

    /**
     * Network usage class
     */
    public class NetworkUsage{
        /**
         * Size of the window of latest download-bitrate samples that are averaged.
         */
        private static final int MAX_CHECK_SAMPLES_LENGTH = 5;

        private long mBytesDownloaded;
        private int mDownloadBitrate;
        private int mBitrateAverage;
        /**
         * Samples in arrival order, oldest at the head.
         */
        private ArrayDeque<Integer> mDownloadBitrateHistory;

        NetworkUsage() {
            mBytesDownloaded = 0;
            mDownloadBitrate = 0;
            mBitrateAverage = 0;
            mDownloadBitrateHistory = new ArrayDeque<>();
        }
        /**
         * @return mBytesDownloaded
         */
        public long getBytesDownloaded(){
            return mBytesDownloaded;
        }

        /**
         * @return mDownloadBitrate
         */
        public int getDownloadBitrate(){ return mDownloadBitrate; }

        /**
         * @return mBitrateAverage
         */
        public int getDownloadBitrateAverage(){ return mBitrateAverage; }

        /**
         * Add to the number of downloaded bytes
         * @param bytesDownloaded
         */
        public void setBytesDownloaded(int bytesDownloaded){
            // Accumulates: each call adds to the running total (a long, so it does not wrap past
            // 2 GB) rather than replacing it.
            mBytesDownloaded += bytesDownloaded;
        }

        /**
         * Set download bitrate
         * @param downloadBitrate
         */
        public void setDownloadBitrate(int downloadBitrate){
            mDownloadBitrate = downloadBitrate;
            // After each add the history is cut back to five samples by dropping the oldest one
            // from the head.
            mDownloadBitrateHistory.add(downloadBitrate);
            if(mDownloadBitrateHistory.size() > MAX_CHECK_SAMPLES_LENGTH){
                mDownloadBitrateHistory.remove();
            }
            // The sum is a long so that five large int samples cannot overflow.
            long sum = 0;
            Integer[] bitrateList = mDownloadBitrateHistory.toArray(new Integer[0]);
            for (Integer bitrate : bitrateList){
                sum += bitrate;
            }
            // The history cannot be empty here because a sample was just added; integer division
            // truncates. Example: samples 100, 200, 300, 400, 500, 600 leave 200 to 600 in the
            // window, which sum to 2000 and average 400.
            mBitrateAverage = (int) (sum / mDownloadBitrateHistory.size());
            OTVLog.i(TAG, "Average bitrate: "+ mBitrateAverage);
        }

        void reset() {
            mBytesDownloaded = 0;
            mDownloadBitrate = 0;
            mBitrateAverage = 0;
            // A new deque discards all previous samples.
            mDownloadBitrateHistory = new ArrayDeque<>();
        }
    }

    /**
     * Content server class
     */
    public class ContentServer{
        /**
         * Both URLs start as "" rather than null, and reset puts them back to "".
         */
        private String mUrl;
        private String mFinalUrl;


        ContentServer() {
            mUrl = "";
            mFinalUrl = "";
        }
        /**
         * @return mUrl
         */
        public String getUrl(){
                return mUrl;
        }

        /**
         * @return mFinalUrl
         */
        public String getFinalUrl(){
            return mFinalUrl;
        }

        /**
         * @return an empty string
         */
        public String getFinalIPAddress(){
            return "";
        }

        /**
         * Set Url
         * @param url
         */
        void setUrl(String url){
            mUrl = url;
        }

        /**
         * Set final URL
         * @param finalUrl
         */
        void setFinalUrl(String finalUrl){
            mFinalUrl = finalUrl;
        }

        void reset() {
            mUrl = "";
            mFinalUrl = "";
        }
    }

    /**
     * The HTTP error is cleared before the URLs are stored, so an error reported before this call
     * no longer shows afterwards.
     */
    public void urlChanged(String url, String finalUrl) {
        resetHttpError();
        mContentServer.setUrl(url);
        mContentServer.setFinalUrl(finalUrl);

        if(mNetworkListener != null)
            mNetworkListener.urlChanged(url, finalUrl);
    }

    /**
     * Stores the code and message as given, without checking them, then forwards them to the
     * listener.
     */
    public void httpErrorChanged(int errorCode, String errorMessage) {

        OTVLog.i(TAG,"errorCode = "+ errorCode + " errorMessage = " +errorMessage);
        mHttpErrorCode = errorCode;
        mHttpErrorMessage = errorMessage;

        if(mNetworkListener != null)
            mNetworkListener.errorChanged(errorCode, errorMessage);
    }

    /**
     * Nothing is stored; the object is only passed on to the listener if one is set.
     */
    public void httpProcessingEnded(HTTPProcessing httpProcessing) {
        if(mNetworkListener != null)
            mNetworkListener.httpProcessingEnded(httpProcessing);
    }

    private void resetHttpError() {
        mHttpErrorCode = 0;
        mHttpErrorMessage = "";
    }

    /**
     * The listener is kept, and no notification is sent for the values that are cleared.
     */
    public void reset() {
        resetHttpError();
        mAdaptiveStreaming.reset();
        mContentServer.reset();
        mNetworkUsage.reset();
    }
}
