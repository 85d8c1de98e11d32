package dorsafen.otv.sdk.statistics;

public class HTTPProcessing {

	/**
	* The time range being reported.
	*/
	private TimeRange mTimeRange;

	/**
	* The full URL of the request.
	*/
	private String mURL;

	/** 
	* The agregated size in bytes of the HTTP payload received.
	*/
	private HTTPTransfer mHTTPTransfer;


	/*
	* Response MIME type
	*/
	private String mMIMEType;

	/**
	* HTTP response status code (200-299, 300-399, 400-499, 500-599 for success, redirection, client error, server error, respectively)
	*/
	private int mHTTPStatus;

	/**
	 * iResponse becomes the payload size reported by getResponse. The duration is stored as passed
	 * and is not derived from start and end.
	 */
	public HTTPProcessing(long iStartTime,
			long iEndTime, 
			long iDuration, 
			int iResponse,
			String iURL, 
			int iStatus, 
			String iMIMEType) {
		// Both holders are created here, so the getters never meet a null TimeRange or
		// HTTPTransfer.
		mTimeRange = new TimeRange();
		mHTTPTransfer = new HTTPTransfer();

		mTimeRange.setStartTime(iStartTime);
		mTimeRange.setEndTime(iEndTime);
		mTimeRange.setDuration(iDuration);
		mURL = iURL;
		mHTTPTransfer.setPayloadSize(iResponse);
		mHTTPStatus = iStatus;
		mMIMEType = iMIMEType;
	}

	/**
	* The beginning (timestamp in milliseconds since 01-01-1970) of the time range being reported.
	*/
	public long getStartTime(){
		return mTimeRange.getStartTime();
	}

	/**
	* The end (timestamp in milliseconds since 01-01-1970) of the time range being reported.
	*/
	public long getEndTime(){
		return mTimeRange.getEndTime();
	}


	/**
	* The length (in milliseconds) of the time range being reported.
	*/
	public long getDuration(){
		return mTimeRange.getDuration();
	}
	/**
	* The full URL of the request.
	*/
	public String getUrl(){
		return mURL;
	}

	/*
	* Response MIME type
	*/
	public String getMimeType(){
		return mMIMEType;
	}

	/** 
	* HTTP response status code (200-299, 300-399, 400-499, 500-599 for success, redirection, client error, server error, respectively)
	*/
	public Integer getStatus(){
		// The int status is boxed, so this never returns null.
		return mHTTPStatus;
	}

	/**
	* The aggregated size of the HTTP payloads received.
	*/
	public int getResponse(){
		return mHTTPTransfer.getPayloadSize();
	}
}
