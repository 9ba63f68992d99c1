/*
 * Drives the cafe registration and editing screens end to end under Robolectric: each test signs
 * in a new user, opens activities from intents the previous screen started, fills views, answers
 * dialogs and then reads the cafe page back to check what was saved. Screens are chained by hand:
 * an intent captured with getNextStartedActivity or getNextStartedActivityForResult is passed to
 * open, and results travel back through receiveResult. Address lookups go through the
 * AnswerGeocoder shadow, whose static answer list geocodeTo must set before the address field
 * loses focus. Asynchronous work is pumped with idle, settle, awaitDialog and map, which all drive
 * the main looper.
 */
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.google.android.material.navigation.NavigationView;

import jp.co.zennoro.cafesnap.activity.RootActivity;
import jp.co.zennoro.cafesnap.activity.store.register.CafeLocationMapActivity;
import jp.co.zennoro.cafesnap.activity.store.StoreDetailActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditEquipmentActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditMenuActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.RegisterNewCafeActivity;
import jp.co.zennoro.cafesnap.activity.store.register.SelectMenuActivity;
import jp.co.zennoro.cafesnap.fragment2.HomeFragment;
import jp.co.zennoro.cafesnap.util.LoginStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J32 register a new cafe, J35-J37 edit a cafe's data, equipment and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CafeRegisterJobTest.AnswerGeocoder.class, qualifiers = "w400dp-h2000dp")
public class CafeRegisterJobTest extends AppTestBase {

