package dorsafen.otv.sdk.statistics;

/**
 * A time range: start and end in milliseconds since 01-01-1970, and its length in milliseconds.
 */
public class TimeRange {
    private long mStartTime;
    private long mEndTime;
    private long mDuration;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long xStartTime) {
        mStartTime = xStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long xEndTime) {
        mEndTime = xEndTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long xDuration) {
        mDuration = xDuration;
    }
}
