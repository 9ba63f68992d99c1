/*
 * Shows a checkbox-styled button that follows or unfollows one user. bind loads the status, user
 * id and position, hides the button when that user is the logged-in one, and sets the checked
 * state. A click sends a FollowRequest through the shared Volley queue, with the type taken from
 * the new checked state. The button stays disabled until the request answers, is toggled back on
 * error, and reports either result to the OnFollowEventListener. Requests are tagged with the
 * button and cancelled when it leaves the window.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.request.FollowRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;

public class FollowButton extends AppCompatCheckBox implements View.OnClickListener {

    public interface OnFollowEventListener {
        void onSuccess(JSONObject jsonObject, FollowButton src);
        void onFailure(VolleyError error);
    }

    private String userId;

    private Integer position;

    /**
     * フォロー中等の文言を表示するボタンのための設定値
     * @see FollowButton#setButtonType(int)
     */
    private int buttonType = 0;

    /**
     * Status 1 means the button starts checked in bind and makes trackFollowAction report a
     * follow; any other value counts as not following.
     */
    private int status;

    private OnFollowEventListener listener;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);

    }

    /**
     * Called only when buttonType is 1, so the plain style keeps whatever text its layout gave it.
     */
    private void updateText() {
        if (isChecked()) {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            setText("フォロー中");
        } else {
            setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            setText("＋ フォローする");
        }

    }

    /**
     * Reads the stored status from bind or setStatus, not the current checked state.
     */
    public void trackFollowAction(String userName) {
        TextUtils.isEmpty(userName);
        if (status == 1) {
            CafeSnapApplication.trackEvent("フォロー", "フォロー");
        } else {
            CafeSnapApplication.trackEvent("フォロー", "フォロー解除");
        }
    }

    /**
     * Fields are assigned before the own-user check, so the getters still work when the button is
     * hidden.
     */
    public void bind(LoginStore.LoginUser user, int status, String userId, Integer position) {
        String loginUserId = user != null ? user.getUserId() : null;

        setStatus(status);
        setUserID(userId);
        setPosition(position);
        if(TextUtils.equals(loginUserId, this.userId)) {
            // INVISIBLE keeps the button's space in the layout, and the early return leaves its
            // checked and enabled state untouched.
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        // Re-enabled because onClick disables the button while a request is pending.
        setEnabled(true);

        if (this.status == 1) {
            setChecked(true);
        } else {
            setChecked(false);
        }
        if (buttonType == 1) {
            updateText();
        }
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public String getUserID() {
        return this.userId;
    }

    /**
     * CompoundButton flips the checked state before click listeners run, so isChecked already
     * holds the state the user asked for.
     */
    @Override
    public void onClick(final View view) {
        final FollowButton button = (FollowButton)view;
        if (this.userId == null) return;

        if (!LoginStore.isLoggedIn(getContext())) {
            Toast.makeText(getContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
            // Forces the unchecked look, since no request is sent.
            setChecked(false);
            return;
        }

        if (buttonType == 1) {
            updateText();
        }

        // The new state picks the type: an unchecked button tapped to checked sends 0, and a
        // checked one tapped to unchecked sends 1.
        final int type = button.isChecked() ? 0 : 1;

        Request<JSONObject> request = new FollowRequest(LoginStore.getLoginUser(getContext()),
                userId,
                type,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // On success the toggled state is kept as the new follow state.
                        button.setEnabled(true);
                        if(listener != null) {
                            listener.onSuccess(jsonObject, FollowButton.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undoes the toggle from the click, so the button shows its state from
                        // before the tap.
                        button.toggle();
                        button.setEnabled(true);
                        if (buttonType == 1) {
                            updateText();
                        }
                        if(listener != null) {
                            listener.onFailure(error);
                        }
                    }
                });
        // Each FollowButton tags its requests with itself, so the cancel in onDetachedFromWindow
        // only drops requests started by this button.
        request.setTag(this);
        CafeSnapApplication.getRequestQueue().add(request);
        // Stays disabled until one of the two listeners runs, so a second tap can't start another
        // request meanwhile.
        button.setEnabled(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Volley delivers no callbacks for cancelled requests, so a detached button won't update
        // itself or call its listener.
        CafeSnapApplication.getRequestQueue().cancelAll(this);
    }

    /**
     * Only type 1 changes the background and text; other values just record the type.
     */
    public void setButtonType(int type) {
        this.buttonType = type;
        if (type == 1) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_follow_unfollow_bar));
            updateText();
        }
    }

    public void setOnFollowEventListener(OnFollowEventListener listener){
        this.listener = listener;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserID(String userid) {
        this.userId = userid;
    }

}
