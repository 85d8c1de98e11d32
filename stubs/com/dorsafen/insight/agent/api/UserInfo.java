// Stand-in for the Insight analytics agent library's user description,
// com.dorsafen.insight.agent.api.UserInfo. Written from this repository's callers only; it is not
// the published library.
package com.dorsafen.insight.agent.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is watching, as the agent reports it. Every value may be null.
 */
public class UserInfo {

    private final String userId;
    private final String accountId;
    private final String fullName;
    private final String gender;
    private final Integer age;
    private final String ageRange;
    private final String category;
    private final String street;
    private final String city;
    private final String state;
    private final String postcode;
    private final String country;
    private final String corp;
    private final String node;

    public UserInfo(String userId, String accountId, String fullName, String gender, Integer age,
            String ageRange, String category, String street, String city, String state,
            String postcode, String country, String corp, String node) {
        this.userId = userId;
        this.accountId = accountId;
        this.fullName = fullName;
        this.gender = gender;
        this.age = age;
        this.ageRange = ageRange;
        this.category = category;
        this.street = street;
        this.city = city;
        this.state = state;
        this.postcode = postcode;
        this.country = country;
        this.corp = corp;
        this.node = node;
    }

    /**
     * The user as a report writes it; null values are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("accountId", accountId);
        json.put("fullName", fullName);
        json.put("gender", gender);
        json.put("age", age);
        json.put("ageRange", ageRange);
        json.put("category", category);
        json.put("street", street);
        json.put("city", city);
        json.put("state", state);
        json.put("postcode", postcode);
        json.put("country", country);
        json.put("corp", corp);
        json.put("node", node);
        return json;
    }
}
