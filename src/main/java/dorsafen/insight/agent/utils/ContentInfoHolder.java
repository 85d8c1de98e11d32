/*
 * Collects playback details one setter at a time and serialises them with toJSON.
 * AgentUtil.getContent also reads them to build VOD or live content. Every accessor and toJSON is
 * synchronized on the instance, so a toJSON call sees no setter running part way. String fields
 * start empty, while the genre list, single genre and bitrates start null; toJSON writes null
 * lists as empty arrays. The deprecated name is still serialised, but the deprecated single genre
 * is not.
 */
package dorsafen.insight.agent.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Structure to detail information about playback
 *
 */
public class ContentInfoHolder implements IJSONSerializable{

	private static final String TAG = "ContentInfoHlder";

	/**
	 * String fields default to "" so an unset field is written as an empty string. Setting one to
	 * null makes org.json drop that key from toJSON's output.
	 */
	private String mContentId = "";
	private String mChannelId = "";
	private String mChannelName = "";
	private String mEventId = "";
	private String mEventName = "";
	private String mUri = "";
	/**
	 * Must match a ContentType name for AgentUtil.getContent to build anything from this holder.
	 */
	private String mType = "";
	private String mName = "";
	private String mContentName = "";
	/**
	 * May be null; toJSON then writes an empty "genre" array.
	 */
	private List<String> mGenreList;
	/**
	 * Deprecated single genre that toJSON never writes; only mGenreList reaches the JSON.
	 */
	private String mGenre;
	private String mSubtitleLanguage = "";
	private String mAudioLanguage = "";
	/**
	 * Boxed, so setScrambled(null) is accepted, and org.json then leaves "scrambled" out of the
	 * JSON.
	 */
	private Boolean mScrambled = false;
	/**
	 * Held as an unmodifiable view, so holders cannot change it. The caller's original list still
	 * backs it, so later changes to that list show through.
	 */
	private List<Integer> mBitrates;
	private int mDuration = 0;
	
	public synchronized void setContentId(String xContentId) {
		this.mContentId = xContentId;
	}
	
	public synchronized void setChannelId(String xChannelId) {
		this.mChannelId = xChannelId;
	}
	
	public synchronized void setChannelName(String xChannelName) {
		this.mChannelName = xChannelName;
	}
	
	public synchronized void setEventId(String xEventId) {
		this.mEventId = xEventId;
	}
	
	public synchronized void setEventName(String xEventName) {
		this.mEventName = xEventName;
	}
	
	public synchronized void setUri(String xUri) {
		this.mUri = xUri;
	}
	
	public synchronized void setType(String xType) {
		this.mType = xType;
	}
	
	public synchronized void setContentName(String xContentName) {
		this.mContentName = xContentName;
	}
	
	@Deprecated
	public synchronized void setName(String xName) {
		this.mName = xName;
	}
	
	@Deprecated
	public synchronized String getName() {
		return this.mName;
	}
	
	@Deprecated
	public synchronized void setGenre(String xGenre) {
		this.mGenre = xGenre;
	}
	
	/**
	 * Stored as given, not wrapped, so getGenreList hands back the caller's own mutable list.
	 */
	public synchronized void setGenreList(List<String> xGenreList) {
		this.mGenreList = xGenreList;
	}

	public synchronized void setScrambled(Boolean xScrambled) {
		this.mScrambled = xScrambled;
	}
	
	public synchronized void setBitrates(List<Integer> xBitrates) {
		// A null list is kept as null rather than wrapped, since unmodifiableList rejects null.
		this.mBitrates = xBitrates != null ? Collections.unmodifiableList(xBitrates) : null;
	}

	public synchronized void setDuration(int xDuration) {
		this.mDuration = xDuration;
	}

	public synchronized String getContentId() {
		return mContentId;
	}

	public synchronized String getChannelId() {
		return mChannelId;
	}

	public synchronized String getChannelName() {
		return mChannelName;
	}

	public synchronized String getEventId() {
		return mEventId;
	}

	public synchronized String getEventName() {
		return mEventName;
	}

	public synchronized String getUri() {
		return mUri;
	}

	public synchronized String getType() {
		return mType;
	}

	public synchronized String getContentName() {
		return mContentName;
	}
	
	@Deprecated
	public synchronized String getGenre() {
		return mGenre;
	}
	
	public synchronized List<String> getGenreList() {
		return mGenreList;
	}

	public synchronized Boolean getScrambled() {
		return mScrambled;
	}

	public synchronized List<Integer> getBitrates() {
		// Wrapped again on read; readers get a view they cannot modify.
		return mBitrates != null ? Collections.unmodifiableList(mBitrates) : null;
	}

	public synchronized int getDuration() {
		return mDuration;
	}

	public synchronized void setAudioLanguage(String xAudioLanguage) {
		this.mAudioLanguage = xAudioLanguage;
	}

	public synchronized String getAudioLanguage() {
		return mAudioLanguage;
	}

	public synchronized void setSubtitleLanguage(String xSubtitleLanguage) {
		this.mSubtitleLanguage = xSubtitleLanguage;
	}


	public synchronized String getSubtitleLanguage() {
		return mSubtitleLanguage;
	}

	@Override
	public synchronized JSONObject toJSON() {
		JSONObject contentInformation = new JSONObject();
		try {
			contentInformation.put("uri", getUri());
			contentInformation.put("type", getType());
			contentInformation.put("contentName", getContentName());
			contentInformation.put("name", getName());
			contentInformation.put("audioLanguage", getAudioLanguage());
			contentInformation.put("subtitleLanguage", getSubtitleLanguage());
			contentInformation.put("scrambled", getScrambled());
			contentInformation.put("contentId", getContentId());

			contentInformation.put("channelId", getChannelId());
			contentInformation.put("channelName", getChannelName());
			contentInformation.put("eventId", getEventId());
			contentInformation.put("eventName", getEventName());
			List<Integer> bitrateList = getBitrates();
			// Null lists become empty arrays, so "bitrates" and "genre" keys are always present.
			contentInformation.put("bitrates", new JSONArray(bitrateList != null ? bitrateList : new ArrayList<Integer>()));
			List<String> genreList = getGenreList();
			contentInformation.put("genre", new JSONArray(genreList != null ? genreList : new ArrayList<String>()));
			// Written as the raw int; AgentUtil.getContent boxes the same value to Long.
			contentInformation.put("duration", getDuration());
		} catch (JSONException e) {
			// On JSONException the object built so far is still returned, not null.
			OTVLog.e(TAG, "Error whilst building json content information: " + e.getMessage());
		}
		return contentInformation;
	}
}
