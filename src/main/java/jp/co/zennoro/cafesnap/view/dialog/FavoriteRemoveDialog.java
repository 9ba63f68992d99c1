/*
 * Confirms removing one cafe from the user's favorites. On yes, it sends a StoreFavoriteRequest
 * for the cafe's id with type 0 through the app-wide Volley queue. The result goes to the
 * FavoriteListener read from the arguments. Requests carry the class name as tag, and the
 * overridden dismiss cancels pending ones by that tag. The handler and cafe reach the dialog only
 * through the bundle that newInstance builds.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.request.StoreFavoriteRequest;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.fragment.FavoriteListener;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;

public final class FavoriteRemoveDialog extends DialogFragment {
    private int favoriteId;
    /**
     * Fetched when the fragment object is constructed, including when the system re-creates it. It
     * is the same queue that dismiss cancels on.
     */
    private RequestQueue requestQueue = CafeSnapApplication.getRequestQueue();
    private FavoriteListener favoriteListHandler;
    private Cafe favoriteStore;
    private LoginStore.LoginUser session;

    /**
     * The keys "favoriteListHandler" and "favoritesStore" must match the ones read in
     * onCreateDialog. Both objects are stored as Serializable.
     */
    public static FavoriteRemoveDialog newInstance(FavoriteListener handler, Cafe favoriteStore) {
        FavoriteRemoveDialog dialog = new FavoriteRemoveDialog();
        Bundle args = new Bundle();
        args.putSerializable("favoriteListHandler", handler);
        args.putSerializable("favoritesStore", favoriteStore);
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * The name given to cancelAll must stay the same string passed to setTag below.
     */
    @Override
    public void dismiss() {
    	super.dismiss();
    	requestQueue.cancelAll(FavoriteRemoveDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        favoriteListHandler = (FavoriteListener) getArguments().getSerializable("favoriteListHandler");
        favoriteStore = (Cafe) getArguments().getSerializable("favoritesStore");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("確認");
        builder.setMessage("お気に入りを解除しますか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when yes is tapped, so the login current at that moment is sent.
                session = LoginStore.getLoginUser(getActivity().getApplicationContext());
                favoriteId = favoriteStore.getCafeId();
                // The third argument, 0, is the same favorite type that FavoriteSelectDialog
                // reports for its release button.
                Request<JSONObject> request = new StoreFavoriteRequest(session, favoriteId, 0,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Passes back the Cafe read from the arguments, not anything
                                // parsed from the response.
                                favoriteListHandler.onFavoriteRemoved(favoriteStore);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Once dismiss has cancelled the tagged request, neither this nor
                                // the success callback runs.
                                favoriteListHandler.onFavoriteError(error);
                            }
                        }
                );
                request.setTag(FavoriteRemoveDialog.class.getName());
                requestQueue.add(request);
            }
        });
        // Calls the overridden dismiss, so pending tagged requests are cancelled on this path as
        // well.
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }
}
