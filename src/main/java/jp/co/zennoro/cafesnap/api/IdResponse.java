/*
 * Holds the integer "id" from a response, throwing JSONException when it is missing or not
 * numeric.
 */
package jp.co.zennoro.cafesnap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class IdResponse {

  private int id;

  public IdResponse(JSONObject object) throws JSONException {
    id = object.getInt("id");
  }

  public int getId() {
    return id;
  }
}
