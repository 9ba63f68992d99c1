package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import com.google.android.material.navigation.NavigationView;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.store.register.CafeLocationMapActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditEquipmentActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditMenuActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.SelectMenuActivity;
import jp.co.zennoro.cafesnap.fragment2.HomeFragment;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** J32 register a new cafe, J35-J37 edit a cafe's data, equipment and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CafeRegisterJobTest.AnswerGeocoder.class, qualifiers = "w400dp-h2000dp")
public class CafeRegisterJobTest extends AppTestBase {

    @Test
    public void registerNewCafeFromTheDrawer() {
        signInNewUser("j11-register");
        RootActivity root = launch();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_registercafe, 0);
        // The drawer's closing slide is drawn frame by frame, which does not happen here: end it.
        ((DrawerLayout) root.findViewById(R.id.drawer_layout)).closeDrawer(nav, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View form = root.findViewById(R.id.content_frame);

        EditText name = form.findViewById(R.id.edit_cafe_name);
        EditText tel = form.findViewById(R.id.edit_tel);
        EditText address = form.findViewById(R.id.edit_address);
        name.setText("珈琲 みちくさ");
        tel.requestFocus();
        tel.setText("０３－１２３４－５６７８");
        address.requestFocus();
        assertEquals("03-1234-5678", tel.getText().toString());
        AnswerGeocoder.answer = address(35.6895, 139.6917);
        address.setText("東京都新宿区西新宿2-8-1");
        name.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(35.6895, 139.6917), map(childrenOf(root, R.id.content_frame)).getMarkers().get(0).getPosition());
        ((EditText) form.findViewById(R.id.edit_area)).setText("新宿");
        ((Spinner) form.findViewById(R.id.spinner_category)).setSelection(2);
        ((EditText) form.findViewById(R.id.edit_text_proposal)).setText("路地裏の静かな喫茶店です");

