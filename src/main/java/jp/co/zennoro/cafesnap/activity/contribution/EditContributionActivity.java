/*
 * Screen that edits the comment of an existing contribution. onCreate reads the contribution id,
 * list index, image URL and current comment from the launching intent and fills the views. Tapping
 * the finish button sends the edited text with the logged-in user through a Volley request while a
 * non-cancelable progress dialog is shown. On success it returns RESULT_OK carrying the server
 * message, the hash tags and the index it was given; on failure it shows an error dialog and stays
 * open. onDestroy cancels its tagged requests and closes the dialog.
 */
package jp.co.zennoro.cafesnap.activity.contribution;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.request.ContributionEditRequest;
import jp.co.zennoro.cafesnap.api.HashTagResponse;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.view.SquareNetworkImageView;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class EditContributionActivity extends BasePermissionActivity implements View.OnClickListener {

    private SquareNetworkImageView imageView;
    private EditText commentText;
    private ProgressDialog progressDialog;
    private int contributionId;
    /**
     * Position passed in by the caller and sent back unchanged in the result.
     */
    private int index;

    /**
     * The finish button is the only view given this listener, so any click submits. The dialog
     * cannot be dismissed by the user until a response or error arrives.
     */
    @Override
    public void onClick(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("送信中 ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The comment is read from the field at click time, so it holds the latest edit.
        Request<JSONObject> request = new ContributionEditRequest(LoginStore.getLoginUser(getApplicationContext()),
                commentText.getText().toString(), contributionId,
                new Response.Listener<HashTagResponse>() {
                    @Override
                    public void onResponse(HashTagResponse response) {
                        progressDialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("edit.contribution.message", response.getMessage());
                        // The cast selects the Serializable overload of putExtra; the returned
                        // object must be Serializable at runtime.
                        intent.putExtra("edit.contribution.hash.tags", (Serializable) response.getHashTags());
                        intent.putExtra("edit.contribution.index", index);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // The activity stays open after an error, so tapping the button again
                        // resends the request.
                        ErrorDialogFragment
                                .newInstance("通信に失敗しました。", error)
                                .showIn(getSupportFragmentManager());
                    }
                }
        );
        // Tagging with the class name lets onDestroy cancel exactly the requests from this screen.
        request.setTag(EditContributionActivity.class.getName());
        CafeSnapApplication.getRequestQueue().add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contribution);
        // Falls back to 0 when the caller sends no id.
        contributionId = getIntent().getIntExtra("contribution.id", 0);
        imageView = (SquareNetworkImageView) findViewById(R.id.img_contribution);
        commentText = (EditText) findViewById(R.id.txt_comment);
        index = getIntent().getIntExtra("edit.contribution.index", 0);
        Button completeButton = (Button) findViewById(R.id.btn_finish_edit_contribution);
        completeButton.setOnClickListener(this);

        // String extras can be read back with getSerializableExtra because String is Serializable.
        imageView.setImageUrl((String) getIntent().getSerializableExtra("contribution.image.uri"), CafeSnapApplication.getImageLoader());
        commentText.setText((String) getIntent().getSerializableExtra("contribution.comment"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first means no response callback runs after destruction; dismissing a dialog
        // that is still showing releases its window.
        CafeSnapApplication.getRequestQueue().cancelAll(EditContributionActivity.class.getName());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
