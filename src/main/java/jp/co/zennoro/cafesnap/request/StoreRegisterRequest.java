/*
 * Sends a cafe registration as a POST to baseUrl + "/store/register". The constructor fills a form
 * parameter map that getParams hands to Volley; parseNetworkResponse turns the body into a
 * JSONObject, and deliverResponse converts that into an IdResponse for the listener. A non-JSON
 * body or a body without "id" reaches the error listener instead.
 */
package jp.co.zennoro.cafesnap.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.IdResponse;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;

public class StoreRegisterRequest extends ApiRequest {

  private Listener<IdResponse> listener;
  /**
   * Filled once in the constructor and returned unchanged by getParams.
   */
  private Map<String, String> params = new HashMap<String, String>();

  /**
   * コンストラクタ
   *
   * @param user ログインユーザー
   * @param name カフェ名
   * @param introduction カフェの説明
   * @param tel 電話番号
   * @param areaName 地域名
   * @param address 住所
   * @param category カフェカテゴリ
   * @param lat 緯度
   * @param lon 経度
   * @param listener レスポンスリスナ
   * @param errorListener エラーリスナ
   */
  public StoreRegisterRequest(LoginUser user,
      String name, String introduction,
      String tel, String areaName, String address, String category,
      String lat, String lon,
      Listener<IdResponse> listener,
      ErrorListener errorListener) {
    super(Method.POST, baseUrl + "/store/register", errorListener);

    this.listener = listener;

    // These four keys are put even when their values are null or empty.
    params.put("userID", user.getUserId());
    params.put("token", user.getAccessToken());
    params.put("name", name);
    params.put("introduction", introduction);

    // TextUtils.isEmpty treats null and "" alike, so either one leaves the key out.
    if (!TextUtils.isEmpty(tel)) {
      params.put("tel", tel);
    }
    if (!TextUtils.isEmpty(areaName)) {
      params.put("areaName", areaName);
    }
    if (!TextUtils.isEmpty(address)) {
      params.put("address", address);
    }
    if (!TextUtils.isEmpty(category)) {
      params.put("category", category);
    }
    // Coordinates are sent together or not at all: lat "35.6" with an empty lon sends neither. The
    // longitude goes under the key "long".
    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
      params.put("lat", lat);
      params.put("long", lon);
    }
  }

  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return params;
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    try {
      // Decoded with the platform default charset; the response headers are not consulted.
      String jsonString = new String(response.data);
      return Response.success(new JSONObject(jsonString), getCacheEntry());
    } catch (JSONException e) {
      e.printStackTrace();
      return Response.error(new ParseError(e));
    }
  }

  @Override
  protected void deliverResponse(JSONObject response) {
    try {
      IdResponse res = new IdResponse(response);
      listener.onResponse(res);
    } catch (JSONException e) {
      // A missing or non-numeric "id" is rerouted to the error listener, so listener only receives
      // a parsed IdResponse.
      deliverError(new VolleyError(e));
    }
  }
}
