/*
 * Shows one contribution. onCreate fetches its detail, and the response fills the image, counts,
 * contributor and caption views. The same response stores cafeId, likeCount, userId, contribution
 * and a CafeComment built from the caption, which the later tap handlers read. Every tap goes
 * through onClick, which routes to the profile, like toggling, the menu dialog, comments, likers
 * or the store screen; the comment taps first require login. When opened with recommend users and
 * a favorite status, a snackbar offers to register the cafe or to list users who went there. Edits
 * come back through onActivityResult, and a deletion returns the caller's position and finishes.
 */
package jp.co.zennoro.cafesnap.activity.contribution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.CommentActivity;
import jp.co.zennoro.cafesnap.activity.LikeUsersActivity;
import jp.co.zennoro.cafesnap.activity.RecommendFavoriteVisitedActivity;
import jp.co.zennoro.cafesnap.activity.hashtag.HashTagFilteredGridContributionsActivity;
import jp.co.zennoro.cafesnap.activity.login.LoginActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.request.ContributionDetailRequest;
import jp.co.zennoro.cafesnap.request.ContributionLikeRequest;
import jp.co.zennoro.cafesnap.request.StoreFavoriteRequest;
import jp.co.zennoro.cafesnap.user.ContributionListener;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.util.StringUtils;
import jp.co.zennoro.cafesnap.util.TimeFormatter;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.ContributionCommentTextView;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ContributionMenuDialog;
import jp.co.zennoro.cafesnap.view.dialog.DeleteContributionDialog;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

