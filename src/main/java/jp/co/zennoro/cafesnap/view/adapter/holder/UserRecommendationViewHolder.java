/*
 * Shows one recommendation card with a header, up to three users with follow buttons, and a footer
 * that opens the full list. bind picks header and footer text from the adapter position and fills
 * the three parallel row slots from the start of the user list, hiding slots with no data. Clicks
 * on a row report that user's id, clicks on the footer pass the header title and the whole list,
 * and a successful follow flips the stored status and notifies the listener.
 */
package jp.co.zennoro.cafesnap.view.adapter.holder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.UserProfile;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;

import org.json.JSONObject;

public class UserRecommendationViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, FollowButton.OnFollowEventListener {

    /**
     * Parallel lists filled in the constructor in slot order, so index i in each refers to the
     * same row (0 to 2).
     */
    private ArrayList<LinearLayout> userRowLayouts = new ArrayList<>();
    private ArrayList<CircleUserImageView> userImages = new ArrayList<>();
    private ArrayList<TextView> userNicknames = new ArrayList<>();
    private ArrayList<FollowButton> followButtons = new ArrayList<>();

    private CircleUserImageView headerImage;
    private TextView headerText;
    private Button footerButton;

    private List<UserProfile> users;
    private UserRecommendationListener listener;
    private int position;
    private String headerTitle;

    public UserRecommendationViewHolder(View itemView, UserRecommendationListener listener) {
        super(itemView);
        this.listener = listener;

        this.headerImage = (CircleUserImageView)itemView.findViewById(R.id.img_user_picture);
        this.headerText = (TextView)itemView.findViewById(R.id.txt_header);

        this.userRowLayouts.add((LinearLayout)itemView.findViewById(R.id.layout_insertion_user1));
        this.userRowLayouts.add((LinearLayout)itemView.findViewById(R.id.layout_insertion_user2));
        this.userRowLayouts.add((LinearLayout)itemView.findViewById(R.id.layout_insertion_user3));
        this.userImages.add((CircleUserImageView)itemView.findViewById(R.id.img_user1));
        this.userImages.add((CircleUserImageView)itemView.findViewById(R.id.img_user2));
        this.userImages.add((CircleUserImageView)itemView.findViewById(R.id.img_user3));
        this.userNicknames.add((TextView)itemView.findViewById(R.id.txt_user_nickname1));
        this.userNicknames.add((TextView)itemView.findViewById(R.id.txt_user_nickname2));
        this.userNicknames.add((TextView)itemView.findViewById(R.id.txt_user_nickname3));
        this.followButtons.add(((FollowButton)itemView.findViewById(R.id.btn_follow1)));
        this.followButtons.add(((FollowButton)itemView.findViewById(R.id.btn_follow2)));
        this.followButtons.add(((FollowButton)itemView.findViewById(R.id.btn_follow3)));
        this.footerButton = (Button)itemView.findViewById(R.id.btn_footer);

    }

    /**
     * The list is kept and later passed whole to onMoreClicked, so it may hold more than the three
     * users shown.
     */
    public void bind(LoginStore.LoginUser loginUser, int adapterPosition, List<UserProfile> users) {

        this.position = adapterPosition;
        this.users = users;
        this.headerImage.setVisibility(View.VISIBLE);
        // Only positions 0 to 3 set header content; position 3 hides the header image, the others
        // show the login user's picture.
        switch (adapterPosition) {
            case 0:
                this.headerImage.setImagePath(loginUser.getSnsProfileImageUrl());
                this.headerTitle = "以前見たことのあるユーザ";
                this.headerText.setText("あなたが最近見たことのあるユーザ");
                this.footerButton.setText("一覧を見る ＞");
                this.footerButton.setTag(0);
                break;
            case 1:
                this.headerImage.setImagePath(loginUser.getSnsProfileImageUrl());
                this.headerTitle = "おすすめユーザ";
                this.headerText.setText(this.headerTitle);
                this.footerButton.setText("一覧を見る ＞");
                this.footerButton.setTag(1);
                break;
            case 2:
                this.headerImage.setImagePath(loginUser.getSnsProfileImageUrl());
                this.headerTitle = "同じカフェに行ったユーザ";
                this.headerText.setText("あなたと同じカフェへ行ったユーザ");
                this.footerButton.setText("一覧を見る ＞");
                this.footerButton.setTag(2);
                break;
            case 3:
                this.headerImage.setVisibility(View.GONE);
                this.headerTitle = "CafeSnapオススメユーザ";
                this.headerText.setText("CafeSnapオススメユーザ");
                this.footerButton.setText("一覧を見る ＞");
                this.footerButton.setTag(3);
                break;
        }
        this.footerButton.setOnClickListener(this);
        // Fills the three slots from the start of the list; e.g. with 2 users, i = 2 gives 2 - 1 <
        // 2, so the third row is hidden, and with an empty list all three are hidden.
        for (int i = 0; i < 3; i++) {
            if (users.size() - 1 < i) {
                // データ数が足りていない場合は枠を消す
                this.userRowLayouts.get(i).setVisibility(View.GONE);
            } else {
                final UserProfile userProfile = this.users.get(i);
                this.userRowLayouts.get(i).setVisibility(View.VISIBLE);
                this.userRowLayouts.get(i).setOnClickListener(this);
                // The row's tag is the user id String that onClick casts back.
                this.userRowLayouts.get(i).setTag(userProfile.getUserId());
                this.userImages.get(i).setImagePath(userProfile.getUserImage());
                this.userNicknames.get(i).setText(userProfile.getNickname());
                final FollowButton followButton = this.followButtons.get(i);
                // The follow button carries the UserProfile itself so onSuccess can update that
                // object's status.
                followButton.setTag(userProfile);
                followButton.bind(loginUser, userProfile.getStatus(), userProfile.getUserId(), null);
                followButton.setOnFollowEventListener(this);
            }
        }
    }

    // フォロー成功時
    @Override
    public void onSuccess(JSONObject jsonObject, FollowButton followButton) {
        // The profile is the same object held in users, so the flipped status is seen by whoever
        // owns that list; status 1 becomes 0 and any other value becomes 1.
        UserProfile userProfile = (UserProfile)followButton.getTag();
        userProfile.setStatus(userProfile.getStatus() == 1 ? 0 : 1);
        this.listener.onFollowChanged();
    }

    // フォロー失敗時
    @Override
    public void onFailure(VolleyError error) {

    }

    // ユーザー、もっと見る、などをクリック時の処理
    public interface UserRecommendationListener {
        void onUserClicked(String userId);
        void onFollowChanged();
        void onMoreClicked(String title, List<UserProfile> list);
    }

    @Override
    public void onClick(View view) {
        // All three row ids share one branch because the tag, not the id, tells which user was
        // tapped.
        switch(view.getId()) {
            case R.id.layout_insertion_user1:
            case R.id.layout_insertion_user2:
            case R.id.layout_insertion_user3:
                String userId = (String)view.getTag();
                this.listener.onUserClicked(userId);
                break;
            case R.id.btn_footer:
                this.listener.onMoreClicked(this.headerTitle, this.users);
                break;
        }
    }
}
