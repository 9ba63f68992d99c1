/*
 * Pulls the "message" string out of a Volley error's response body, leaving it null when there is
 * no response, the body is not JSON or the key is absent; error itself must not be null.
 */
package jp.co.zennoro.cafesnap.api;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage {

  private String message;

  public ErrorMessage(VolleyError error) {
    JSONObject json = null;
    if (error.networkResponse != null) {
      try {
        // The bytes are decoded with the platform default charset.
        json = new JSONObject(new String(error.networkResponse.data));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // json is still null here if parsing failed, so this step is skipped and message stays null.
    if (json != null) {
      try {
        message = json.getString("message");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public String getMessage() {
    return message;
  }
}
