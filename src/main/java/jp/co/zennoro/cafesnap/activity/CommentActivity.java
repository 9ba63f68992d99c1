/*
 * Lists, posts and deletes comments for one contribution, whose id arrives in the intent. If the
 * intent also carries a CafeComment with non-empty text, that comment is shown as a list header,
 * and tapping its user image or name opens that user's profile. Every network call is a Volley
 * request tagged with the class name, so onDestroy can cancel them all together. Each successful
 * response replaces the adapter with the returned records and scrolls to the end. Deletion is
 * offered only on the logged-in user's own comments, through a menu and then a confirmation;
 * selectedCommentId and account carry the choice between those steps. Errors show a dialog whose
 * retry closes the screen.
 */
package jp.co.zennoro.cafesnap.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.profile.ProfileActivity;
import jp.co.zennoro.cafesnap.api.RecordPage;
import jp.co.zennoro.cafesnap.api.model.CafeComment;
import jp.co.zennoro.cafesnap.request.CommentDeleteRequest;
import jp.co.zennoro.cafesnap.request.CommentListRequest;
import jp.co.zennoro.cafesnap.request.CommentRegisterRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.CircleUserImageView;
import jp.co.zennoro.cafesnap.view.adapter.CommentListAdapter;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public class CommentActivity extends BasePermissionActivity
        implements View.OnClickListener, View.OnKeyListener,
        android.widget.AdapterView.OnItemClickListener, ErrorDialogFragment.RetryListener {

    private EditText commentInput;
    private ImageButton submitButton;
    private ListView listView;
    private RequestQueue requestQueue;
    /**
     * A single dialog field serves both posting and deleting. Both response callbacks dismiss it,
     * and onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * The header comment taken from the intent; it may be null. It decides whether a header is
     * shown and when the empty-list message appears.
     */
    private CafeComment contribution;
    /**
     * The id of the contribution whose comments are listed. It is 0 when the intent lacks the
     * extra.
     */
    private int contributionId;
    /**
     * Set in onItemClick and read later by deleteComment, once the user confirms.
     */
    private int selectedCommentId;
    /**
     * Refreshed on each list tap in onItemClick. deleteComment sends it with the delete request.
     */
    private LoginStore.LoginUser account;
    private TextView infoText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        // In landscape the soft keyboard stays hidden when the window opens.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        setContentView(R.layout.activity_comment);

        listView = (ListView) findViewById(R.id.list_comment);
        listView.setOnItemClickListener(this);

        contribution = (CafeComment) getIntent().getSerializableExtra(
                "contribution.comment");

        // The header is added only when the comment text is non-empty. A comment with empty text
        // adds no header but still counts in the empty-list check below.
        if (contribution != null && !TextUtils.isEmpty(contribution.getComment())) {
            LinearLayout headerView = (LinearLayout)
                    getLayoutInflater().inflate(R.layout.list_item_comment, null);
            // The header occupies list position 0. Its item is null, which onItemClick checks for
            // and ignores.
            listView.addHeaderView(headerView);
            headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_50));
            // ユーザーイメージ部分にタップリスナーを登録
            CircleUserImageView userImage = headerView
                    .findViewById(R.id.img_comment_user);
            userImage.setImagePath(contribution.getCommentedUserInfo()
                    .getImage());
            // クリックリスナーの設定
            userImage.setOnClickListener(this);
            // The tag carries the CafeComment so that onClick can read the user id and nickname
            // from it.
            userImage.setTag(contribution);

            TextView txtUserName = headerView.findViewById(R.id.txt_comment_user);
            txtUserName.setText(contribution.getCommentedUserInfo().getNickname());
            txtUserName.setOnClickListener(this);
            txtUserName.setTag(contribution);

            ImageView imgAward = headerView.findViewById(R.id.img_award_title);
            // The award icon is shown only when the commenting user has an award title; otherwise
            // it is removed from the layout.
            imgAward.setVisibility(contribution.getCommentedUserInfo().hasAwardTitle() ? View.VISIBLE : View.GONE);

            TextView txtComment = headerView.findViewById(R.id.txt_comment_comment);
            txtComment.setText(contribution.getComment());

            TextView txtTime = headerView.findViewById(R.id.txt_comment_time);
            txtTime.setText(contribution.getTime());
        }

        // 入力にキーリスナーを設定
        commentInput = (EditText) findViewById(R.id.edit_comment);
        commentInput.setOnKeyListener(this);

        // ボタンにクリックリスナーを設定
        submitButton = (ImageButton) findViewById(R.id.btn_comment);
        submitButton.setOnClickListener(this);

        infoText = (TextView) findViewById(R.id.txt_comment_info);

        // 投稿IDの取得
        contributionId = getIntent().getIntExtra(
                "contribution.id", 0);

        // リクエストキューの取得
        requestQueue = CafeSnapApplication.getRequestQueue();

        // コメント一覧の取得
        Request<JSONObject> commentRequest = new CommentListRequest(
                contributionId,
                null,
                new Response.Listener<RecordPage>() {
                    @Override
                    public void onResponse(RecordPage response) {
                        List<CafeComment> comments = response.getRecords();
                        int allCount = response.getTotal();

                        CommentListAdapter adapter = new CommentListAdapter(
                                CommentActivity.this, comments);
                        listView.setAdapter(adapter);

                        // 最後までスクロール
                        if (allCount > 0) {
                            // getCount includes the header row, so this selects the last comment
                            // whether or not a header exists.
                            listView.setSelection(listView.getCount() - 1);
                        }

                        // The empty message appears only when there is nothing to show. For
                        // example, a header with text and 0 comments shows no message, but a null
                        // contribution with 0 comments does.
                        if (contribution == null) {
                            // コメントが0件ならメッセージ表示
                            if (allCount == 0) {
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // 記事コメントがなく、コメントが0件ならメッセージ表示
                            if (TextUtils.isEmpty(contribution.getComment()) && allCount == 0) {
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError("コメントを取得できませんでした。", error);
                    }
                });
        // The tag lets onDestroy cancel this request along with the post and delete requests.
        commentRequest.setTag(CommentActivity.class.getName());
        requestQueue.add(commentRequest);
    }

    /**
     * クリックリスナー
     *
     * @param v ボタン
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_comment:
                CafeSnapApplication.trackEvent("コメントするをタップ", null);

                // コメントの投稿
                postComment();
                break;
            case R.id.img_comment_user:
            case R.id.txt_comment_user:
                // コメントをタップしたユーザーのプロフィールへ
                CafeComment comment = (CafeComment) v.getTag();

                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("other.user.id", comment.getCommentedUserInfo().getUserId());
                intent.putExtra("other.user.name", comment.getCommentedUserInfo().getNickname());
                startActivity(intent);
                break;
            default:
        }
    }

    /**
     * コメントの投稿
     */
    private void postComment() {
        String strCommend = commentInput.getText().toString();
        // This local copy shadows the field that has the same name.
        int contributionId = this.contributionId;

        // Input that is empty or only whitespace is rejected with a toast, and no request is sent.
        if (strCommend.trim().equals("")) {
            Toast.makeText(getApplicationContext(), "コメントを入力してください。", Toast.LENGTH_SHORT).show();
            return;
        }

        // プログレスダイアログの表示
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("コメント投稿");
        progressDialog.setMessage("投稿中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so the screen stays blocked until either callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // コメントの登録
        Request<JSONObject> commentRegRequest = new CommentRegisterRequest(
                LoginStore.getLoginUser(getApplicationContext()),
                strCommend,
                contributionId,
                new Response.Listener<RecordPage>() {
                    @Override
                    public void onResponse(RecordPage response) {
                        List<CafeComment> comments = response.getRecords();

                        CommentListAdapter adapter = new CommentListAdapter(CommentActivity.this, comments);
                        listView.setAdapter(adapter);

                        // 最後までスクロール
                        listView.setSelection(listView.getCount() - 1);

                        // コメント入力欄を初期化
                        commentInput.setText("");
                        // infoTextを非表示に。
                        infoText.setVisibility(View.INVISIBLE);

                        // プログレスダイアログを非表示
                        progressDialog.dismiss();

                        Toast.makeText(getApplicationContext(), "コメントを投稿しました。", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError("通信に失敗しました。", error);
            }
        });
        commentRegRequest.setTag(CommentActivity.class.getName());
        requestQueue.add(commentRegRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 通信処理をキャンセル
        requestQueue.cancelAll(CommentActivity.class.getName());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * キー押下時の処理
     * 3行以上に達した場合には改行しない
     *
     * @param v       View
     * @param keyCode KeyCode
     * @param event   キーイベント
     * @return true: ハンドル済み / false: 未ハンドル
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is inspected. Returning true consumes it, so no newline is
        // inserted. For example, with 2 lines Enter passes through and makes a third line; with 3
        // lines the next Enter is blocked.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            EditText input = (EditText) v;
            // 3行以上の場合は改行無効
            return input.getLineCount() >= 3;
        }

        return false;
    }

    /**
     * 非同期処理のエラー処理
     *
     * @param message 表示したいエラーメッセージ
     * @param error   エラーの内容
     */
    protected void showError(String message, VolleyError error) {
        // When the error carries no message, the logged text ends in null.
        Logger.logError("ERROR: " + error.getMessage());

        FragmentManager manager = getSupportFragmentManager();
        ErrorDialogFragment.newInstance(message, error).showIn(manager);
    }

    @Override
    public void onRetry() {
        // Retry closes the screen instead of resending the request that failed.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_comment, this);
    }

    /**
     * リストアイテムをタップしたときにコメントを削除する。
     *
     * @param parent   AdapterView
     * @param view     View
     * @param position View Position
     * @param id       Row ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();

        // The item comes from the parent's adapter, so the header position yields null and returns
        // early. This local variable shadows the contribution field.
        CafeComment contribution = (CafeComment) adapter.getItem(position);
        if (contribution == null) {
            return;
        }

        selectedCommentId = contribution.getId();

        // 自分のコメントでなければ削除メニューは不要
        account = LoginStore.getLoginUser(getApplicationContext());
        String accountId = account.getUserId();
        // Comments are matched to the login user by user id string, so the menu opens only for the
        // user's own comments.
        if (!contribution.getCommentedUserInfo().getUserId().equals(accountId)) {
            return;
        }

        // Index 0 starts the delete confirmation. Cancel, at index 1, falls to the default branch
        // and does nothing.
        final CharSequence[] items = {"削除", "キャンセル"};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("メニュー");
        dialogBuilder.setItems(
                items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                confirmDelete();
                                break;
                            default:
                                // DO NOTHING
                        }
                    }
                });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * コメント削除の確認メッセージを表示する
     */
    private void confirmDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("削除");
        dialogBuilder.setMessage("削除しますか？");
        dialogBuilder.setPositiveButton(
                "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CafeSnapApplication.trackEvent("コメントを削除", null);
                        deleteComment();
                    }
                });
        dialogBuilder.setNegativeButton(
                "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DO NOTHING
                    }
                });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * コメントを削除する
     */
    public void deleteComment() {
        // プログレスダイアログの表示
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("コメント削除");
        progressDialog.setMessage("削除中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The request uses the account and the comment id saved by the most recent onItemClick.
        Request<JSONObject> request = new CommentDeleteRequest(
                account,
                selectedCommentId,
                new Response.Listener<RecordPage>() {
                    @Override
                    public void onResponse(RecordPage response) {
                        List<CafeComment> comments = response.getRecords();

                        CommentListAdapter adapter = new CommentListAdapter(CommentActivity.this, comments);
                        listView.setAdapter(adapter);

                        // 最後までスクロール
                        listView.setSelection(listView.getCount() - 1);

                        int allCount = response.getTotal();
                        // This applies the same empty-list rule as the initial load, using the
                        // header comment field. Unlike a successful post, a delete never hides the
                        // message; it can only show it.
                        if (contribution == null) {
                            // コメントが0件ならメッセージ表示
                            if (allCount == 0) {
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // 記事コメントがなく、コメントが0件ならメッセージ表示
                            if (TextUtils.isEmpty(contribution.getComment()) && allCount == 0) {
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }

                        // プログレスダイアログを非表示
                        progressDialog.dismiss();

                        Toast.makeText(getApplicationContext(), "コメントを削除しました。", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is dismissed before the error dialog appears.
                progressDialog.dismiss();
                showError("通信に失敗しました。", error);
            }
        });
        request.setTag(CommentActivity.class.getName());
        requestQueue.add(request);
    }
}