    @Test
    public void registerNewCafeFromTheDrawer() {
        // Each test signs in under its own tag, so the cafes and menus one test creates belong to
        // a user no other test uses.
        signInNewUser("j11-register");
        RootActivity root = launch();
        NavigationView nav = root.findViewById(R.id.navigation_view);
        // Acting on the drawer item swaps the registration form into the root activity's content
        // frame instead of starting a new activity, which is why the form is read from
        // R.id.content_frame below.
        nav.getMenu().performIdentifierAction(R.id.drawer_registercafe, 0);
        // The drawer's closing slide is drawn frame by frame, which does not happen here: end it.
        ((DrawerLayout) root.findViewById(R.id.drawer_layout)).closeDrawer(nav, false);
        // Moving the clock 400 ms lets the fragment transaction and posted work run before the
        // form's views are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View form = root.findViewById(R.id.content_frame);

        EditText name = form.findViewById(R.id.edit_cafe_name);
        EditText tel = form.findViewById(R.id.edit_tel);
        EditText address = form.findViewById(R.id.edit_address);
        name.setText("珈琲 みちくさ");
        // The phone number is normalised when its field loses focus, so focus is put on it before
        // typing and moved off it afterwards.
        tel.requestFocus();
        tel.setText("０３－１２３４－５６７８");
        address.requestFocus();
        // The full-width digits and dash typed above read back as ASCII once focus has moved to
        // the address field.
        assertEquals("03-1234-5678", tel.getText().toString());
        // The geocoder answer must be in place before the address field loses focus, because that
        // focus change is what triggers the lookup.
        geocodeTo(35.6895, 139.6917);
        address.setText("東京都新宿区西新宿2-8-1");
        name.requestFocus();
        // idle lets the geocode result reach the map, which sits in the child fragment manager of
        // the form fragment rather than in the activity's manager.
        idle();
        // The single marker now sits at the geocoded point 35.6895, 139.6917.
        assertEquals(new LatLng(35.6895, 139.6917), map(childrenOf(root, R.id.content_frame)).getMarkers().get(0).getPosition());
        ((EditText) form.findViewById(R.id.edit_area)).setText("新宿");
        ((Spinner) form.findViewById(R.id.spinner_category)).setSelection(2);
        ((EditText) form.findViewById(R.id.edit_text_proposal)).setText("路地裏の静かな喫茶店です");

        // The location button starts the pin picker for a result and passes the geocoded latitude
        // as the 'latitude' extra.
        form.findViewById(R.id.btn_set_location).performClick();
        Intent pick = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(35.6895, pick.getDoubleExtra("latitude", 0), 1e-9);
        // Robolectric does not start the picker on its own, so it is built from the captured
        // intent, and its result is later handed back with receiveResult.
        CafeLocationMapActivity picker = open(CafeLocationMapActivity.class, pick);
        GoogleMap pinMap = map(picker.getSupportFragmentManager());
        // The marker is dragged from 35.6895, 139.6917 to 35.69, 139.70, and the form's own marker
        // must end up at that point.
        pinMap.dragMarker(pinMap.getMarkers().get(0), new LatLng(35.69, 139.70));
        picker.findViewById(R.id.btn_set_location).performClick();
        shadowOf(root).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals(new LatLng(35.69, 139.70), map(childrenOf(root, R.id.content_frame)).getMarkers().get(0).getPosition());

        // Send first asks for confirmation: the first ok confirms, the thanks dialog appears once
        // the reply arrives, and the second ok on it moves on to the detail step.
        form.findViewById(R.id.btn_send).performClick();
        ok();
        awaitDialog("ありがとうございます！");
        ok();
        // The positive button of the thanks dialog starts RegisterCafeDataActivity with the new
        // cafe's id under 'register.cafe.id'; that id is used at the end to open the cafe page.
        Intent details = shadowOf(root).getNextStartedActivity();
        assertEquals(RegisterCafeDataActivity.class.getName(), details.getComponent().getClassName());
        int cafeId = details.getIntExtra("register.cafe.id", 0);
        // The root activity stays alive and returns to the timeline home fragment rather than
        // finishing.
        settle(() -> root.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertFalse(root.isFinishing());
        assertEquals("タイムライン", root.getSupportActionBar().getTitle());

        // A spinner position of 2 on both the category and the day price gives the '喫茶店' and
        // '500円〜1,000円' labels that the final check expects on the page.
        RegisterCafeDataActivity data = open(RegisterCafeDataActivity.class, details);
        ((EditText) data.findViewById(R.id.edit_station)).setText("都庁前駅");
        ((EditText) data.findViewById(R.id.edit_opening_hours)).setText("8:00〜18:00");
        ((EditText) data.findViewById(R.id.edit_note)).setText("全席禁煙・予約可");
        ((Spinner) data.findViewById(R.id.spinner_day_price)).setSelection(2);
        // Tag and equipment cells are toggled by tapping the row that shows the label.
        tap(data.findViewById(R.id.list_select_tags), "デートにおすすめ");
        tap(data.findViewById(R.id.grid_store_equipments), "Wi-Fi");
        data.findViewById(R.id.btn_register).performClick();
        ok();
        awaitDialog("ありがとうございます！");
        ok();
        // Saving the details leads on to the menu editor, and the details screen finishes.
        Intent menuIntent = shadowOf(data).getNextStartedActivity();
        assertTrue(data.isFinishing());

        EditMenuActivity menus = open(EditMenuActivity.class, menuIntent);
        // The register button becoming enabled is taken as the sign that the menu list has loaded,
        // so the tap below finds its rows.
        settle(() -> menus.findViewById(R.id.btn_register).isEnabled());
        // Tapping a category opens SelectMenuActivity for a result; the items chosen there come
        // back through receiveResult before saving.
        tap(menus.findViewById(R.id.list_menu), "紅茶");
        Intent select = shadowOf(menus).getNextStartedActivityForResult().intent;
        SelectMenuActivity selectMenu = open(SelectMenuActivity.class, select);
        settle(() -> selectMenu.findViewById(R.id.btn_register).isEnabled());
        tap(selectMenu.findViewById(R.id.list_menu), "アールグレイ");
        selectMenu.findViewById(R.id.btn_register).performClick();
        shadowOf(menus).receiveResult(select, shadowOf(selectMenu).getResultCode(), shadowOf(selectMenu).getResultIntent());
        menus.findViewById(R.id.btn_register).performClick();
        ok();
        // The menu step's completion message ends with a newline, so the match must include it.
        awaitDialog("メニュー情報を登録しました。\n");

        // The page must combine the values from the form, the detail step and the menu step; texts
        // returns the strings shown under the page's container.
        List<String> page = texts(cafePage(cafeId).findViewById(R.id.container));
        assertTrue(page.toString(), page.containsAll(Arrays.asList("珈琲 みちくさ", "03-1234-5678", "東京都新宿区西新宿2-8-1",
                "喫茶店", "都庁前駅", "8:00〜18:00", "500円〜1,000円", "全席禁煙・予約可", "路地裏の静かな喫茶店です", "アールグレイ")));
    }

    @Test
    public void editCafeBasicDataFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-edit");
        // The extra pairs saved with the cafe must be loaded back by the editor: the note into its
        // field, the day price into its spinner, and the category '喫茶店' fixed by newCafe.
        int cafeId = newCafe(me, "喫茶 ひだまり", "note", "駐輪場あり", "dayPrice", "〜500円");
        StoreDetailActivity page = cafePage(cafeId);
        // The editor is reached through the page's edit dialog entry, as a user would reach it.
        EditCafeDataActivity form = open(EditCafeDataActivity.class, editorFrom(page, "店舗基本情報編集"));
        EditText name = form.findViewById(R.id.edit_cafe_name);
        EditText note = form.findViewById(R.id.edit_note);
        EditText address = form.findViewById(R.id.edit_address);
        assertEquals("喫茶 ひだまり", name.getText().toString());
        assertEquals("駐輪場あり", note.getText().toString());
        assertEquals("〜500円", ((Spinner) form.findViewById(R.id.spinner_day_price)).getSelectedItem());
        assertEquals("喫茶店", ((Spinner) form.findViewById(R.id.spinner_category)).getSelectedItem());

        name.setText("喫茶 ひだまり 本店");
        note.setText("テイクアウト可");
        // The new answer replaces the one set for the earlier lookup; the focus change below runs
        // the lookup.
        geocodeTo(35.0116, 135.7681);
        address.requestFocus();
        address.setText("京都府京都市中京区");
        name.requestFocus();
        // The editor's map fragment is found in the activity's own fragment manager, not in a
        // child manager as on the registration form.
        assertEquals(new LatLng(35.0116, 135.7681), map(form.getSupportFragmentManager()).getMarkers().get(0).getPosition());
        form.findViewById(R.id.btn_register).performClick();
        ok();
        // The reply tells the user to wait for the changes to show, yet the page reopened below
        // must already show the new name, note and address.
        awaitDialog("反映されるまで2,3日お待ち下さい。");
        ok();
        assertTrue(form.isFinishing());

        StoreDetailActivity after = cafePage(cafeId);
        List<String> texts = texts(after.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("喫茶 ひだまり 本店", "テイクアウト可", "京都府京都市中京区")));
        // On the cafe page the map is nested in the fragment held by R.id.container.
        assertEquals(new LatLng(35.0116, 135.7681), map(childrenOf(after, R.id.container)).getMarkers().get(0).getPosition());
    }

    @Test
    public void editCafeEquipmentAndFeaturesFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-equip");
        // The tag and the equipment share the equipmentIDs[] form array: 'relax' shows as the
        // checked tag ゆったりできる and 'wifi' as activated Wi-Fi.
        int cafeId = newCafe(me, "カフェ こもれび", "equipmentIDs[0]", "relax", "equipmentIDs[1]", "wifi");
        StoreDetailActivity page = cafePage(cafeId);
        EditEquipmentActivity edit = open(EditEquipmentActivity.class, editorFrom(page, "設備・特徴編集"));
        // checkedTags reads only rows already laid out, so the wait makes sure the list has
        // children.
        settle(() -> ((ListView) edit.findViewById(R.id.list_select_tags)).getChildCount() > 0);
        assertEquals(Arrays.asList("ゆったりできる"), checkedTags(edit));
        tap(edit.findViewById(R.id.list_select_tags), "デートにおすすめ");
        // Wi-Fi starts on, so this tap switches it off; that is why only 電源 is activated on the
        // page afterwards.
        tap(edit.findViewById(R.id.grid_store_equipments), "Wi-Fi");
        tap(edit.findViewById(R.id.grid_store_equipments), "電源");
        edit.findViewById(R.id.btn_register).performClick();
        ok();
        awaitDialog("反映されるまでしばらくお待ち下さい。");
        ok();
        assertTrue(edit.isFinishing());

        GridView equipment = cafePage(cafeId).findViewById(R.id.grid_store_equipments);
        assertEquals(Arrays.asList("電源"), activated(equipment));
        // Reopening with the same intent must show the saved tags, the original one followed by
        // the added one.
        EditEquipmentActivity again = open(EditEquipmentActivity.class, edit.getIntent());
        settle(() -> ((ListView) again.findViewById(R.id.list_select_tags)).getChildCount() > 0);
        assertEquals(Arrays.asList("ゆったりできる", "デートにおすすめ"), checkedTags(again));
    }

    @Test
    public void editCafeMenusFromTheCafePage() {
        LoginStore.LoginUser me = signInNewUser("j11-menu");
        int cafeId = newCafe(me, "珈琲 つきあかり");
        // Two menus are registered through the API before the page opens, so the editor starts
        // with an existing selection.
        api("/store/menu/register", "userID", me.getUserId(), "token", me.getAccessToken(), "cafeID",
                String.valueOf(cafeId), "menuIDs[0]", "1", "menuIDs[1]", "5");
        StoreDetailActivity page = cafePage(cafeId);
        page.findViewById(R.id.btn_menu_edit).performClick();
        EditMenuActivity menus = open(EditMenuActivity.class, shadowOf(page).getNextStartedActivity());
        settle(() -> menus.findViewById(R.id.btn_register).isEnabled());
        tap(menus.findViewById(R.id.list_menu), "ドリップコーヒー");
        Intent select = shadowOf(menus).getNextStartedActivityForResult().intent;
        SelectMenuActivity selectMenu = open(SelectMenuActivity.class, select);
        settle(() -> selectMenu.findViewById(R.id.btn_register).isEnabled());
        tap(selectMenu.findViewById(R.id.list_menu), "ハンドドリップ");
        tap(selectMenu.findViewById(R.id.list_menu), "水出しコーヒー");
        selectMenu.findViewById(R.id.btn_register).performClick();
        shadowOf(menus).receiveResult(select, shadowOf(selectMenu).getResultCode(), shadowOf(selectMenu).getResultIntent());
        menus.findViewById(R.id.btn_register).performClick();
        ok();
        awaitDialog("メニュー情報を登録しました。\n");
        ok();
        assertTrue(menus.isFinishing());

        List<String> texts = texts(cafePage(cafeId).findViewById(R.id.container));
        // After saving, the page must list 水出しコーヒー and アールグレイ and must no longer list ハンドドリップ.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("水出しコーヒー", "アールグレイ")));
        assertFalse(texts.toString(), texts.contains("ハンドドリップ"));
    }

    @Test
    public void registerFormChecksAndErrorReplies() {
        signInNewUser("j11-rules");
        // As the search results header, the cafe picker and the first-cafe dialog open it.
        RegisterNewCafeActivity host = open(RegisterNewCafeActivity.class, null);
        // An empty form fails its own check after confirmation, and the error dialog names the
        // missing cafe name.
        host.findViewById(R.id.btn_send).performClick();
        ok();
        awaitDialog("項目に不備があります");
        assertTrue(dialogTexts().contains("店舗名を入力してください"));
        ok();
        ((EditText) host.findViewById(R.id.edit_cafe_name)).setText("喫茶 まよいみち");
        host.findViewById(R.id.btn_send).performClick();
        ok();
        awaitDialog("ありがとうございます！");
        // The negative button on the thanks dialog skips the detail step and finishes the screen.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.isFinishing());

        // Opened with no intent, the detail screen has no cafe id, so saving ends in the 'cafe not
        // found' error.
        RegisterCafeDataActivity data = open(RegisterCafeDataActivity.class, null);
        // Every tag is tapped in list order; taps past the seventh are refused with a toast, so
        // exactly seven stay checked and モーニングがある is among those left off.
        for (String tag : texts(data.findViewById(R.id.list_select_tags))) {
            tap(data.findViewById(R.id.list_select_tags), tag);
        }
        assertEquals("選択できる特徴は7つまでです。", ShadowToast.getTextOfLatestToast());
        assertFalse(checkedTags(data).contains("モーニングがある"));
        assertEquals(7, checkedTags(data).size());
        data.findViewById(R.id.btn_register).performClick();
        ok();
        awaitDialog("項目に不備があります");
        assertTrue(dialogTexts().contains("登録中の店舗が見つかりません"));

        EditMenuActivity menus = open(EditMenuActivity.class, null);
        settle(() -> menus.findViewById(R.id.btn_register).isEnabled());
        // With nothing chosen, the error dialog shows right after the tap, with no confirmation
        // first.
        menus.findViewById(R.id.btn_register).performClick();
        assertTrue(dialogTexts().contains("メニューが未選択です"));
    }

    @Test
    public void editChecksAndErrorReplies() {
        LoginStore.LoginUser me = signInNewUser("j11-edit-rules");
        // Seven tags are saved up front, so the editor opens already at the seven-tag limit.
        int cafeId = newCafe(me, "カフェ よりみち", "equipmentIDs[0]", "relax", "equipmentIDs[1]", "alone",
                "equipmentIDs[2]", "work", "equipmentIDs[3]", "date", "equipmentIDs[4]", "kids", "equipmentIDs[5]", "view",
                "equipmentIDs[6]", "quiet");
        // Signed out, the edit button only shows a login toast; the user is saved again before
        // editorFrom reopens the edit dialog.
        LoginStore.logout(RuntimeEnvironment.getApplication());
        StoreDetailActivity page = cafePage(cafeId);
        page.findViewById(R.id.btn_data_edit).performClick();
        assertEquals("ログインが必要です。", ShadowToast.getTextOfLatestToast());
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        EditEquipmentActivity equipment = open(EditEquipmentActivity.class, editorFrom(page, "設備・特徴編集"));
        // The wait covers both loading the rows and restoring all seven saved ticks.
        settle(() -> checkedTags(equipment).size() == 7);
        tap(equipment.findViewById(R.id.list_select_tags), "モーニングがある");
        assertEquals("選択できる特徴は7つまでです。", ShadowToast.getTextOfLatestToast());
        assertEquals(7, checkedTags(equipment).size());

        EditCafeDataActivity form = open(EditCafeDataActivity.class, editorFrom(page, "店舗基本情報編集"));
        // Signed in with a token the server no longer accepts.
        me.setAccessToken("expired");
        // Saving the changed user makes the editor send the rejected token on its next request.
        LoginStore.saveLoginUser(RuntimeEnvironment.getApplication(), me);
        form.findViewById(R.id.btn_register).performClick();
        ok();
        // The rejected token reaches the user as an error dialog after confirmation, carrying the
        // ask to log in again.
        awaitDialog("情報に不備があります");
        assertTrue(dialogTexts().contains("ログイン情報を確認できませんでした。もう一度ログインしてください。"));
    }

    // ---- helpers ----

    /** Opens the cafe page's edit menu and picks the item; the intent of the editor it starts. */
    private static Intent editorFrom(StoreDetailActivity page, String item) {
        page.findViewById(R.id.btn_data_edit).performClick();
        // idle shows the dialog, so its list has rows for tap to find.
        idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Names of checked rows among the list's current child views; rows not laid out are not seen,
     * so callers wait for children first.
     */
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
        // idle first, so the grid has laid out its cells; a cell counts when its label view is
        // activated.
        idle();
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
        // Registers the cafe with a fixed address, category 喫茶店 and the point 35.66, 139.70,
        // taking the new id from the reply's 'id' field, which optInt turns into 0 when absent.
        int id = api("/store/register", "userID", user.getUserId(), "token", user.getAccessToken(), "name", name,
                "introduction", "", "address", "東京都渋谷区神南1-1", "category", "喫茶店", "lat", "35.66", "long", "139.70")
                .optInt("id");
        // The details follow the credentials and tmpID as name and value pairs; for example
        // newCafe(me, "x", "note", "n") posts userID, token, tmpID=id and note=n.
        List<String> form = new ArrayList<>(Arrays.asList("userID", user.getUserId(), "token", user.getAccessToken(),
                "tmpID", String.valueOf(id)));
        form.addAll(Arrays.asList(details));
        api("/store/info/register", form.toArray(new String[0]));
        return id;
    }

    /** The run's geocoder: answers every name lookup with the set addresses. */
    @Implements(Geocoder.class)
    public static class AnswerGeocoder {
        /**
         * Static, so one answer serves every lookup until geocodeTo replaces it, and it stays set
         * from one test to the next in the same run.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The name and the maximum count are ignored, so every lookup gets the same list.
            return answer;
        }
    }

    private static void geocodeTo(double lat, double lng) {
        // A single address in Japan at the given point makes up the whole answer.
        Address a = new Address(Locale.JAPAN);
        a.setCountryCode("JP");
        a.setLatitude(lat);
        a.setLongitude(lng);
        AnswerGeocoder.answer = Arrays.asList(a);
    }

    /** Runs the main looper with its clock moving (animations, delays) until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        // Each poll moves the main looper clock 100 ms, so delayed posts and animations can run,
        // and then checks the condition; waitFor decides how often to poll and when to give up.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Taps the shown row of the list that shows the label. */
    private static void tap(AbsListView list, String label) {
        // idle first, so the list has laid out its rows.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(label)) {
                // Children are numbered from the first visible row, so the adapter position is the
                // first visible position plus the child index; for example child 2 under first
                // visible 3 is position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        // The message lists the labels the list shows, to help find a wrong or missing label.
        throw new AssertionError(label + " not in " + texts(list));
    }

    /** The cafe's page (StoreDetailActivity, as a cafe name tap opens it), once shown. */
    private static StoreDetailActivity cafePage(int cafeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class).putExtra("cafe.id", cafeId);
        StoreDetailActivity page = open(StoreDetailActivity.class, intent);
        // txt_name being found is taken as the sign that the page content has loaded.
        settle(() -> page.findViewById(R.id.txt_name) != null);
        return page;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible; a null
        // intent leaves the screen without extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void awaitDialog(String text) {
        waitFor(() -> dialogTexts().contains(text));
    }

    private static void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog reads as no text, so awaitDialog keeps polling until the
        // newest dialog is showing with the text.
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle lets the click handler, and any dialog it opens, run before the next step.
        idle();
    }

    /** The stand-in map of the location map fragment under that fragment manager. */
    private static GoogleMap map(FragmentManager fm) {
        // getMapAsync hands over the map in a callback; a one-element array carries it out of the
        // lambda, and waitFor polls until it has been set.
        GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(R.id.map_store_location)).getMapAsync(m -> out[0] = m);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private static FragmentManager childrenOf(FragmentActivity activity, int containerId) {
        // On these screens the map fragment is nested in the fragment held by the container, so it
        // is found through that fragment's child manager.
        return activity.getSupportFragmentManager().findFragmentById(containerId).getChildFragmentManager();
    }

}
