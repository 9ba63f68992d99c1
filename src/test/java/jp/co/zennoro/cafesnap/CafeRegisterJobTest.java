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
import android.widget.EditText;
import android.widget.Spinner;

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
        assertFalse(menus.findViewById(R.id.btn_register).isEnabled());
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

        List<String> page = cafePage(cafeId);
        assertTrue(page.toString(), page.containsAll(Arrays.asList("珈琲 みちくさ", "03-1234-5678", "東京都新宿区西新宿2-8-1",
                "喫茶店", "都庁前駅", "8:00〜18:00", "500円〜1,000円", "全席禁煙・予約可", "路地裏の静かな喫茶店です", "アールグレイ")));
    }

    // ---- helpers ----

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

    /** The texts of the cafe's page (StoreDetailActivity, as a cafe name tap opens it). */
    private static List<String> cafePage(int cafeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class).putExtra("cafe.id", cafeId);
        StoreDetailActivity page = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        settle(() -> page.findViewById(R.id.txt_name) != null);
        return texts(page.findViewById(R.id.container));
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
