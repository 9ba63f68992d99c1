/*
 * Star button that shows and changes the user's favourite status for one cafe. A tap checks login
 * and opens FavoriteSelectDialog at the current status; the chosen position returns through
 * onFavoriteSelected, which sends a StoreFavoriteRequest tagged with this button. The status in
 * the server's reply, not the one requested, becomes the button's status and drives a toast, the
 * activated look and OnFavoriteEventListener. Detaching from the window cancels pending requests.
 * The context has to be an AppCompatActivity, since dialogs are shown through its fragment
 * manager.
 */
package jp.co.zennoro.cafesnap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Cafe;
import jp.co.zennoro.cafesnap.api.model.CafeFavoriteStatus;
import jp.co.zennoro.cafesnap.request.StoreFavoriteRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.FavoriteSelectDialog;
import jp.co.zennoro.cafesnap.view.dialog.FavoriteSelectListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入りボタン
 * <p>お気に入りステータスを管理し、requestFavoriteメソッドで選択されたステータスで更新をする。</p>
 */
public class FavoriteButton extends AppCompatImageButton implements View.OnClickListener, FavoriteSelectListener {

	/** cafeスポットID */
	private int cafeId = 0;
	/** お気に入りステータス */
	private int status = 0;

	/**
	 * Optional; notified only after a successful server update.
	 */
	private OnFavoriteEventListener listener;

	public FavoriteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnClickListener(this);
		setImageResource(R.drawable.ic_menu_star);

		// ボタンエリアをクリック時にハイライトさせる
		TypedValue outValue = new TypedValue();
		// The attribute can resolve to a drawable resource or to a plain value such as a colour;
		// resourceId is 0 in the latter case, so outValue.data is used as a colour.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
		if (outValue.resourceId != 0) {
			this.setBackgroundResource(outValue.resourceId);
		} else {
			this.setBackgroundColor(outValue.data);
		}
	}
	/** お気に入り登録  */
	private void requestFavorite(int status) {

		LoginStore.LoginUser loginUser = LoginStore.getLoginUser(getContext());
		// cafeId has to be set through setCafeID beforehand; it is 0 otherwise.
		StoreFavoriteRequest request =
				new StoreFavoriteRequest(loginUser, cafeId, status,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								CafeFavoriteStatus status;
								try {
									status = new CafeFavoriteStatus(response);
								} catch (JSONException e) {
									e.printStackTrace();
									// An unparseable reply leaves status, look and listener
									// untouched.
									return;
								}
								// ステータスを更新
								FavoriteButton.this.status = status.getStatus();
								// トースト表示
								switch (status.getStatus()) {
									// 1 is 行きたい, 2 is 行った and 0 means removed; other values show
									// no toast.
									case 1:
										Toast.makeText(getContext(), "「行きたい」に登録しました。", Toast.LENGTH_SHORT).show();
										break;
									case 2:
										Toast.makeText(getContext(), "「行った」に登録しました。", Toast.LENGTH_SHORT).show();
										break;
									case 0:
										Toast.makeText(getContext(), "お気に入りから解除しました。", Toast.LENGTH_SHORT).show();
										break;
								}
								// お気に入りをされているか否かでボタンの見た目を変更
								if (status.getStatus() == 0) {
									setActivated(false);
								} else {
									setActivated(true);
								}
								if (FavoriteButton.this.listener != null) {
									FavoriteButton.this.listener.onFavoriteChanged(status, FavoriteButton.this);
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logError("ERROR: "+ error.getMessage());
						ErrorDialogFragment f = ErrorDialogFragment.newInstance("お気に入りを登録できませんでした。", error);
						f.showIn(((AppCompatActivity)FavoriteButton.this.getContext()).getSupportFragmentManager());
					}
				});
		// This tag must equal the one passed to cancelAll in onDetachedFromWindow.
		// Both use this button itself, so only its own requests share the tag.
		request.setTag(this);
		CafeSnapApplication.getRequestQueue().add(request);
	}

	/**
	 * 選択された位置に応じてお気に入りステータスを更新する
	 *
	 */
	@Override
	public void onFavoriteSelected(int position, Cafe cafeSpot) {
		// Positions map one-to-one onto status codes; anything outside 0–2 sends nothing, and
		// cafeSpot is not used.
		switch (position) {
			case 0: // お気に入り解除
				requestFavorite(0);
				break;
			case 1: // 行きたい
				requestFavorite(1);
				break;
			case 2: // 行った
				requestFavorite(2);
				break;
		}
	}

	public int getStatus() {
		return status;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-applies the activated look from status on each attach, the same rule as setStatus and
		// the reply handler: any status above 0 shows as active.
		if (status > 0) {
			setActivated(true);
		} else {
			setActivated(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (!LoginStore.isLoggedIn(v.getContext())) {
			Toast.makeText(v.getContext(), "ログインが必要です", Toast.LENGTH_SHORT).show();
			return;
		}
		// お気に入りの選択ダイアログを表示
		FavoriteSelectDialog dialog = new FavoriteSelectDialog();
		dialog.setListener(this);
		// The dialog opens preselected at the current status, e.g. 2 when already marked 行った.
		dialog.setPosition(status);
		dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "selectStatus");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// This cancels by this button, the same tag given to the request in
		// requestFavorite.
		CafeSnapApplication.getRequestQueue().cancelAll(this);
	}

	public void setCafeID(int id) {
		cafeId = id;
	}

	public void setOnFavoriteEventListener(OnFavoriteEventListener listener) {
		this.listener = listener;
	}

	/**
	 * お気に入りステータスの更新を行う
	 * @param status お気に入りステータス
	 */
	public void setStatus(int status) {
		// Changes only local state and look; no request is sent and the listener is not called.
		this.status = status;
		if (status > 0) {
			setActivated(true);
		} else {
			setActivated(false);
		}
	}

	/**
	 * A fixed label is returned regardless of any description set elsewhere, hence the lint
	 * suppression.
	 */
	@SuppressLint("GetContentDescriptionOverride")
	@Override
	public CharSequence getContentDescription() {
		return "お気に入りボタン";
	}

	/**
	 * お気に入り変更時のリスナ
	 */
	public interface OnFavoriteEventListener {
		/** お気に入りが変更されたときにコールされる */
		void onFavoriteChanged(CafeFavoriteStatus favoriteStatus, FavoriteButton favoriteButton);
	}
}
