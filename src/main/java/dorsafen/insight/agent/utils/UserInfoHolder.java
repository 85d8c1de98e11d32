/*
 * Holds user profile fields set one at a time and serialises them into a JSON object with a nested
 * address. AgentUtil.getUserInfo copies the same fields into a UserInfo. Every accessor and toJSON
 * is synchronized on the instance, so toJSON reads all fields under one lock. All fields start
 * null, and org.json drops null values, so unset fields are absent from the JSON rather than
 * written as null.
 */
package dorsafen.insight.agent.utils;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Structure to detail user information
 *
 */
public class UserInfoHolder  implements IJSONSerializable{

	private static final String TAG = "UserInfoHolder";
	
	/**
	 * No defaults: each field is null until set, unlike ContentInfoHolder's empty-string defaults.
	 */
	private String mUserId;
	private String mAccountId;
	private String mFullName;
	private String mGender;
	/**
	 * Boxed so an unknown age can stay null and be left out of the JSON.
	 */
	private Integer mAge;
	private String mAgeRange;
	private String mCategory;
	private String mStreet;
	private String mCity;
	private String mState;
	private String mPostcode;
	private String mCountry;
	private String mCorp;
	private String mNode;

	
	public synchronized String getUserId() {
		return mUserId;
	}
	
	public synchronized void setUserId(String xUserId) {
		this.mUserId = xUserId;
	}
	
	public synchronized String getAccountId() {
		return mAccountId;
	}

	public synchronized void setAccountId(String xAccountId) {
		this.mAccountId = xAccountId;
	}

	public synchronized String getFullName() {
		return mFullName;
	}

	public synchronized void setFullName(String xFullName) {
		this.mFullName = xFullName;
	}

	public synchronized String getGender() {
		return mGender;
	}

	public synchronized void setGender(String xGender) {
		this.mGender = xGender;
	}

	public synchronized Integer getAge() {
		return mAge;
	}
	
	public synchronized void setAge(Integer xAge) {
		this.mAge = xAge;
	}

	public synchronized String getAgeRange() {
		return mAgeRange;
	}
	
	public synchronized void setAgeRange(String xAgeRange) {
		this.mAgeRange = xAgeRange;
	}
	
	public synchronized String getCategory() {
		return mCategory;
	}
	
	public synchronized void setCategory(String xCategory) {
		this.mCategory = xCategory;
	}
	
	public synchronized String getStreet() {
		return mStreet;
	}
	
	public synchronized void setStreet(String xStreet) {
		this.mStreet = xStreet;
	}
	
	public synchronized String getCity() {
		return mCity;
	}
	
	public synchronized void setCity(String xCity) {
		this.mCity = xCity;
	}
	
	public synchronized String getState() {
		return mState;
	}
	
	public synchronized void setState(String xState) {
		this.mState = xState;
	}
	
	public synchronized String getPostcode() {
		return mPostcode;
	}
	
	public synchronized void setPostcode(String xPostcode) {
		this.mPostcode = xPostcode;
	}
	
	public synchronized String getCountry() {
		return mCountry;
	}
	
	public synchronized void setCountry(String xCountry) {
		this.mCountry = xCountry;
	}
	
	public synchronized String getCorp() {
		return mCorp;
	}
	
	public synchronized void setCorp(String xCorp) {
		this.mCorp = xCorp;
	}
	
	public synchronized String getNode() {
		return mNode;
	}
	
	public synchronized void setNode(String xNode) {
		this.mNode = xNode;
	}

	@Override
	public synchronized JSONObject toJSON() {

		JSONObject userInformation = new JSONObject();
		// Street, city, state and postcode go into this nested object under "address", while
		// country stays at the top level.
		JSONObject userAddress = new JSONObject();

		try {
			userInformation.put("userId", getUserId());
			userInformation.put("accountId", getAccountId());
			userInformation.put("fullName", getFullName());
			userInformation.put("gender", getGender());
			userInformation.put("age", getAge());
			userInformation.put("ageRange", getAgeRange());
			userInformation.put("category",  getCategory());

			userAddress.put("street", getStreet());
			userAddress.put("city", getCity());
			userAddress.put("state", getState());
			// The JSON key is "postCode" with a capital C, which differs from the getter's
			// spelling.
			userAddress.put("postCode", getPostcode());
			// Country is written beside the address object, not inside it.
			userInformation.put("country", getCountry());
			userInformation.put("address", userAddress);

			userInformation.put("corp", getCorp());
			userInformation.put("node", getNode());
		} catch (JSONException e) {
			OTVLog.e(TAG, "Error whilst building json user information: " + e.getMessage());
			// Unlike ContentInfoHolder.toJSON, an error here returns null instead of a partial
			// object, so callers must check for null.
			return null;
		}
		return userInformation;
	}
}
