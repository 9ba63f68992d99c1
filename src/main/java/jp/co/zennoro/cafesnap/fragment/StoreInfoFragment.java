/*
 * Builds the store-information tab of a store detail screen from a ShopDetail and a cafe id that
 * newInstance puts in the argument bundle. onCreateView inflates the layout and fills the
 * introduction, a two-row photo strip, the detail fields, an equipment grid, the ranking and
 * favorite-user grids, the registrant card and up to three recommended menus, then adds the store
 * to browsing history. Each handler that needs the store reads the same ShopDetail back from the
 * arguments instead of from a field, so the arguments must be set before the view is created. Taps
 * go through onClick and onItemClick to the maps app, the dialer, profile screens and list
 * screens. The embedded map is set up later, in onMapReady.
 */
package jp.co.zennoro.cafesnap.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.FavoriteUsersActivity;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionListActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionRankingActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreContributionThumbnailActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreMenusActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditMenuActivity;
import jp.co.zennoro.cafesnap.api.ShopDetail;
import jp.co.zennoro.cafesnap.api.model.CafePhoto;
import jp.co.zennoro.cafesnap.api.model.FavoriteUserInfo;
import jp.co.zennoro.cafesnap.api.model.StoreDetail;
import jp.co.zennoro.cafesnap.api.model.UserInfo;
import jp.co.zennoro.cafesnap.api.model.UserRanking;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.HistoryManager;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.RecruitNavigator;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.FollowButton;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.adapter.entities.CategoryItem;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.dialog.StoreEditMenuDialog;
import jp.co.zennoro.cafesnap.view.adapter.CircleUserImageAdapter;
import jp.co.zennoro.cafesnap.view.adapter.EquipmentAdapter;
import jp.co.zennoro.cafesnap.view.adapter.GridRankingAdapter;

import org.json.JSONObject;

/**
 * 店舗詳細画面の店舗情報を表示するフラグメント
 */
