/*
 * Collects optional details for a newly registered cafe and sends them in one
 * StoreInfoRegisterRequest: text fields, three price spinners, up to seven feature tags and a grid
 * of equipment options. The cafe id arrives as the "register.cafe.id" extra. The register button
 * only opens a confirmation dialog; confirming calls submitCafeData, which gathers tag and
 * equipment keys through collectSelectedFeatureKeys. On success the user may continue to
 * EditMenuActivity with the same id as "tmp.cafe.id", or finish. Messages from ErrorMessage and
 * other failures get different dialogs.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.api.ErrorMessage;
import jp.co.zennoro.cafesnap.request.StoreInfoRegisterRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SelectableItem;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;
import jp.co.zennoro.cafesnap.view.adapter.EquipmentAdapter;
import jp.co.zennoro.cafesnap.view.adapter.TagSearchAdapter;

import org.json.JSONObject;

public class RegisterCafeDataActivity extends BasePermissionActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Id of the cafe being completed, 0 when the extra is absent; sent as a string and forwarded
     * to EditMenuActivity after success.
     */
    private int registerCafeId;
    private EditText stationEdit, holidayEdit, homepageEdit, onlineShopEdit, noteEdit, openingHoursEdit, recommendMenuEdit, recommendTimeEdit, seatEdit, furiganaEdit;
    private Spinner breakPriceSpinner, dayPriceSpinner, nightPriceSpinner;
    private ListView tagList;
    /**
     * Its SelectableItem flags are what gets sent for tags; onItemClick keeps them in step with
     * the row checkboxes.
     */
    private TagSearchAdapter tagAdapter;
    private GridView equipmentGrid;
    /**
     * Used only to map checked grid positions back to equipment keys; the checked state itself is
     * read from the GridView.
     */
    private EquipmentAdapter equipmentAdapter;

    /**
     * Only the register button is handled, and it asks for confirmation rather than sending
     * straight away.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_confirm_sending_dialog));
            builder.setMessage(getString(R.string.msg_confirm_sending_dialog));
            builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitCafeData();
                }
            });
            builder.setNegativeButton("キャンセル", null);
            builder.create();
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_cafe_data);

        // 直前の画面からのカフェID引継ぎ
        Intent intent = getIntent();
        registerCafeId = intent.getIntExtra("register.cafe.id", 0);

        // 最寄り駅の入力欄
        stationEdit = (EditText) findViewById(R.id.edit_station);
        // 営業時間の入力欄
        openingHoursEdit = (EditText) findViewById(R.id.edit_opening_hours);
        // 定休日の入力欄
        holidayEdit = (EditText) findViewById(R.id.edit_holiday);
        // おすすめメニューの入力欄
        recommendMenuEdit = (EditText) findViewById(R.id.edit_reccomend_menu);
        // おすすめの利用シーンの入力欄
        recommendTimeEdit = (EditText) findViewById(R.id.edit_recoomend_time);
        // 座席の入力欄
        seatEdit = (EditText) findViewById(R.id.edit_seat);
        // ホームページ　URLの入力欄
        homepageEdit = (EditText) findViewById(R.id.edit_homepage);
        // オンラインショップ　URLの入力欄
        onlineShopEdit = (EditText) findViewById(R.id.edit_online_shop);
        // 補足欄の入力欄
        noteEdit = (EditText) findViewById(R.id.edit_note);
        // カフェ読み仮名
        furiganaEdit = (EditText) findViewById(R.id.edit_furigana);

        // カフェご利用価格のスピナー
        breakPriceSpinner = (Spinner) findViewById(R.id.spinner_break_price);
        dayPriceSpinner = (Spinner) findViewById(R.id.spinner_day_price);
        nightPriceSpinner = (Spinner) findViewById(R.id.spinner_night_price);
        // Each spinner gets its own adapter over the same price array, so all three offer the same
        // String choices.
        setupPriceSpinner(breakPriceSpinner);
        setupPriceSpinner(dayPriceSpinner);
        setupPriceSpinner(nightPriceSpinner);

        // 特色のリストを作成
        tagList = (ListView) findViewById(R.id.list_select_tags);
        // Labels keep their resource-key form; collectSelectedFeatureKeys strips "tag_" when sending.
        String[] tags = getResources().getStringArray(R.array.store_tag_keys);
        List<SelectableItem> tagItems = new ArrayList<SelectableItem>();
        // One item per key in array order, so list position i maps to tags[i].
        for (String tag : tags) {
            SelectableItem item = new SelectableItem();
            item.setLabel(tag);
            tagItems.add(item);
        }
        tagAdapter = new TagSearchAdapter(this, tagItems);
        tagList.setAdapter(tagAdapter);
        tagList.setOnItemClickListener(this);

        ViewGroup.LayoutParams params = tagList.getLayoutParams();
        // Fixes the list's height to the value ViewUtils.measureListHeight gives for all
        // tagItems.size() rows, instead of leaving it to the layout.
        int height = ViewUtils.measureListHeight(tagList, tagItems.size());
        params.height = height;
        tagList.setLayoutParams(params);

        // 設備・サービスのグリッドを作成
        equipmentGrid = (GridView) findViewById(R.id.grid_store_equipments);
        List<String> equipItems = new ArrayList<String>();
        String[] equipments = getResources().getStringArray(R.array.store_equipment_keys);
        equipItems.addAll(Arrays.asList(equipments));
        // Equipment keys stay in resource order, so a checked grid position indexes straight back
        // into this list in collectSelectedFeatureKeys.
        equipmentAdapter = new EquipmentAdapter(this, equipItems, new ArrayList<String>(), R.drawable.bg_search_equip);
        equipmentGrid.setAdapter(equipmentAdapter);

        // 登録ボタン
        Button registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending registration when the screen goes away; Volley then delivers none of its
        // callbacks, so the dialogs in submitCafeData are never built on a destroyed activity.
        CafeSnapApplication.getRequestQueue().cancelAll(RegisterCafeDataActivity.class.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the tag list is routed here; this class registers no item listener on the equipment
        // grid.
        if (parent.getId() == R.id.list_select_tags) {
            TagSearchAdapter adapter = (TagSearchAdapter) parent.getAdapter();
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_select_tag);
            // The count is taken before the toggle, so the cap is seven. With six chosen a seventh
            // can be added (6 < 7). With seven chosen, an unchecked row shows the toast, while a
            // checked row can always be unchecked because isChecked() is true.
            if (adapter.countSelected() < 7 || checkBox.isChecked()) {
                checkBox.toggle();
                // The item's flag follows the checkbox after the toggle; collectSelectedFeatureKeys reads
                // the flag, not the view.
                adapter.getItem(position).setSelected(checkBox.isChecked());
            } else {
                Toast t = Toast.makeText(getApplicationContext(), "選択できる特徴は7つまでです。", Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog that both listeners dismiss, so the form can't be
     * resent while the request runs. Field values are read at this moment, and the spinner casts
     * hold because each adapter was built over a String array in setupPriceSpinner.
     */
    private void submitCafeData() {

        CafeSnapApplication.trackEvent("登録する", null);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("送信中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This holds both selected tags and selected equipment keys.
        ArrayList<String> featureKeys = collectSelectedFeatureKeys();

        Request<JSONObject> request = new StoreInfoRegisterRequest(LoginStore.getLoginUser(getApplicationContext()), Integer.toString(registerCafeId), openingHoursEdit.getText(), holidayEdit.getText(), recommendMenuEdit.getText(), stationEdit.getText(),
                (String) breakPriceSpinner.getSelectedItem(), (String) dayPriceSpinner.getSelectedItem(), (String) nightPriceSpinner.getSelectedItem(), recommendTimeEdit.getText().toString(), seatEdit.getText().toString(), homepageEdit.getText().toString(),
                onlineShopEdit.getText().toString(), noteEdit.getText().toString(), furiganaEdit.getText().toString(), featureKeys, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterCafeDataActivity.this);
                        // Back and outside touches can't close this dialog, so the user must pick
                        // one of the two buttons, and both finish this activity.
                        builder.setCancelable(false);
                        builder.setTitle("ありがとうございます！");
                        builder.setMessage("情報を登録しました。\n" + "続けてメニューを入力しますか？");
                        builder.setPositiveButton("メニューを入力", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Activityの起動
                                // Intentオブジェクトを作成
                                Intent intent = new Intent(RegisterCafeDataActivity.this, EditMenuActivity.class);
                                // Bundleオブジェクトに値セット
                                intent.putExtra("tmp.cafe.id", registerCafeId);
                                // Activityの始動
                                startActivity(intent);
                                // finish() after startActivity drops this form from the back
                                // stack, so going back from the menu screen does not return here.
                                finish();
                            }
                        });
                        builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.create();
                        builder.show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        // A non-empty message from ErrorMessage is shown as an alert titled for
                        // invalid fields; an empty or null one (TextUtils.isEmpty covers both)
                        // falls back to the generic error dialog. Either way the form stays filled
                        // for another attempt.
                        String errMessage = new ErrorMessage(error).getMessage();
                        if (!TextUtils.isEmpty(errMessage)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterCafeDataActivity.this);
                            builder.setTitle("項目に不備があります");
                            builder.setMessage(errMessage);
                            builder.setPositiveButton("OK", null);
                            builder.create();
                            builder.show();
                        } else {
                            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("情報の登録に失敗しました。", error);
                            fragment.showIn(getSupportFragmentManager());
                        }
                    }
                });

        request.setTag(RegisterCafeDataActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    /**
     * Builds one list of keys: chosen tags first in list order, then checked equipment in
     * ascending grid position, since SparseBooleanArray keeps its keys sorted. String.replace
     * removes every occurrence of the prefix, not only a leading one; a label "tag_a" becomes "a".
     */
    private ArrayList<String> collectSelectedFeatureKeys() {
        ArrayList<String> selectedTags = new ArrayList<String>();

        for (int i = 0; i < tagAdapter.getCount(); i++) {
            SelectableItem tag = tagAdapter.getItem(i);
            if (tag.isSelected()) {
                selectedTags.add(tag.getLabel().replace("tag_", ""));
            }
        }

        SparseBooleanArray equipmentStats = equipmentGrid.getCheckedItemPositions();
        for (int i = 0; i < equipmentStats.size(); i++) {
            // getCheckedItemPositions can keep a false entry for a position that was checked and
            // later unchecked, so the value must be tested, not just the key.
            boolean selected = equipmentStats.valueAt(i);
            if (selected) {
                // keyAt(i) is a grid position, which indexes the equipment list in the order built
                // in onCreate.
                String key = equipmentAdapter.getItem(equipmentStats.keyAt(i));
                selectedTags.add(key.replace("equip_", ""));
            }
        }

        return selectedTags;

    }

    private void setupPriceSpinner(Spinner spinner) {
        String[] priceRange = getResources().getStringArray(R.array.register_cafe_data_price);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, priceRange);
        spinner.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_register_cafe_data, this);
    }

}
