/*
 * Parses a response holding a "message" string and a "hashTags" array of HashTag objects; both
 * keys are required, and either one missing makes the constructor throw JSONException.
 */
package jp.co.zennoro.cafesnap.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.model.HashTag;

public class HashTagResponse {

  private String message;
  private List<HashTag> hashTags;

  public HashTagResponse(JSONObject object) throws JSONException {
    hashTags = new ArrayList<HashTag>();

    // Read before the array, so a missing message fails before any tag is parsed; an empty
    // "hashTags" array leaves an empty list.
    message = object.getString("message");

    JSONArray hashTagArray = object.getJSONArray("hashTags");
    for (int i = 0; i < hashTagArray.length(); i++) {
      JSONObject hashTagObject = hashTagArray.getJSONObject(i);
      HashTag hashTag = new HashTag(hashTagObject);
      hashTags.add(hashTag);
    }
  }

  public String getMessage() {
    return message;
  }

  public List<HashTag> getHashTags() {
    return hashTags;
  }
}