// 単一投稿画面
public class SingleContributionActivity extends BasePermissionActivity implements
        View.OnClickListener,ErrorDialogFragment.RetryListener,ContributionListener,
        ContributionCommentTextView.OnCommentClickListener{

    // 画像
    private SquareNetworkImageView mainImage;
    // 「いいね」枠
    private TextView likeCountView;
    private TextView timestampView;
    private CircleUserImageView userPictureView;
    private ContributionCommentTextView commentView;
    private TextView userNameView;
    // カフェ名
    private TextView cafeNameView;
    /**
     * Shown only when the contributor has an award title, hidden otherwise.
     */
    private ImageView awardImageView;
    // 「いいね」ボタン
    private ImageButton likeButton;
    // コメントアイコン
    private ImageView commentImageView;
    // コメント数
    private TextView commentCountView;
    // その他操作のボタン
    private ImageButton otherActionButton;

    /**
     * Every request this screen starts is tagged with this class's name, the same tag onDestroy
     * passes to requestQueue.cancelAll.
     */
    private static RequestQueue requestQueue;

    // カフェID
    private int cafeId;
    // 投稿ID
    private int contributionId;
    // いいね数
    private int likeCount;
    // コメント
    private CafeComment contributionComment;
    // 投稿
    private Contribution contribution;
    // ユーザID
    private String userId;
    // 「行った」の登録状態
    private int favoriteStatus;
    /**
     * Users passed in with the favorite status; read only when both extras are present and handed
     * unchanged to RecommendFavoriteVisitedActivity.
     */
    private List<UserInfo> recommendUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_contribution);
        // IDを取得
        contributionId = (Integer) getIntent().getSerializableExtra("contribution.id");
        // The posting screen passes the cafe, so its snackbar can register it before the detail
        // arrives; the detail response sets it again.
        cafeId = getIntent().getIntExtra("cafe.id", 0);
        // Viewを取得
        mainImage = (SquareNetworkImageView) findViewById(R.id.img_contribution);
        // 「いいね」枠
        likeCountView = (TextView) findViewById(R.id.txt_like_count);
        timestampView = (TextView) findViewById(R.id.txt_timestamp);
        userPictureView = (CircleUserImageView) findViewById(R.id.img_user_picture);
        commentView = (ContributionCommentTextView) findViewById(R.id.txt_comment);
        // ユーザ名
        userNameView = (TextView) findViewById(R.id.txt_user_name);
        cafeNameView = (TextView) findViewById(R.id.txt_cafe_name);
        // 「いいね」ボタン
        likeButton = (ImageButton) findViewById(R.id.btn_like);
        otherActionButton = (ImageButton) findViewById(R.id.btn_other_action);
        commentCountView = (TextView) findViewById(R.id.txt_comment_count);
        commentImageView = (ImageView) findViewById(R.id.img_comment);
        awardImageView = (ImageView) findViewById(R.id.img_award_title);

        // リスナを設定
        likeButton.setOnClickListener(this);
        // Tapping the count opens the likers list, but only once likeCount is above zero.
        likeCountView.setOnClickListener(this);
        userPictureView.setOnClickListener(this);
        // The caption view reports its own taps through the OnCommentClickListener interface
        // instead of a plain click listener.
        commentView.setOnCommentClickListener(this);
        userNameView.setOnClickListener(this);
        cafeNameView.setOnClickListener(this);
        otherActionButton.setOnClickListener(this);
        commentCountView.setOnClickListener(this);
        commentImageView.setOnClickListener(this);
        // カフェ名
        if (this.getIntent().hasExtra("cafe.name")){
            // The title is set only from this extra; the detail response never changes it.
            getSupportActionBar().setTitle(this.getIntent().getStringExtra("cafe.name"));
        }

        // ログイン中のユーザID
        String loginUserId = LoginStore.isLoggedIn(getApplicationContext()) ?
                LoginStore.getLoginUser(getApplicationContext()).getUserId() : null;
        // The request carries the logged-in user's ID, or null when no one is logged in.
        Request<JSONObject> request = new ContributionDetailRequest(contributionId, loginUserId,
                new Response.Listener<Contribution>() {
                    @Override
                    public void onResponse(Contribution contribution) {
                        // Keeps the whole contribution for the menu dialog, onContributionEdited
                        // and onActivityResult, which read or modify it; until this runs the field
                        // is null.
                        SingleContributionActivity.this.contribution = contribution;
                        // 画像を取得
                        mainImage.setImageUrl(contribution.getImage(),
                                CafeSnapApplication.getImageLoader());
                        // いいね枠
                        likeCountView.setText("いいね！" + contribution.getLikeCount() + "人");
                        // TimeFormatter turns the contribution's minutes and time values into the
                        // shown relative text.
                        timestampView.setText(TimeFormatter.formatRelativeTime(
                                contribution.getMinutes(), contribution.getTime()));
                        userPictureView.setImagePath(contribution.getContributor().getImage());
                        // A null or empty caption hides the view. LinkMovementMethod lets
                        // clickable spans in the caption respond to taps.
                        if (!TextUtils.isEmpty(contribution.getComment())) {
                            commentView.setVisibility(View.VISIBLE);
                            commentView.setComment(contribution);
                            commentView.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            commentView.setVisibility(View.GONE);
                        }
                        userNameView.setText(contribution.getContributor().getNickname());
                        cafeNameView.setText(contribution.getCafeName());
                        // Tracks the contributor's award title on each load.
                        awardImageView.setVisibility(contribution.getContributor().hasAwardTitle() ?
                                View.VISIBLE : View.GONE);
                        // カフェ
                        cafeId = contribution.getCafeId();
                        // いいね
                        likeCount = contribution.getLikeCount();
                        // openUserProfile sends this ID, so a profile tap made before the response
                        // arrives passes the field's initial null.
                        userId = contribution.getContributor().getUserId();
                        // Only status 1 activates the button. toggleLike reads the activated state
                        // to choose which way to send the next request.
                        if (contribution.getLikeStatus() == 1) {
                            likeButton.setActivated(true);
                        } else {
                            likeButton.setActivated(false);
                        }
                        // コメント
                        contributionComment = new CafeComment(0, contribution.getComment(),
                                DateFormat.format("yyyy/MM/dd kk:mm", contribution.getTime()).toString(),
                                contribution.getContributor());
                        // コメント数
                        commentCountView.setText(StringUtils.formatCommentCount(contribution.getCommentCount()));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, an error dialog is shown in this activity's fragment
                        // manager, and the views keep their layout defaults.
                        ErrorDialogFragment.newInstance("投稿を取得できませんでした。", error).showIn(getSupportFragmentManager());
                    }
                });
        // HTTP通信
        request.setTag(SingleContributionActivity.class.getName());
        // The application-wide queue is kept in a static field, so toggleLike and onDestroy use
        // the same queue.
        requestQueue = CafeSnapApplication.getRequestQueue();
        requestQueue.add(request);
        // 「行った」にストアを登録するかどうか
        if (getIntent().hasExtra("recommend.users") && getIntent().hasExtra("favorite.status")) {
            // Reached only when both extras are present. The list arrives as a Serializable and is
            // cast without a check.
            recommendUsers = (List<UserInfo>) getIntent().getSerializableExtra("recommend.users");
            favoriteStatus = getIntent().getIntExtra("favorite.status", 0);
            ScrollView parentLayout = (ScrollView) findViewById(R.id.layout_parent);
            // 2 is the same status registerListener sends to StoreFavoriteRequest. Any other value
            // offers registration; with 2, the message depends on whether recommendUsers is empty.
            if (favoriteStatus != 2) {
                // 「行った」にまだ投稿していないカフェの場合
                Snackbar snackbar = Snackbar.make(parentLayout, "投稿しました!!\n「行った」に登録しますか？",
                        6500);
                // The snackbar stays for 6500 ms; tapping 登録 runs registerListener.
                snackbar.setAction("登録", registerListener);
                snackbar.show();
            } else if (recommendUsers.size() > 0) {
                // もう「行った」に投稿済みのカフェ　シェアユーザのある場合
                Snackbar snackbar = Snackbar.make(parentLayout, "投稿しました!!\nあなた同じカフェに行った人がいます!",
                        6500);
                snackbar.setAction("一覧", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SingleContributionActivity.this, RecommendFavoriteVisitedActivity.class);
                        // The cast to ArrayList makes the list Serializable for putExtra, and it
                        // requires the extra to have been an ArrayList.
                        intent.putExtra("recommend.users", (ArrayList) recommendUsers);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else {
                // もう「行った」に投稿済みのカフェ　シェアユーザのいない場合
                Snackbar snackbar = Snackbar.make(parentLayout, "投稿しました!!", 6500);
                snackbar.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // リクエストをキャンセル
        super.onDestroy();
        // Volley does not deliver responses for cancelled requests, so no listener touches this
        // destroyed activity's views.
        requestQueue.cancelAll(SingleContributionActivity.class.getName());
    }

    @Override
    public void onClick(View v) {
        // idに合わせて処理を分岐
        switch (v.getId()) {
            // ユーザー画像をタップ
            case R.id.img_user_picture:
                CafeSnapApplication.trackEvent("プロフィール写真をタップ", null);
                openUserProfile();
                break;
            // ユーザ名をタップ
            case R.id.txt_user_name:
                CafeSnapApplication.trackEvent("ユーザ名をタップ", null);
                openUserProfile();
                break;
            // 「いいね」ボタン
            case R.id.btn_like:
                CafeSnapApplication.trackEvent("いいね！をタップ", null);
                // The view is passed in so toggleLike can animate it and flip its activated state.
                toggleLike(v);
                break;
            // その他操作のボタン
            case R.id.btn_other_action:
                // The dialog receives this activity and the loaded contribution, which is still
                // null if the detail request has not returned.
                ContributionMenuDialog.newInstance(this, contribution).show(getSupportFragmentManager(), "dialog");
                break;
            // コメントアイコン
            case R.id.img_comment:
                // ログインチェック
                if (!LoginStore.isLoggedIn(getApplicationContext())) {
                    // After showing it, this returns before tracking, so only logged-in taps are
                    // logged.
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    return;
                }
                CafeSnapApplication.trackEvent("コメントアイコンをタップ", null);
                openComments();
                break;
            // コメント数
            case R.id.txt_comment_count:
                // ログインチェック
                if (!LoginStore.isLoggedIn(getApplicationContext())) {
                    // Same login gate as the comment icon: a guest gets a toast and the login
                    // screen, and the tap is not tracked.
                    Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    return;
                }
                CafeSnapApplication.trackEvent("コメント数をタップ", null);
                openComments();
                break;
            // いいね数
            case R.id.txt_like_count:
                CafeSnapApplication.trackEvent("いいね数をタップ", null);
                // Zero likes leaves nothing to list, so the tap is tracked but goes nowhere.
                // likeCount stays 0 until the detail response or a like response sets it.
                if (likeCount == 0 ) {
                    return;
                }
                Intent intent = new Intent(this, LikeUsersActivity.class);
                intent.putExtra("contribution.id", contributionId);
                startActivity(intent);
                break;
            // カフェ名
            case R.id.txt_cafe_name:
                CafeSnapApplication.trackEvent("カフェ名をタップ", null);
                Intent storeDetailIntent = new Intent(this, StoreDetailActivity.class);
                storeDetailIntent.putExtra("cafe.id", cafeId);
                // Passes cafeId, which is the intent's cafe.id (0 if absent) until the detail
                // response replaces it, and the shown name as a CharSequence.
                storeDetailIntent.putExtra("cafe.name", cafeNameView.getText());
                startActivity(storeDetailIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(VolleyError error) {
        // Shows an error dialog when a deletion fails; the screen stays open.
        ErrorDialogFragment.newInstance("投稿削除できませんでした", error)
                .showIn(getSupportFragmentManager());
    }

    // ユーザプロフィール画面へ
    private void openUserProfile() {
        // Shared by the picture and name taps; it opens the contributor, not the logged-in user.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        startActivity(intent);
    }
    // 「いいね」を切り替え
    private void toggleLike(final View v) {
        // Clicks are disabled first, so a second tap cannot send a duplicate request. Each exit
        // path (the guest return, success and error) turns them back on. The animation plays even
        // for guests.
        v.setClickable(false);
        // アニメーションを設定
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.anim_like_activation);
        v.startAnimation(animation);

        if (!LoginStore.isLoggedIn(v.getContext())) {
            Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            v.setClickable(true);
            return;
        }
        LoginStore.LoginUser loginUser = LoginStore.getLoginUser(v.getContext());
        // Request/Response
        Request<JSONObject> request = new ContributionLikeRequest(loginUser,
                contributionId, !v.isActivated(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // 色設定
                        v.setActivated(!v.isActivated());
                        v.setClickable(true);
                        try {
                            // If likeCount is missing, getInt throws before either assignment. The
                            // exception is logged, and both the label and likeCount keep their old
                            // values.
                            likeCountView.setText("いいね！" + jsonObject.getInt("likeCount") + "人");
                            likeCount = jsonObject.getInt("likeCount");
                        } catch (JSONException e) {
                                Logger.logError(e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        v.setClickable(true);
                        ErrorDialogFragment.newInstance("通信に失敗しました。", error)
                                .showIn(getSupportFragmentManager());
                    }
                });
        // Tagged like the detail request, so onDestroy also cancels an unanswered like.
        request.setTag(SingleContributionActivity.class.getName());
        requestQueue.add(request);
    }
    // コメント画面へ
    private void openComments() {
        // contributionComment is built by the detail response, so before that the extra is null.
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("contribution.id", contributionId);
        intent.putExtra("contribution.comment", contributionComment);
        startActivity(intent);
    }

    @Override
    public void onHashtagClick(String name) {
        // The tapped hashtag name is passed on to the hashtag grid screen.
        Intent intent = new Intent(this, HashTagFilteredGridContributionsActivity.class);
        intent.putExtra("hash.tag.name", name);
        startActivity(intent);
    }

    @Override
    public void onCommentClick(String userId) {
        // Same destination as openUserProfile, but with the user ID supplied by the caption view
        // instead of the contributor's.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("other.user.id", userId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any OK result counts as an edit. The returned message and
        // hash tags overwrite the stored contribution, and the caption is redrawn with the same
        // visible/gone rule as the detail response.
        if (resultCode == Activity.RESULT_OK) {
            contribution.setComment(data.getStringExtra("edit.contribution.message"));
            contribution.setHashTags((List) data.getSerializableExtra("edit.contribution.hash.tags"));
            if (!TextUtils.isEmpty(contribution.getComment())) {
                commentView.setVisibility(View.VISIBLE);
                commentView.setComment(contribution);
                commentView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                commentView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onContributionEdited(final Contribution contribution) {
        // The edit screen gets contributionId and this.contribution's caption and image, with
        // index 0 because this screen holds one contribution. Its result returns to
        // onActivityResult.
        Intent editIntent = new Intent(this, EditContributionActivity.class);
        editIntent.putExtra("contribution.id", contributionId);
        editIntent.putExtra("contribution.comment", this.contribution.getComment());
        editIntent.putExtra("contribution.image.uri", this.contribution.getImage());
        editIntent.putExtra("edit.contribution.index", 0);
        startActivityForResult(editIntent, 9999);
    }

    @Override
    public void onContributionDeleted(Contribution contribution) {
        Intent editIntent = new Intent();
        // Sends back the caller's "position" extra (0 if absent) so the caller can find the row to
        // remove.
        editIntent.putExtra("position", getIntent().getIntExtra("position", 0));
        // RESULT_OK signals the deletion; finish then returns to the caller.
        setResult(RESULT_OK, editIntent);
        finish();
    }

    @Override
    public void onContributionLiked(Contribution contribution) {
        // Opens the delete confirmation for the given contribution. Because it is not cancelable,
        // back presses and outside taps do not dismiss it.
        DialogFragment dialog = DeleteContributionDialog.newInstance(this, contribution);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onRetry() {
        // A retry from the error dialog closes this screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the screens opened here.
        AnalyticsLogger.trackScreen(R.string.screen_single_contribution, this);
    }

    // 「行った」登録リスナ
    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registers cafeId with status 2, the value onCreate compares favoriteStatus against.
            // It uses the application queue directly, but the tag still lets onDestroy cancel it.
            LoginStore.LoginUser loginUser = LoginStore.getLoginUser(getApplicationContext());
            Request<JSONObject> request = new StoreFavoriteRequest(loginUser, cafeId,
                    2,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Toast.makeText(getApplicationContext(), "登録しました!!", Toast.LENGTH_SHORT).show();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError requestError) {
                            Logger.logError("ERROR: " + requestError.getMessage());
                            ErrorDialogFragment.newInstance("登録できませんでした。", requestError)
                                    .showIn(getSupportFragmentManager());
                        }
                    });
            // 非同期処理
            request.setTag(SingleContributionActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }
    };
}
