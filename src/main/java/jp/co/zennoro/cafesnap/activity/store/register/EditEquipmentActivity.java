/*
 * Lets the user pick a cafe's feature tags and equipment and sends the choice to the server.
 * onCreate loads the cafe's current keys with EquipmentListRequest and, on success, builds the tag
 * list with current tags preselected, along with the equipment grid. Both adapters stay null until
 * that response arrives, which is why onClick refuses to send before then. Tag clicks are capped
 * at seven selections in onItemClick. After a confirmation dialog, submitEquipment sends the keys
 * from getSelectedKeys through EquipmentUpdateRequest.
 */
package jp.co.zennoro.cafesnap.activity.store.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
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
import jp.co.zennoro.cafesnap.request.EquipmentListRequest;
import jp.co.zennoro.cafesnap.request.EquipmentUpdateRequest;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.ViewUtils;
import jp.co.zennoro.cafesnap.view.adapter.entities.SelectableItem;
import jp.co.zennoro.cafesnap.view.adapter.EquipmentAdapter;
import jp.co.zennoro.cafesnap.view.adapter.TagSearchAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class EditEquipmentActivity extends BasePermissionActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView tagListView;
    private GridView equipmentGridView;

    private TagSearchAdapter tagAdapter;
    private EquipmentAdapter equipmentAdapter;

    private int cafeId;

    /**
     * Tag keys come first, then equipment keys in grid position order, both with their prefix
     * removed, e.g. "tag_abc" becomes "abc". replace strips every occurrence of the prefix, not
     * only a leading one.
     */
    private ArrayList<String> getSelectedKeys() {
	ArrayList<String> keys = new ArrayList<String>();
	for (int i = 0; i < tagAdapter.getCount(); i++) {
	    SelectableItem item = tagAdapter.getItem(i);
	    if (item.isSelected()) {
		keys.add(item.getLabel().replace("tag_", ""));
	    }
	}
	// The checked-position array may keep entries with value false for positions that were
	// unchecked, so each value is tested rather than taking every key.
	SparseBooleanArray selectedIndices = equipmentGridView.getCheckedItemPositions();
	for (int i = 0; i < selectedIndices.size(); i++) {
	    if (selectedIndices.valueAt(i)) {
		String key = equipmentAdapter.getItem(selectedIndices.keyAt(i));
		keys.add(key.replace("equip_", ""));
	    }
	}
	return keys;
    }

    private void submitEquipment() {
	// The progress dialog can't be cancelled, so the screen is blocked until either callback
	// dismisses it.
	final ProgressDialog progressDialog = new ProgressDialog(this);
	progressDialog.setMessage("送信中...");
	progressDialog.setCancelable(false);
	progressDialog.show();

	ArrayList<String> keys = getSelectedKeys();

	Request<JSONObject> request = new EquipmentUpdateRequest(LoginStore.getLoginUser(this), String.valueOf(cafeId), keys,
		new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(EditEquipmentActivity.this);
			builder.setCancelable(false);
			builder.setTitle("ありがとうございます！");
			builder.setMessage("反映されるまでしばらくお待ち下さい。");
			builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			    @Override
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
			ErrorMessage message = new ErrorMessage(error);
			AlertDialog.Builder builder = new AlertDialog.Builder(EditEquipmentActivity.this);
			builder.setCancelable(false);
			builder.setTitle("情報に不備があります");
			builder.setMessage(message.getMessage());
			builder.setPositiveButton("OK", null);
			builder.create();
			builder.show();
		    }
		});
	request.setTag(EditEquipmentActivity.class.getName());
	CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
	// Both adapters are assigned only in the list request's success callback, so before it arrives
	// or after it fails there is nothing to send.
	if (tagAdapter == null || equipmentAdapter == null) {
	    Toast.makeText(getApplicationContext(), "情報の取得に失敗しました。", Toast.LENGTH_SHORT).show();
	    return;
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(getString(R.string.title_confirm_sending_dialog));
	builder.setMessage(getString(R.string.msg_confirm_sending_dialog));
	builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		// The event is logged only once the user confirms, not on the first tap.
		CafeSnapApplication.trackEvent("登録する", null);
		submitEquipment();
	    }
	});
	builder.setNegativeButton("キャンセル", null);
	builder.create();
	builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_edit_equipment);

	tagListView = (ListView) findViewById(R.id.list_select_tags);
	equipmentGridView = (GridView) findViewById(R.id.grid_store_equipments);

	Intent intent = getIntent();
	cafeId = intent.getIntExtra("cafe.id", 0);

	// The response holds unprefixed keys. A tag is preselected when its key minus "tag_" is in
	// that list. On error nothing is built, both lists stay empty and the error dialog shows.
	Request<JSONObject> request = new EquipmentListRequest(cafeId, new Response.Listener<List>() {
	    @Override
	    public void onResponse(List response) {
		List<String> equipments = response;

		// generate tag items
		String[] tagKeys = getResources().getStringArray(R.array.store_tag_keys);
		List<SelectableItem> tagItems = new ArrayList<SelectableItem>();
		for (String tagKey : tagKeys) {
		    SelectableItem item = new SelectableItem();
		    item.setLabel(tagKey);
		    item.setSelected(equipments.contains(tagKey.replace("tag_", "")));
		    tagItems.add(item);
		}
		tagAdapter = new TagSearchAdapter(EditEquipmentActivity.this, tagItems);
		tagListView.setAdapter(tagAdapter);
		tagListView.setOnItemClickListener(EditEquipmentActivity.this);

		// adjust tag list height
		ViewGroup.LayoutParams lp = tagListView.getLayoutParams();
		// The list's height is fixed to the measured height of all tag rows, computed from the
		// item count.
		lp.height = ViewUtils.measureListHeight(tagListView, tagItems.size());
		tagListView.setLayoutParams(lp);

		// generate equipment items
		List<String> equipmentItems = new ArrayList<String>();
		equipmentItems.addAll(Arrays.asList(getResources().getStringArray(R.array.store_equipment_keys)));
		// Grid positions index into equipmentItems, which getSelectedKeys relies on when it maps
		// checked positions back to keys.
		equipmentAdapter = new EquipmentAdapter(EditEquipmentActivity.this, equipmentItems, equipments, R.drawable.bg_search_equip);

		equipmentGridView.setAdapter(equipmentAdapter);
	    }
	}, new Response.ErrorListener() {
	    @Override
	    public void onErrorResponse(VolleyError error) {
		// The adapters stay null after this, so the register button afterwards only shows a toast.
		ErrorDialogFragment.newInstance("情報の取得に失敗しました。", error)
			.showIn(getSupportFragmentManager());
	    }
	});
	request.setTag(EditCafeDataActivity.class.getName());
	CafeSnapApplication.getRequestQueue().add(request);

	findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Only tag list clicks are handled; no item listener is set on the equipment grid here.
	switch (parent.getId()) {
	case R.id.list_select_tags:
	    TagSearchAdapter tagAdapter = (TagSearchAdapter) parent.getAdapter();

	    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_select_tag);
	    // Seven is the cap. With seven already selected, only clicks on a checked box pass, so
	    // unchecking always works but an eighth tag is refused with a toast.
	    if (tagAdapter.countSelected() >= 7 && !checkBox.isChecked()) {
		Toast.makeText(getApplicationContext(), "選択できる特徴は7つまでです。", Toast.LENGTH_SHORT).show();
		return;
	    }
	    checkBox.toggle();
	    SelectableItem item = tagAdapter.getItem(position);
	    // The item mirrors the checkbox so that getSelectedKeys, which reads items rather than
	    // views, sends the new state.
	    item.setSelected(checkBox.isChecked());
	    break;
	}
    }
}
