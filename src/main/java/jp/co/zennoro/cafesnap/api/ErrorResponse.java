/*
 * Reads the "message" string from a Volley error's response body, leaving it null on a null error
 * or response, a non-JSON body or a missing key; a null error or response is reported through
 * CafeSnapApplication.trackEvent rather than thrown.
 */
package jp.co.zennoro.cafesnap.api;

import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {

  private String message;

  public ErrorResponse(VolleyError error) {
    if (error != null && error.networkResponse != null) {
      try {
        String jsonString = new String(error.networkResponse.data);
        JSONObject json = new JSONObject(jsonString);
        // Checking has() first keeps a body without "message" from being treated as a parse error.
        if (json.has("message")) {
          message = json.getString("message");
        }
      } catch (JSONException e) {
        Logger.logError("ERROR: " + e);
      }
    } else {
      CafeSnapApplication.trackEvent("エラーレスポンスがNULL", "Debug Log");
    }
  }

  public String getMessage() {
    return message;
  }
}