public class StoreInfoFragment extends Fragment implements View.OnClickListener,
        OnMapReadyCallback,
        AdapterView.OnItemClickListener, FollowButton.OnFollowEventListener {
    /**
     * Child map fragment looked up in onCreateView, kept so onDestroyView can remove it from the
     * child fragment manager.
     */
    private SupportMapFragment mapFragment;

    /**
     * Makes one rounded photo card, 144x144 dp, with a 4 dp margin on every side, an 8 dp corner
     * radius and no elevation. Each dp value is converted to pixels with the display density and
     * truncated by the int cast; at density 3.0 the card is 432 px square, the radius is 24 px and
     * the margin is 12 px.
     */
    private CardView createCardView() {
        // 色々計算
        CardView card = new CardView(getActivity());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144, getResources().getDisplayMetrics());
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(size, size);
        layoutParams.setMargins(margin, margin, margin, margin);

        card.setLayoutParams(layoutParams);
        card.setRadius(radius);
        card.setElevation(0);

        return card;
    }

    /**
     * Makes a photo view that fills its card, is center-cropped and uses no_image as its default
     * drawable. Its URL is set later by bindThumbnails, and only for slots that have a photo.
     */
    private SquareNetworkImageView createImageView() {
        SquareNetworkImageView imageView = new SquareNetworkImageView(getActivity());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setDefaultImageResId(R.drawable.no_image);
        return imageView;
    }

    /**
     * Factory that stores the shop response under "storeResponse" and the id under "cafeID". All
     * other members read these keys back, and ShopDetail must be Serializable for putSerializable.
     */
    public static StoreInfoFragment newInstance(ShopDetail shopResponse, int cafeId) {
        StoreInfoFragment fragment = new StoreInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("storeResponse", shopResponse);
        args.putInt("cafeID", cafeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor the framework needs to recreate the fragment; its data comes from
     * the arguments bundle, not from constructor parameters.
     */
    public StoreInfoFragment() {
    }

    /**
     * Builds the address/area label. The address and a line break come first only when the address
     * is non-empty, then the nearest-station line. Example: address "1-2-3 Ginza" and area "Ginza"
     * give "1-2-3 Ginza" on one line and "最寄り駅：Ginza" on the next; a null or empty address gives
     * only the station line.
     */
    private void bindAddressArea(View view, String address, String areaName) {
        String addressAreaText = "";

        // アドレスは空の場合もある→nullの場合に空の文字列を代入した。
        if (address != null && !address.isEmpty()) {
            addressAreaText += address + "\n";
        }
        addressAreaText += "最寄り駅：" + areaName;

        TextView txtAddressArea = (TextView) view.findViewById(R.id.txt_address_area);
        txtAddressArea.setText(addressAreaText);
    }

    private void bindStoreName(View view, String storeName) {
        TextView textView = (TextView) view.findViewById(R.id.txt_store_name);
        textView.setText(storeName);
    }

    /**
     * Fills the strip with five columns, each a vertical pair of cards, for ten slots in all.
     * Photo i goes into column i/2, in the top card when i is even and the bottom card when odd.
     * Photos past the tenth are not shown, and slots past images.size() keep their card and
     * default image but get no URL and no click listener. A HorizontalScrollView takes only one
     * direct child, so this must run once per scroll view.
     */
    private void bindThumbnails(HorizontalScrollView horizontalScrollView, List<CafePhoto> images) {
        LinearLayout horizontalLinearLayout = new LinearLayout(getActivity());
        horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalScrollView.addView(horizontalLinearLayout);

        // page takes the values 0, 2, 4, 6 and 8, giving one column per step.
        for (int page = 0; page < 10; page += 2) {
            SquareNetworkImageView firstImage = createImageView();
            SquareNetworkImageView secondImage = createImageView();

            CardView firstCard = createCardView();
            CardView secondCard = createCardView();

            firstCard.addView(firstImage);
            secondCard.addView(secondImage);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(firstCard);
            linearLayout.addView(secondCard);

            // Covers at most indices page and page+1, clipped to the list size. With 3 photos,
            // page 2 places only index 2 (top card) and pages 4 to 8 place nothing.
            for (int i = page; i < Math.min(images.size(), page + 2); i++) {
                // １ページで２枚分。
                CafePhoto data = images.get(i);

                SquareNetworkImageView targetView;
                if (i % 2 == 0) {
                    targetView = firstImage;
                } else {
                    targetView = secondImage;
                }

                targetView.setImageUrl(data.getImagePath(), CafeSnapApplication.getImageLoader());
                // The photo is kept as the view tag so the listener can tell which photo was
                // tapped.
                targetView.setTag(data);
                targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CafePhoto image = (CafePhoto) view.getTag();
                        // The store name and cafe id are read from the arguments at tap time, and
                        // the contribution list opens at this photo's id.
                        ShopDetail store = (ShopDetail) getArguments().getSerializable("storeResponse");
                        StoreContributionListActivity.launch(StoreInfoFragment.this.getActivity(),
                                getArguments().getInt("cafeID"),
                                store.getInfo().getName(),
                                image.getId());
                    }
                });

                // M(6.0//API23)以上でクリックしたら波々色を出し
                if (Build.VERSION.SDK_INT>=23) {
                    // resolveAttribute with resolveRefs true puts the drawable's resource id in
                    // outValue.resourceId, which is then loaded against the same theme so themed
                    // colors apply.
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    targetView.setForeground(getResources().getDrawable(outValue.resourceId, getContext().getTheme()));
                }
            }
            // Each column is added even when both of its slots are empty, so the strip always has
            // five columns.
            horizontalLinearLayout.addView(linearLayout);
        }
        horizontalScrollView.requestLayout();
    }

    /**
     * Copies each StoreDetail field, as its getter returns it, into the TextView with the matching
     * id. The first block holds name, reading, genre, recommended menu, address and station; the
     * second holds contact, price, hours and the remaining detail fields.
     */
    private void bindStoreDetails(View view, StoreDetail store) {
        {
            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            txtName.setText(store.getName());

            TextView txtFurigana = (TextView) view.findViewById(R.id.txt_furigana);
            txtFurigana.setText(store.getFurigana());

            TextView txtGenre = (TextView) view.findViewById(R.id.txt_genre);
            txtGenre.setText(store.getCategory());

            TextView txtRecommendMenu = (TextView) view.findViewById(R.id.txt_recommend_menu);
            txtRecommendMenu.setText(store.getRecommendMenu());

            TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
            txtAddress.setText(store.getAddress());

            TextView txtStation = (TextView) view.findViewById(R.id.txt_station);
            txtStation.setText(store.getStation());
        }

        {
            TextView txt = (TextView) view.findViewById(R.id.txt_tel);
            txt.setText(store.getTel());

            txt = (TextView) view.findViewById(R.id.txt_break_price);
            txt.setText(store.getBreakPrice());

            txt = (TextView) view.findViewById(R.id.txt_day_price);
            txt.setText(store.getDayPrice());

            txt = (TextView) view.findViewById(R.id.txt_night_price);
            txt.setText(store.getNightPrice());

            txt = (TextView) view.findViewById(R.id.txt_openinghours);
            txt.setText(store.getOpeningHours());

            txt = (TextView) view.findViewById(R.id.txt_holiday);
            txt.setText(store.getHoliday());

            txt = (TextView) view.findViewById(R.id.txt_recommend_time);
            txt.setText(store.getRecommendTime());

            txt = (TextView) view.findViewById(R.id.txt_seat);
            txt.setText(store.getSeat());

            txt = (TextView) view.findViewById(R.id.txt_homepage);
            txt.setText(store.getHomepage());

            txt = (TextView) view.findViewById(R.id.txt_online_shop);
            txt.setText(store.getOnlineShop());

            txt = (TextView) view.findViewById(R.id.txt_note);
            txt.setText(store.getNote());

            txt = (TextView) view.findViewById(R.id.txt_display_tags);
            txt.setText(store.getDisplayTags());
        }
    }

    /**
     * Follow-button callback for a failed request: shows an error dialog carrying the Volley error
     * through the activity's fragment manager.
     */
    @Override
    public void onFailure(VolleyError error) {
        ErrorDialogFragment.newInstance("通信に失敗しました", error).showIn(getActivity().getSupportFragmentManager());
    }

    /**
     * Follow-button callback after a successful request. It only records the follow action for
     * analytics under this screen's label; the response body is not read.
     */
    @Override
    public void onSuccess(JSONObject jsonObject, FollowButton followButton) {
        followButton.trackFollowAction("店舗詳細画面");
    }

    /**
     * One dispatcher, chosen by view id, for every view registered with setOnClickListener(this).
     * The store is read again from the arguments on each tap. Cases that need a login or data
     * return early with a Toast instead of breaking.
     */
    @Override
    public void onClick(View view) {
        ShopDetail store = (ShopDetail) getArguments().getSerializable("storeResponse");
        switch (view.getId()) {
            case R.id.btn_open_mapapp:
                // GoogleMapを開く
                CafeSnapApplication.trackEvent("GoogleMapを開く", null);
                // A geo URI centered at 0,0 with the coordinates as the query lets a maps app drop
                // a pin there. Latitude 35.68 and longitude 139.76 give "geo:0,0?q=35.68,139.76".
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + store.getLatitude() + "," + store.getLongitude()));
                startActivity(mapIntent);
                break;
            case R.id.btn_open_tel:
                CafeSnapApplication.trackEvent("電話をかける", null);
                final Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.getInfo().getTel()));
                // resolveActivity checks that some app handles ACTION_DIAL. Without that check, a
                // device with no dialer would get an ActivityNotFoundException from startActivity;
                // here it gets an alert instead.
                if(telIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(telIntent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("この端末からは発信できません");
                    builder.setPositiveButton(getString(android.R.string.ok), null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;

            case R.id.card_registered_user:
                UserInfo user = store.getRegisteredUser();
                // The store may have no registrant; then the tap does nothing.
                if(user != null) {
                    Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                    profileIntent.putExtra("other.user.id", user.getUserId());
                    profileIntent.putExtra("other.user.name", user.getNickname());
                    startActivity(profileIntent);
                }
                break;

            case R.id.btn_more_image:
                Intent thumbnailIntent = new Intent(getActivity(), StoreContributionThumbnailActivity.class);
                thumbnailIntent.putExtra("cafe.id", getArguments().getInt("cafeID"));
                thumbnailIntent.putExtra("cafe.name", store.getInfo().getName());
                startActivity(thumbnailIntent);
                break;

            case R.id.layout_favorite_users_count:
                // Login is checked before the tap is logged, so a logged-out tap only shows the
                // Toast. A zero favorite count is logged but opens nothing.
                if(!LoginStore.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), "ログインが必要です", Toast.LENGTH_LONG).show();
                    return;
                }
                CafeSnapApplication.trackEvent("お気に入りしたユーザ数をタップ", null);
                if(store.getFavoriteCount() == 0) {
                    return;
                }
                // getInt with a default of 0 returns 0 if the key is missing.
                int cafeId = getArguments().getInt("cafeID", 0);
                Intent intent = new Intent(getActivity(), FavoriteUsersActivity.class);
                intent.putExtra("cafe.id", cafeId);
                getActivity().startActivity(intent);
                break;

            case R.id.btn_more_ranking:
                Intent intentRank = new Intent(getActivity(), StoreContributionRankingActivity.class);
                intentRank.putExtra("cafe.id", getArguments().getInt("cafeID"));
                startActivity(intentRank);
                break;

            case R.id.btn_more_menu:
                // With no menus the menu list screen is not opened.
                if (store.getMenus().size() == 0) {
                    Toast.makeText(getActivity(), "メニューが未登録です。", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intentMenu = new Intent(getActivity(), StoreMenusActivity.class);
                intentMenu.putExtra("cafe.id", getArguments().getInt("cafeID"));
                startActivity(intentMenu);

                break;

            case R.id.btn_data_edit:
                if(!LoginStore.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), "ログインが必要です。", Toast.LENGTH_LONG).show();
                    return;
                }
                // The edit dialog gets the whole ShopDetail and the cafe id, and is shown through
                // getFragmentManager with the tag "dialog".
                StoreEditMenuDialog dialog = StoreEditMenuDialog.newInstance(store, getArguments().getInt("cafeID"));
                dialog.show(getFragmentManager(), "dialog");
                break;

            case R.id.btn_menu_edit:
                if(!LoginStore.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), "ログインが必要です。", Toast.LENGTH_LONG).show();
                    return;
                }
                List<CategoryItem> menus = store.getMenus();

                // Collects the item ids of the current menus, in list order, into an ArrayList so
                // they can go into the Intent as one extra. An empty menu list sends an empty
                // list.
                ArrayList<Integer> ids = new ArrayList<>();
                for (CategoryItem item : menus) {
                    int id = item.getItemId();
                    ids.add(id);
                }

                Intent menuEdit = new Intent(getActivity(), EditMenuActivity.class);
                menuEdit.putExtra("cafe.id", getArguments().getInt("cafeID"));
                menuEdit.putExtra("menu.id", ids);
                startActivity(menuEdit);
                break;

            case R.id.recruiting_banner:
                // This banner is visible only when the store is recruiting (set in onCreateView);
                // RecruitNavigator opens the store's recruit page URL.
                RecruitNavigator.openPage(getContext(), store.getInfo().getRecruitPageUrl());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only calls through; all view setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates with attachToRoot false, since the framework attaches the returned view. It wires
     * the click listeners and fills each numbered section from the ShopDetail in the arguments. It
     * ends by writing to history, which happens each time the view is created, including after a
     * configuration change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storeinfo, container, false);

        ShopDetail store = (ShopDetail)getArguments().getSerializable("storeResponse");
        // cafeID was stored with putInt; getSerializable returns it boxed as an Integer, which is
        // unboxed here.
        int cafeId = (Integer)getArguments().getSerializable("cafeID");

        TextView cafeIntroduction = (TextView) view.findViewById(R.id.txt_cafe_introduction);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.layout_horizontal_scroll);
        FollowButton followButton = (FollowButton) view.findViewById(R.id.btn_follow);
        CircleUserImageView registeredUser = (CircleUserImageView) view.findViewById(R.id.img_registered_user);

        View btnMapApp = view.findViewById(R.id.btn_open_mapapp);
        btnMapApp.setOnClickListener(this);

        View btnTel = view.findViewById(R.id.btn_open_tel);
        btnTel.setOnClickListener(this);

        /*店舗詳細画面下部のプロフィールに入るタッチ*/
        View cardRegisteredUser = view.findViewById(R.id.card_registered_user);
        cardRegisteredUser.setOnClickListener(this);

        ImageButton recruitingBanner = (ImageButton) view.findViewById(R.id.recruiting_banner);
        recruitingBanner.setOnClickListener(this);
        // The recruiting banner is hidden unless the store info reports recruiting.
        recruitingBanner.setVisibility(store.getInfo().isRecruiting() ? View.VISIBLE : View.GONE);

        // Follow results come back to this fragment through onSuccess and onFailure.
        followButton.setOnFollowEventListener(this);

        GridView equipmentsView = (GridView) view.findViewById(R.id.grid_store_equipments);
        // The map is a child fragment declared in the layout, so it is found through the child
        // fragment manager after inflation.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_store_location);

        View btnEdit = view.findViewById(R.id.btn_data_edit);
        btnEdit.setOnClickListener(this);

        View btnMenuEdit= view.findViewById(R.id.btn_menu_edit);
        btnMenuEdit.setOnClickListener(this);

        View btnMoreMenu = view.findViewById(R.id.btn_more_menu);
        btnMoreMenu.setOnClickListener(this);


        /* １．紹介説明の取得 */
        {
            cafeIntroduction.setText(store.getIntroduction());
        }

        /* ２．写真の取得 */
        {
            view.findViewById(R.id.btn_more_image).setOnClickListener(this);
            bindThumbnails(horizontalScrollView, store.getImages());
        }

        /* ３．店舗の詳細を登録 */
        {
            bindStoreDetails(view, store.getInfo());
        }

        /* ４．設備 */
        {
            // The equipment keys come from a resource array, and the adapter pairs each key with
            // the store's tags.
            String[] tags = getResources().getStringArray(R.array.store_equipment_keys);
            List<String> data = store.getTags();
            EquipmentAdapter adapter = new EquipmentAdapter(getActivity(), Arrays.asList(tags), data, 0);
            equipmentsView.setAdapter(adapter);
        }

        /* ５．地図 */
        {
            // getMapAsync calls onMapReady on the main thread once the map is available; the
            // marker and camera are set there.
            mapFragment.getMapAsync(this);
        }

        /* ６．投稿ランキングトップ３ */
        {
            ArrayList<UserRanking> rankings = store.getRankings();
            // The top-three section is hidden unless at least three rankings exist, and only then
            // are its more button and grid wired up. With 0 to 2 entries, none are shown.
            if (rankings.size() < 3) {
                View rankingTopThree = view.findViewById(R.id.layout_ranking_top_three);
                rankingTopThree.setVisibility(View.GONE);
            } else {
                View btnMoreRank = view.findViewById(R.id.btn_more_ranking);
                btnMoreRank.setOnClickListener(this);

                GridView userRankingGrid = (GridView) view.findViewById(R.id.grid_rank_in_users);

                GridRankingAdapter rankingAdapter = new GridRankingAdapter(getActivity(), rankings);
                userRankingGrid.setAdapter(rankingAdapter);
                // Both grids share onItemClick, which tells them apart by adapter class.
                userRankingGrid.setOnItemClickListener(this);
            }
        }

        /* ７．お気に入りユーザ */
        {
            LinearLayout favoriteUsers = (LinearLayout) view.findViewById(R.id.layout_favorite_users_count);
            favoriteUsers.setOnClickListener(this);
            TextView favoriteUsersCount = (TextView) view.findViewById(R.id.txt_favorite_users_count);
            // Concatenating with "" turns the count into a String. Otherwise setText(int) would
            // treat the number as a resource id.
            favoriteUsersCount.setText(store.getFavoriteCount() + "");

            GridView favoriteUserGrid = (GridView) view.findViewById(R.id.grid_favorite_users);
            List<FavoriteUserInfo> users = store.getFavoriteUsers();
            // The cast needs getFavoriteUsers to return an ArrayList at runtime.
            CircleUserImageAdapter userAdapter = new CircleUserImageAdapter(getActivity(), (ArrayList<FavoriteUserInfo>) users);
            favoriteUserGrid.setAdapter(userAdapter);
            favoriteUserGrid.setOnItemClickListener(this);

            // ７．２ 登録ユーザ
            UserInfo user = store.getRegisteredUser();
            if (user != null) {
                registeredUser.setImagePath(user.getUserImage());

                TextView txtRegisteredUserName = (TextView) view.findViewById(R.id.txt_registered_user_name);
                txtRegisteredUserName.setText(user.getNickname());
                if (user.hasAwardTitle()) {
                    // With an award title, a space is appended and covered by the award icon. For
                    // nickname "Taro" (length 4) the builder holds "Taro " and the ImageSpan spans
                    // index 4 to 5, which is the space.
                    int pos = user.getNickname().length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(user.getNickname() + " ");
                    ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.ic_award_title);
                    sb.setSpan(imageSpan, pos, pos + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    txtRegisteredUserName.setText(sb);
                }
            }

            if (user != null) {
                // Binds the follow button to the logged-in user and to the registrant's status and
                // id. It is skipped when there is no registrant.
                followButton.bind(LoginStore.getLoginUser(getActivity()), user.getStatus(), user.getUserId(), null);
            }

            // グリッドの高さを画面の向きと幅に合わせる
            ViewGroup.LayoutParams params = favoriteUserGrid.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int orientation = this.getActivity().getResources().getConfiguration().orientation;
            // Example: a portrait screen 1080 px wide gets a 216 px grid (width / 5), and a
            // landscape screen 1920 px wide gets 240 px (width / 8). For any other orientation
            // value, the existing height is kept.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 縦
                params.height = displayMetrics.widthPixels / 5;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                // 横の場合
                params.height = displayMetrics.widthPixels / 8;
            }
            favoriteUserGrid.setLayoutParams(params);
        }


        /* ８．おすすめメニュー */
        {
            // Only the first three menus are shown, each in its own fixed text view. Indices above
            // 2 match no case and are skipped; with fewer than three menus, the remaining views
            // keep their layout text.
            for (int i = 0; i < store.getMenus().size(); i++) {
                switch (i) {
                    case 0:
                        TextView txtMenu1 = (TextView) view.findViewById(R.id.txt_menu1);
                        txtMenu1.setText(store.getMenus().get(i).getItemName());
                        break;
                    case 1:
                        TextView txtMenu2 = (TextView) view.findViewById(R.id.txt_menu2);
                        txtMenu2.setText(store.getMenus().get(i).getItemName());
                        break;
                    case 2:
                        TextView txtMenu3 = (TextView) view.findViewById(R.id.txt_menu3);
                        txtMenu3.setText(store.getMenus().get(i).getItemName());
                        break;
                }
            }
        }

        bindStoreName(view, store.getInfo().getName());
        bindAddressArea(view, store.getInfo().getAddress(), store.getAreaName());

        //履歴に追加する
        store.setCafeId(cafeId);
        // The cafe id is set on the store before it goes into history, so the saved entry carries
        // it.
        HistoryManager.addCafeHistory(store,getActivity());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending Volley requests tagged with this class name, so their responses are not
        // delivered after the fragment is destroyed. Requests with other tags are not touched.
        CafeSnapApplication.getRequestQueue().cancelAll(StoreInfoFragment.class.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the child map fragment when the view is torn down. commitAllowingStateLoss lets
        // the removal go through even if state has already been saved by then.
        if(mapFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mapFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ShopDetail store = (ShopDetail)getArguments().getSerializable("storeResponse");
        String userId, userName;

        // The grids are told apart by exact adapter class: GridRankingAdapter means the ranking
        // grid, and anything else is treated as the favorite-user grid. position indexes straight
        // into the matching store list, so each adapter's order must match that list.
        if (adapterView.getAdapter().getClass() == GridRankingAdapter.class) {
            CafeSnapApplication.trackEvent("投稿ランキングトップ3をタップ", null);
            UserRanking userRanking = store.getRankings().get(position);
            userId = userRanking.getUserId();
            userName = userRanking.getNickname();

        } else {
            CafeSnapApplication.trackEvent("お気に入りしたユーザのアバター画像をタップ", null);
            FavoriteUserInfo item = store.getFavoriteUsers().get(position);
            userId = item.getUserId();
            userName = item.getNickname();
        }

        // Both branches open the same profile screen with the chosen user's id and nickname.
        Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
        profileIntent.putExtra("other.user.id", userId);
        profileIntent.putExtra("other.user.name", userName);
        startActivity(profileIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is logged each time the fragment resumes.
        AnalyticsLogger.trackScreen(R.string.screen_store_detail, getActivity());
    }

    /**
     * Runs after getMapAsync. It turns off panning but keeps the zoom buttons, drops one marker at
     * the store's coordinates and moves the camera there at zoom 12, without animation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        ShopDetail store = (ShopDetail) getArguments().getSerializable("storeResponse");
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        LatLng latLng = new LatLng(store.getLatitude(), store.getLongitude());
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        googleMap.addMarker(marker);

        CameraPosition.Builder cameraPos = new CameraPosition.Builder();
        cameraPos.target(latLng); // 中心点
        cameraPos.zoom(12.0F);   // ズームレベル
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos.build()));
    }
}
