/*
 * Shows one user's profile and lets the viewer move on to that user's follow, follower and
 * favorite lists. onCreate settles which user is shown, binds the views, puts a contribution
 * fragment in place and queues a profile request. That request's response fills the text, counts,
 * award and followed marker, and stores followStatus before updateFollowButton reads it, so the
 * follow or edit button only appears once data has arrived. Editing one's own profile returns
 * through onActivityResult, which re-requests the profile and refreshes only the text fields and
 * image. Both requests carry the class-name tag that onDestroy cancels.
 */
package jp.co.zennoro.cafesnap.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.FavoriteActivity;
import jp.co.zennoro.cafesnap.api.UserProfile;
import jp.co.zennoro.cafesnap.api.model.UserStats;
import jp.co.zennoro.cafesnap.request.UserProfileRequest;
import jp.co.zennoro.cafesnap.user.ProfileContributionFragment;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.HistoryManager;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class ProfileActivity extends BasePermissionActivity implements View.OnClickListener, FollowButton.OnFollowEventListener {

    private CircleUserImageView userImage;
    private TextView nicknameView;
    private TextView nameView;
    private TextView referralView;
    private TextView urlView;
    private TextView genreView;
    private TextView menuView;
    private TextView areaView;
    private TextView awardTitleView;
    private ImageView awardImage;
    private AppCompatButton editButton;
    private FollowButton followButton;
    private AppCompatButton followCountButton;
    private AppCompatButton followerCountButton;
    private AppCompatButton favoriteCountButton;
    private TextView contributionCountView;
    /**
     * Id of the user whose profile is shown: the "other.user.id" extra or else the logged-in
     * user's id. It is sent to the list screens and compared with the viewer's id to choose
     * between follow and edit.
     */
    private String otherUserId;

    /**
     * Copied from the profile response's status and read only by updateFollowButton; it stays 0
     * until the first response in onCreate arrives.
     */
    private int followStatus;

    private void openFollowingList() {
        if (!LoginStore.isLoggedIn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "ログインが必要です。", Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, ProfileFollowerActivity.class);
        intent.putExtra("other.user.id", otherUserId);
        // Both list openers start the same activity; only this type differs: 0 here for following,
        // 1 in openFollowerList for followers.
        intent.putExtra("follow.list.type", 0);
        startActivity(intent);
    }

    private void openFollowerList() {
        if (!LoginStore.isLoggedIn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "ログインが必要です。", Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, ProfileFollowerActivity.class);
        intent.putExtra("other.user.id", otherUserId);
        intent.putExtra("follow.list.type", 1);
        startActivity(intent);
    }

    /**
     * Runs only from the onCreate profile response, after followStatus is set. With no logged-in
     * user, or an empty id, neither button is shown. For another user's profile the follow button
     * is bound with the fetched status. For one's own profile the edit button is shown and gets
     * its click listener here, unlike the count buttons, which are wired in onCreate.
     */
    private void updateFollowButton() {
        final LoginStore.LoginUser user = LoginStore.getLoginUser(getApplicationContext());
        if (user == null) {
            return;
        }
        if (TextUtils.isEmpty(user.getUserId())) {
            return;
        }
        if (!TextUtils.equals(user.getUserId(), otherUserId)) {
            followButton.setVisibility(View.VISIBLE);
            followButton.bind(user, followStatus, otherUserId, null);
            followButton.setButtonType(1);
        } else {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
        }
     }

    /**
     * The viewer's own favorites open FavoriteActivity with no extras; another user's open
     * ProfileFavoritesActivity with that user's id. The login check comes first, so user is looked
     * up only when logged in.
     */
    private void openFavorites() {
        if (!LoginStore.isLoggedIn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
            return;
        }
        final LoginStore.LoginUser user = LoginStore.getLoginUser(this);
        if (TextUtils.equals(otherUserId, user.getUserId())) {
            final Intent intent = new Intent(this, FavoriteActivity.class);
            startActivity(intent);
        } else {
            final Intent intent = new Intent(this, ProfileFavoritesActivity.class);
            intent.putExtra("other.user.id", otherUserId);
            startActivity(intent);
        }
    }

    /**
     * Reached through the follow listener registered in onCreate when a follow action fails; it
     * only shows an error dialog.
     */
    @Override
    public void onFailure(VolleyError error) {
        ErrorDialogFragment
                .newInstance("通信に失敗しました", error)
                .showIn(getSupportFragmentManager());
    }

    /**
     * On a successful follow action, the button records it with this screen's label.
     */
    @Override
    public void onSuccess(JSONObject result, FollowButton source) {
        source.trackFollowAction("プロフィール画面");
    }

    /**
     * Request code 1 is the one onClick uses to start the profile editor. Unlike the onCreate
     * response, this reload leaves followStatus, the counts, the award and the history untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The viewer id is null when logged out, so the request is then made without
                    // one.
                    final String userId = LoginStore.isLoggedIn(getApplicationContext()) ? LoginStore.getLoginUser(getApplicationContext()).getUserId() : null;
                    final UserProfileRequest request = new UserProfileRequest(otherUserId, userId, new Response.Listener<UserProfile>() {

                        @Override
                        public void onResponse(UserProfile response) {
                            userImage.setImagePath(response.getImage());
                            nicknameView.setText(response.getNickname());
                            nameView.setText(response.getName());
                            referralView.setText(response.getIntroduction());
                            areaView.setText(response.getArea());
                            genreView.setText(response.getGenre());
                            menuView.setText(response.getMenu());
                            urlView.setText(response.getUrl());
                            // addLinks scans the text currently set, so it has to follow setText;
                            // a later setText would drop the link spans.
                            Linkify.addLinks(urlView, Linkify.WEB_URLS);
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logError("ERROR: " + error.getMessage());
                            ErrorDialogFragment.newInstance("プロフィール情報を取得できませんでした。", error)
                                    .showIn(getSupportFragmentManager());
                        }
                    });
                    // This is the same tag that onDestroy passes to cancelAll.
                    request.setTag(ProfileActivity.class.getName());
                    CafeSnapApplication.getRequestQueue().add(request);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The edit button reaches here only when updateFollowButton has registered it for one's own
     * profile.
     */
    @Override
    public void onClick(View v) {
        final Intent intent;
        switch (v.getId()) {
            case R.id.btn_profile_information_edit:
                intent = new Intent(this, EditProfileActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_follow_count:
                openFollowingList();
                break;
            case R.id.btn_follower_count:
                openFollowerList();
                break;
            case R.id.btn_favorite_count:
                openFavorites();
                break;
            default:
                break;
        }
    }

    /**
     * Views are bound first, then the shown user is resolved, and only then are listeners set and
     * the request queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        userImage = (CircleUserImageView)findViewById(R.id.img_profile_information_user);
        nicknameView = (TextView)findViewById(R.id.txt_profile_information_user_nickname);
        nameView = (TextView)findViewById(R.id.txt_profile_information_user_name);
        referralView = (TextView)findViewById(R.id.txt_profile_information_referral);
        urlView = (TextView)findViewById(R.id.txt_profile_information_url);
        areaView = (TextView)findViewById(R.id.txt_profile_area);
        genreView = (TextView)findViewById(R.id.txt_profile_genre);
        menuView = (TextView)findViewById(R.id.txt_profile_menu);
        awardTitleView = (TextView)findViewById(R.id.txt_award_title);
        awardImage = (ImageView)findViewById(R.id.img_award_title);
        editButton = (AppCompatButton)findViewById(R.id.btn_profile_information_edit);
        followButton = (FollowButton)findViewById(R.id.btn_follow);
        // Registered before any request so that follow callbacks reach onSuccess and onFailure.
        followButton.setOnFollowEventListener(this);
        followCountButton = (AppCompatButton)findViewById(R.id.btn_follow_count);
        followerCountButton = (AppCompatButton)findViewById(R.id.btn_follower_count);
        favoriteCountButton = (AppCompatButton)findViewById(R.id.btn_favorite_count);
        contributionCountView = (TextView)findViewById(R.id.txt_contribution_count);

        final LoginStore.LoginUser user = LoginStore.getLoginUser(this);
        // The extra takes precedence. Without it and without a logged-in user, onCreate returns
        // here: views are bound, but no fragment, listeners or request are set up, so the layout
        // keeps its defaults.
        if (getIntent().hasExtra("other.user.id")) {
            otherUserId = getIntent().getStringExtra("other.user.id");
        } else {
            if (user == null) {
                return;
            }
            otherUserId = user.getUserId();
        }
        if (getIntent().hasExtra("other.user.name")) {
            // The toolbar title changes only when a name extra is passed.
            getSupportActionBar().setTitle(getIntent().getStringExtra("other.user.name"));
        }

        // The contribution fragment is created without arguments.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ProfileContributionFragment())
                .commit();

        followCountButton.setOnClickListener(this);
        followerCountButton.setOnClickListener(this);
        favoriteCountButton.setOnClickListener(this);

        // The viewer id is null when logged out, so the request then carries only the profile
        // user's id.
        final String userId = LoginStore.isLoggedIn(getApplicationContext()) ? user.getUserId() : null;
        final UserProfileRequest request = new UserProfileRequest(otherUserId, userId, new Response.Listener<UserProfile>() {

            @Override
            public void onResponse(UserProfile response) {
                userImage.setImagePath(response.getImage());
                nicknameView.setText(response.getNickname());
                nameView.setText(response.getName());
                referralView.setText(response.getIntroduction());
                urlView.setText(response.getUrl());
                areaView.setText(response.getArea());
                genreView.setText(response.getGenre());
                menuView.setText(response.getMenu());
                // This must be stored before updateFollowButton runs below, because that method
                // binds the follow button with it.
                followStatus = response.getStatus();
                Linkify.addLinks(urlView, Linkify.WEB_URLS);

                // The number and label share one button on two lines, split by the newline; e.g.
                // 12 followers reads "12" above "フォロワー".
                UserStats totals = response.getTotals();
                contributionCountView.setText(totals.getPosts() + " 投稿");
                followCountButton.setText(totals.getFollowingCount() + "\nフォロー");
                followerCountButton.setText(totals.getFollowerCount() + "\nフォロワー");
                favoriteCountButton.setText(totals.getFavorites() + "\nお気に入り");

                updateFollowButton();

                // The title shows only when it is non-empty, and the image only when hasAwardTitle
                // is also true. With an empty title the image is hidden and the title view keeps
                // its layout visibility.
                if (!TextUtils.isEmpty(response.getAwardTitle())) {
                    awardTitleView.setVisibility(View.VISIBLE);
                    awardTitleView.setText(response.getAwardTitle());
                    if (response.hasAwardTitle()) {
                        awardImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    awardImage.setVisibility(View.GONE);
                }

                // The marker shows only for a followed status of exactly 1; any other value hides
                // it.
                if (response.getFollowedStatus() == 1) {
                    findViewById(R.id.txt_profile_followed).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.txt_profile_followed).setVisibility(View.GONE);
                }

                // 見たユーザーを保存
                HistoryManager.addUserHistory(otherUserId, ProfileActivity.this);

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorDialogFragment.newInstance("プロフィール情報を取得できませんでした。", error)
                        .showIn(getSupportFragmentManager());
            }
        });
        // Tagged so that cancelAll in onDestroy can find it.
        request.setTag(ProfileActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    /**
     * Volley delivers no callback for a cancelled request, so pending responses cannot touch this
     * activity's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses the same tag that was given to setTag on both profile requests.
        CafeSnapApplication.getRequestQueue().cancelAll(ProfileActivity.class.getName());
    }

    /**
     * Called on every resume, so returning from a list or the editor is recorded again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_profile, this);
    }

}