        form.findViewById(R.id.btn_set_location).performClick();
        Intent pick = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(35.6895, pick.getDoubleExtra("latitude", 0), 1e-9);
        CafeLocationMapActivity picker = Robolectric.buildActivity(CafeLocationMapActivity.class, pick).setup().get();
        GoogleMap pinMap = map(picker.getSupportFragmentManager());
        pinMap.dragMarker(pinMap.getMarkers().get(0), new LatLng(35.69, 139.70));
        picker.findViewById(R.id.btn_set_location).performClick();
        shadowOf(root).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(35.69, 139.70), map(childrenOf(root, R.id.content_frame)).getMarkers().get(0).getPosition());

        form.findViewById(R.id.btn_send).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("ありがとうございます！"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(root).getNextStartedActivity();
        assertEquals(RegisterCafeDataActivity.class.getName(), details.getComponent().getClassName());
        int cafeId = details.getIntExtra("register.cafe.id", 0);
        settle(() -> root.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertFalse(root.isFinishing());
        assertEquals("タイムライン", root.getSupportActionBar().getTitle());

        RegisterCafeDataActivity data = Robolectric.buildActivity(RegisterCafeDataActivity.class, details).setup().get();
        ((EditText) data.findViewById(R.id.edit_station)).setText("都庁前駅");
        ((EditText) data.findViewById(R.id.edit_opening_hours)).setText("8:00〜18:00");
        ((EditText) data.findViewById(R.id.edit_note)).setText("全席禁煙・予約可");
        ((Spinner) data.findViewById(R.id.spinner_day_price)).setSelection(2);
        tap(data.findViewById(R.id.list_select_tags), "デートにおすすめ");
        tap(data.findViewById(R.id.grid_store_equipments), "Wi-Fi");
        data.findViewById(R.id.btn_register).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("ありがとうございます！"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent menuIntent = shadowOf(data).getNextStartedActivity();
        assertTrue(data.isFinishing());

        EditMenuActivity menus = Robolectric.buildActivity(EditMenuActivity.class, menuIntent).setup().get();
        settle(() -> menus.findViewById(R.id.btn_register).isEnabled());
        tap(menus.findViewById(R.id.list_menu), "紅茶");
        Intent select = shadowOf(menus).getNextStartedActivityForResult().intent;
        SelectMenuActivity selectMenu = Robolectric.buildActivity(SelectMenuActivity.class, select).setup().get();
        settle(() -> selectMenu.findViewById(R.id.btn_register).isEnabled());
        tap(selectMenu.findViewById(R.id.list_menu), "アールグレイ");
        selectMenu.findViewById(R.id.btn_register).performClick();
        shadowOf(menus).receiveResult(select, shadowOf(selectMenu).getResultCode(), shadowOf(selectMenu).getResultIntent());
        menus.findViewById(R.id.btn_register).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("メニュー情報を登録しました。\n"));

        List<String> page = texts(cafePage(cafeId).findViewById(R.id.container));
        assertTrue(page.toString(), page.containsAll(Arrays.asList("珈琲 みちくさ", "03-1234-5678", "東京都新宿区西新宿2-8-1",
                "喫茶店", "都庁前駅", "8:00〜18:00", "500円〜1,000円", "全席禁煙・予約可", "路地裏の静かな喫茶店です", "アールグレイ")));
    }

    @Test
    public void editCafeBasicDataFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-edit");
        int cafeId = newCafe(me, "喫茶 ひだまり", "note", "駐輪場あり", "dayPrice", "〜500円");
        StoreDetailActivity page = cafePage(cafeId);
        page.findViewById(R.id.btn_data_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "店舗基本情報編集");
        Intent intent = shadowOf(page).getNextStartedActivity();
        EditCafeDataActivity form = Robolectric.buildActivity(EditCafeDataActivity.class, intent).setup().get();
        EditText name = form.findViewById(R.id.edit_cafe_name);
        EditText note = form.findViewById(R.id.edit_note);
        EditText address = form.findViewById(R.id.edit_address);
        assertEquals("喫茶 ひだまり", name.getText().toString());
        assertEquals("駐輪場あり", note.getText().toString());
        assertEquals("〜500円", ((Spinner) form.findViewById(R.id.spinner_day_price)).getSelectedItem());
        assertEquals("喫茶店", ((Spinner) form.findViewById(R.id.spinner_category)).getSelectedItem());

        name.setText("喫茶 ひだまり 本店");
        note.setText("テイクアウト可");
        List<Address> answer = address(40.71, -74.0);
        answer.get(0).setCountryCode("US");
        answer.addAll(address(35.0116, 135.7681));
        AnswerGeocoder.answer = answer;
        address.requestFocus();
        address.setText("京都府京都市中京区");
        name.requestFocus();
        assertEquals(new LatLng(35.0116, 135.7681), map(form.getSupportFragmentManager()).getMarkers().get(0).getPosition());
        form.findViewById(R.id.btn_register).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("反映されるまで2,3日お待ち下さい。"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        StoreDetailActivity after = cafePage(cafeId);
        List<String> texts = texts(after.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("喫茶 ひだまり 本店", "テイクアウト可", "京都府京都市中京区")));
        assertEquals(new LatLng(35.0116, 135.7681), map(childrenOf(after, R.id.container)).getMarkers().get(0).getPosition());
    }

    @Test
    public void editCafeEquipmentAndFeaturesFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-equip");
        int cafeId = newCafe(me, "カフェ こもれび", "equipmentIDs[0]", "relax", "equipmentIDs[1]", "wifi");
        StoreDetailActivity page = cafePage(cafeId);
        page.findViewById(R.id.btn_data_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "設備・特徴編集");
        EditEquipmentActivity edit = Robolectric.buildActivity(EditEquipmentActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        settle(() -> ((ListView) edit.findViewById(R.id.list_select_tags)).getChildCount() > 0);
        assertEquals(Arrays.asList("ゆったりできる"), checkedTags(edit));
        tap(edit.findViewById(R.id.list_select_tags), "デートにおすすめ");
        tap(edit.findViewById(R.id.grid_store_equipments), "Wi-Fi");
        tap(edit.findViewById(R.id.grid_store_equipments), "電源");
        edit.findViewById(R.id.btn_register).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("反映されるまでしばらくお待ち下さい。"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());

        GridView equipment = cafePage(cafeId).findViewById(R.id.grid_store_equipments);
        assertEquals(Arrays.asList("電源"), activated(equipment));
        EditEquipmentActivity again = Robolectric.buildActivity(EditEquipmentActivity.class, edit.getIntent()).setup().get();
        settle(() -> ((ListView) again.findViewById(R.id.list_select_tags)).getChildCount() > 0);
        assertEquals(Arrays.asList("ゆったりできる", "デートにおすすめ"), checkedTags(again));
    }

    @Test
    public void editCafeMenusFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-menu");
        int cafeId = newCafe(me, "珈琲 つきあかり");
        post("/store/menu/register", "userID", me.getUserId(), "token", me.getAccessToken(), "cafeID",
                String.valueOf(cafeId), "menuIDs[0]", "1", "menuIDs[1]", "5");
        StoreDetailActivity page = cafePage(cafeId);
        page.findViewById(R.id.btn_menu_edit).performClick();
        EditMenuActivity menus = Robolectric.buildActivity(EditMenuActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        settle(() -> menus.findViewById(R.id.btn_register).isEnabled());
        tap(menus.findViewById(R.id.list_menu), "ドリップコーヒー");
        Intent select = shadowOf(menus).getNextStartedActivityForResult().intent;
        SelectMenuActivity selectMenu = Robolectric.buildActivity(SelectMenuActivity.class, select).setup().get();
        settle(() -> selectMenu.findViewById(R.id.btn_register).isEnabled());
        tap(selectMenu.findViewById(R.id.list_menu), "ハンドドリップ");
        tap(selectMenu.findViewById(R.id.list_menu), "水出しコーヒー");
        selectMenu.findViewById(R.id.btn_register).performClick();
        shadowOf(menus).receiveResult(select, shadowOf(selectMenu).getResultCode(), shadowOf(selectMenu).getResultIntent());
        menus.findViewById(R.id.btn_register).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("メニュー情報を登録しました。\n"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menus.isFinishing());

        List<String> texts = texts(cafePage(cafeId).findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("水出しコーヒー", "アールグレイ")));
        assertFalse(texts.toString(), texts.contains("ハンドドリップ"));
    }

    // ---- helpers ----

    private static List<String> checkedTags(Activity activity) {
        ListView list = activity.findViewById(R.id.list_select_tags);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((CheckBox) row.findViewById(R.id.check_select_tag)).isChecked()) {
                out.add(((TextView) row.findViewById(R.id.txt_tag_name)).getText().toString());
            }
        }
        return out;
    }

    private static List<String> activated(GridView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.txt_store_equipment);
            if (label.isActivated()) {
                out.add(label.getText().toString());
            }
        }
        return out;
    }

    /** A cafe registered (under review) by the user through the API, with details given as form pairs. */
    private static int newCafe(LoginStore.LoginUser user, String name, String... details) {
        int id = post("/store/register", "userID", user.getUserId(), "token", user.getAccessToken(), "name", name,
                "introduction", "", "address", "東京都渋谷区神南1-1", "category", "喫茶店", "lat", "35.66", "long", "139.70")
                .optInt("id");
        List<String> form = new ArrayList<>(Arrays.asList("userID", user.getUserId(), "token", user.getAccessToken(),
                "tmpID", String.valueOf(id)));
        form.addAll(Arrays.asList(details));
        post("/store/info/register", form.toArray(new String[0]));
        return id;
    }

    /** The run's geocoder: answers every name lookup with the set addresses. */
    @Implements(Geocoder.class)
    public static class AnswerGeocoder {
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return answer;
        }
    }

    private static List<Address> address(double lat, double lng) {
        Address a = new Address(Locale.JAPAN);
        a.setCountryCode("JP");
        a.setLatitude(lat);
        a.setLongitude(lng);
        List<Address> list = new ArrayList<>();
        list.add(a);
        return list;
    }

    /** Runs the main looper with its clock moving (animations, delayed posts) until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Taps the shown row of the list that shows the label. */
    private static void tap(AbsListView list, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(label)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label + " not in " + texts(list));
    }

    /** The cafe's page (StoreDetailActivity, as a cafe name tap opens it), once shown. */
    private static StoreDetailActivity cafePage(int cafeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class).putExtra("cafe.id", cafeId);
        StoreDetailActivity page = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        settle(() -> page.findViewById(R.id.txt_name) != null);
        return page;
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in map of the location map fragment under that fragment manager. */
    private static GoogleMap map(FragmentManager fm) {
        GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(R.id.map_store_location)).getMapAsync(m -> out[0] = m);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private static FragmentManager childrenOf(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId).getChildFragmentManager();
    }

    private static JSONObject post(String path, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(API.apiBaseUrl() + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(in.next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through the LINE sign-in's API call as a user made for this test, with no seed data. */
    private static LoginStore.LoginUser signInNewUser(String key) {
        JSONObject reply = post("/auth/line", "access_token", key + System.nanoTime());
        LoginStore.LoginUser user = new LoginStore.LoginUser();
        user.setUserId(reply.optString("userID"));
        user.setAccessToken(reply.optString("token"));
        user.setUserName(key);
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }
}
