/*
 * Offers two edit screens for one cafe. Index 0 opens EditCafeDataActivity with the cafe id and
 * the ShopDetail from the arguments. Index 1 opens EditEquipmentActivity with the id only. Index 2
 * cancels. Both values are read from the bundle that newInstance builds.
 */
package jp.co.zennoro.cafesnap.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.zennoro.cafesnap.activity.store.register.EditCafeDataActivity;
import jp.co.zennoro.cafesnap.activity.store.register.EditEquipmentActivity;
import jp.co.zennoro.cafesnap.api.ShopDetail;

public class StoreEditMenuDialog extends DialogFragment {

    public static StoreEditMenuDialog newInstance(ShopDetail shop, int cafeId) {
        StoreEditMenuDialog dialog = new StoreEditMenuDialog();
        Bundle args = new Bundle();
        args.putSerializable("store.response", shop);
        args.putInt("cafe.id", cafeId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The array indices are the switch cases below. The third row has no case and relies on
    	// AlertDialog closing after any item tap.
    	final CharSequence[] items = {"店舗基本情報編集", "設備・特徴編集", "キャンセル"};
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("店舗編集メニュー");
        builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The ShopDetail is read from the bundle only when this row is chosen, and is
					// forwarded under "store.info", a different key from the one it was stored
					// under.
					ShopDetail detail = (ShopDetail) getArguments().getSerializable("store.response");
					Intent intentEdit = new Intent(getActivity(), EditCafeDataActivity.class);
			        // Bundle.getInt returns 0 when "cafe.id" is absent.
			        intentEdit.putExtra("cafe.id", getArguments().getInt("cafe.id"));
			        intentEdit.putExtra("store.info", detail);
			        startActivity(intentEdit);
					break;
				case 1:
		            Intent intent = new Intent(getActivity(), EditEquipmentActivity.class);
		            intent.putExtra("cafe.id", getArguments().getInt("cafe.id"));
		            startActivity(intent);
					break;
				}
			}
		});
    	return builder.create();
    }
}
