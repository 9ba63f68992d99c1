/*
 * Fetches a page of images for one cafe with a GET request and passes it on as a ShopSearchPage.
 * The URL always carries cafeID and carries lastID only when it is positive. The body is parsed
 * into JSON and then converted in deliverResponse, where a conversion failure is redirected to the
 * error path.
 */
package jp.co.zennoro.cafesnap.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.ShopSearchPage;
import jp.co.zennoro.cafesnap.util.Logger;

public class ContributionImagesRequest extends ApiRequest {
    private Response.Listener<ShopSearchPage> listener;

    public ContributionImagesRequest(int cafeId, int lastId,
            Response.Listener<ShopSearchPage> listener, Response.ErrorListener errorListener) {
        super(0, buildImagesUrl(cafeId, lastId), errorListener);

        this.listener = listener;
    }

    private static String buildImagesUrl(int cafeId, int lastId) {
        Uri.Builder builder = Uri.parse(baseUrl + "/contribution/images").buildUpon();
        builder.appendQueryParameter("cafeID", Integer.toString(cafeId));

        // Zero or a negative value means no cursor, so the first page is asked for; e.g. cafe 5
        // and lastId 0 give .../contribution/images?cafeID=5, while lastId 30 adds &lastID=30.
        if(lastId > 0) {
            builder.appendQueryParameter("lastID", Integer.toString(lastId));
        }

        return builder.toString();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new JSONObject(new String(response.data)), getCacheEntry());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A ShopSearchPage parse error is wrapped in VolleyError and passed to p, and the listener is
        // not called.
        try {
            listener.onResponse(new ShopSearchPage(response));
        } catch (JSONException e) {
            deliverError(new VolleyError(e));
        }
    }
}
