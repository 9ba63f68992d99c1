package jp.co.zennoro.cafesnap.request;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.zennoro.cafesnap.api.RecordListResponse;
import jp.co.zennoro.cafesnap.util.Logger;

public class RegionRequest extends ApiRequest {
    private b.a.b.n.b_2<RecordListResponse> listener;

    public RegionRequest(b.a.b.n.b_2<RecordListResponse> listener, b.a.b.n.a_2 errorListener) {
        super(0, baseUrl + "/region", errorListener);
        this.listener = listener;
    }

    /**
     * Malformed JSON is logged, and this returns null instead of throwing.
     */
    @Override
    protected b.a.b.n<JSONObject> T(b.a.b.i response) {
        try {
            return b.a.b.n.c(
                    new JSONObject(new String(response.b)),
                    z());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * If RecordListResponse throws JSONException, the listener is skipped and the wrapped
     * exception is passed to p.
     */
    @Override
    protected void s(JSONObject response) {
        try {
            listener.a(new RecordListResponse(response));
        } catch (JSONException e) {
            p(new b.a.b.s(e));
        }
    }
}
