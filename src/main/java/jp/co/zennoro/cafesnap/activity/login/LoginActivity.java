/*
 * Lets the user sign in with Facebook, Twitter or LINE, or continue without an account. Each
 * provider's SDK yields a token, which is sent to the app's server through FacebookAuthRequest,
 * TwitterAuthRequest or LineAuthRequest. On success the returned LoginUser is saved in LoginStore,
 * the device token is sent, and the profile registration screen opens under request code 2. When
 * that screen returns RESULT_OK, or the skip button is tapped, this activity finishes with
 * RESULT_OK. onActivityResult passes every result to the Facebook and Twitter clients and handles
 * LINE under request code 1, and all server requests share the class name as tag so onDestroy can
 * cancel them.
 */
package jp.co.zennoro.cafesnap.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

import jp.co.zennoro.cafesnap.CafeSnapApplication;
import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.activity.BasePermissionActivity;
import jp.co.zennoro.cafesnap.activity.ProfileRegistrationActivity;
import jp.co.zennoro.cafesnap.request.FacebookAuthRequest;
import jp.co.zennoro.cafesnap.request.LineAuthRequest;
import jp.co.zennoro.cafesnap.request.TwitterAuthRequest;
import jp.co.zennoro.cafesnap.util.AnalyticsLogger;
import jp.co.zennoro.cafesnap.util.DeviceTokenManager;
import jp.co.zennoro.cafesnap.util.LoginStore;
import jp.co.zennoro.cafesnap.util.LoginStore.LoginUser;
import jp.co.zennoro.cafesnap.util.Logger;
import jp.co.zennoro.cafesnap.view.dialog.ErrorDialogFragment;

import org.json.JSONObject;

public final class LoginActivity extends BasePermissionActivity implements View.OnClickListener {

    /**
     * Facebook認証で必要
     */
    private CallbackManager callbackManager;
    /**
     * Twitter認証で必要
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * ローディングダイアログ
     */
    private ProgressDialog progressDialog;

    /**
     * Facebook認証リクエスト送信
     */
    FacebookCallback facebookCallback = new FacebookCallback<LoginResult>() {

        // Reached through the callbackManager registered in onCreate once the Facebook SDK signs
        // in; the access token string is then exchanged with the server.
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Facebook認証が成功した場合
            String token = loginResult.getAccessToken().getToken();

            Request<JSONObject> request = new FacebookAuthRequest(token,
                    new Response.Listener<LoginUser>() {
                        @Override
                        public void onResponse(LoginUser loginUser) {
                            // レスポンスパラメータの保存
                            LoginStore.saveLoginUser(getApplicationContext(), loginUser);
                            // デバイストークン登録処理
                            DeviceTokenManager.sendDeviceToken(LoginActivity.this.getApplicationContext());

                            // The registration screen receives the saved user and reports back
                            // under request code 2.
                            openProfileRegistration(loginUser);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError("ログイン認証に失敗");

                    String message = "ログインできませんでした。";
                    // The user stays on this screen and can choose a provider again.
                    ErrorDialogFragment.newInstance(message, error).showIn(getSupportFragmentManager());
                }
            });
            request.setTag(LoginActivity.class.getName());
            CafeSnapApplication.getRequestQueue().add(request);
        }

        @Override
        public void onCancel() {
            // Facebook認証がキャンセルされて帰ってきた場合、何もしない
        }

        @Override
        public void onError(FacebookException exception) {
            // Facebook認証でエラーが発生した場合
            Logger.logError("ログイン認証に失敗");
            // The exception goes to Crashlytics, and the dialog suggests signing out of the
            // Facebook app before trying again.
            FirebaseCrashlytics.getInstance().recordException(exception);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage("ログイン処理でエラーが発生しました。" + "\n" + "公式facebookアプリにログインしている場合には、一旦ログアウトした後再度ログインしてください。")
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };

    /**
     * LINEログイン結果判定
     *
     * @param data 遷移先のActivityからのデータ
     */
    private void handleLineLoginResult(Intent data) {
        // Parses the Intent that the LINE login screen returned under request code 1.
        final LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
            case SUCCESS:
                // LINE認証が完了した場合
                // ローディング開始
                progressDialog.show();

                // The LINE access token string is what LineAuthRequest sends to the server.
                String token = result.getLineCredential().getAccessToken().getTokenString();

                Request<JSONObject> request = new LineAuthRequest(token,
                        new Response.Listener<LoginUser>() {
                            @Override
                            public void onResponse(LoginUser loginUser) {
                                // レスポンスパラメータの保存
                                LoginStore.saveLoginUser(getApplicationContext(), loginUser);
                                // デバイストークン登録処理
                                DeviceTokenManager.sendDeviceToken(LoginActivity.this.getApplicationContext());
                                // プロフィール登録画面に遷移
                                openProfileRegistration(loginUser);
                                // 進捗ダイアログ停止
                                progressDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError("ログイン認証に失敗");

                        String message = "CafeSnapにログインできませんでした。";
                        ErrorDialogFragment.newInstance(message, error).showIn(getSupportFragmentManager());

                        // 進捗ダイアログ停止
                        progressDialog.dismiss();
                    }
                });
                request.setTag(LoginActivity.class.getName());
                CafeSnapApplication.getRequestQueue().add(request);
                break;

            case CANCEL:
                // LINE認証がキャンセルされて帰ってきた場合
                Logger.logError("LINE Login Canceled by user!!");
                // Cancelling only logs; no dialog is shown and no state changes.
                break;

            default:
                // LINE認証でエラーが発生した場合
                Logger.logError("Login FAILED!");
                // Every other response code logs the error data returned by the SDK.
                Logger.logError(result.getErrorData().toString());
                break;
        }
    }

    /**
     * LINE認証開始
     */
    private void startLineLogin() {
        try {
            // LINE認証を開始する
            Intent loginIntent = LineLoginApi.getLoginIntent(LoginActivity.this, getString(R.string.line_channel_id));
            // Request code 1 routes the result to handleLineLoginResult in onActivityResult.
            startActivityForResult(loginIntent, 1);
        } catch (Exception e) {
            // A failure to build the login intent is only logged, so tapping the button then does
            // nothing visible.
            Logger.logError(e.toString());
        }
    }

    /**
     * プロフィール登録画面へ遷移
     *
     * @param loginUser ログイン情報
     */
    private void openProfileRegistration(LoginUser loginUser) {
        Intent intent = new Intent(LoginActivity.this, ProfileRegistrationActivity.class);
        intent.putExtra("login.user", loginUser);
        // Request code 2 is checked in onActivityResult; only RESULT_OK from that screen ends this
        // one.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook and Twitter report their sign-in outcome through onActivityResult, so both
        // clients get every result before the request codes below are examined.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // twitterAuthClient is null until the Twitter button has been tapped once.
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        // A null data from any returning screen other than profile registration calls
        // LoginStore.logout and closes this screen.
        if (data == null && requestCode != 2) {
            Logger.logError("遷移先のActivityからintent情報が受け取れませんでした");
            LoginStore.logout(getApplicationContext());
            finish();
            return;
        }

        if (requestCode == 1) {
            // LINE認証の結果で処理
            handleLineLoginResult(data);
        } else if (requestCode == 2) {
            // Any other result from registration, such as leaving it with Back, keeps the user on
            // this screen while the login saved earlier stays stored.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A new dialog is built on every tap and replaces the previous one; only the Twitter and
        // LINE flows show it.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("読込中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        switch (id) {
            case R.id.btn_facebook_login:
                // Facebookログインをタップ
                CafeSnapApplication.trackEvent("Facebookログインをタップ", null);
                // Facebook認証開始
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this
                        , Arrays.asList("public_profile"));
                break;
            case R.id.btn_twitter_login:
                // Twitterログインをタップ
                CafeSnapApplication.trackEvent("Twitterログインをタップ", null);
                // ローディング開始
                progressDialog.show();
                // Twitter認証開始
                twitterAuthClient = new TwitterAuthClient();
                // The dialog shown just above is dismissed in failure, or after the server answers
                // in success.
                twitterAuthClient.authorize(LoginActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void failure(TwitterException exception) {
                        Logger.logError("Twitter認証に失敗");

                        // 進捗ダイアログ停止
                        progressDialog.dismiss();
                    }

                    @Override
                    public void success(Result<TwitterSession> result) {
                        // The server receives both the OAuth token and its secret.
                        Request<JSONObject> request = new TwitterAuthRequest(
                                result.data.getAuthToken().token,
                                result.data.getAuthToken().secret,
                                new Response.Listener<LoginUser>() {
                                    @Override
                                    public void onResponse(LoginUser loginUser) {
                                        // レスポンスパラメータの保存
                                        LoginStore.saveLoginUser(getApplicationContext(), loginUser);
                                        // デバイストークン登録処理
                                        DeviceTokenManager.sendDeviceToken(LoginActivity.this.getApplicationContext());
                                        // プロフィール登録画面に遷移
                                        openProfileRegistration(loginUser);
                                        // 進捗ダイアログ停止
                                        progressDialog.dismiss();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.logError("ログイン認証に失敗");

                                String message = "ログインできませんでした。";
                                ErrorDialogFragment.newInstance(message, error).showIn(getSupportFragmentManager());

                                // 進捗ダイアログ停止
                                progressDialog.dismiss();
                            }
                        });

                        request.setTag(LoginActivity.class.getName());
                        CafeSnapApplication.getRequestQueue().add(request);
                    }
                });
                break;
            case R.id.btn_line_login:
                // LINE認証開始
                startLineLogin();
                break;
            case R.id.btn_without_login:
                // The caller receives the same RESULT_OK and empty Intent as after a completed
                // registration, so the two cases look the same to it.
                setResult(RESULT_OK, new Intent());
                finish();
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape replaces the login background drawable with plain white; portrait restores the
        // drawable.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                findViewById(R.id.img_background).setBackgroundColor(Color.WHITE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                findViewById(R.id.img_background).setBackgroundResource(
                        R.drawable.bg_login);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Facebook認証準備
        callbackManager = CallbackManager.Factory.create();
        // Registered before any tap, so a result from the Facebook flow reaches facebookCallback.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        ImageButton facebookLogin = (ImageButton) findViewById(R.id.btn_facebook_login);
        ImageButton twitterLogin = (ImageButton) findViewById(R.id.btn_twitter_login);
        ImageButton lineLogin = (ImageButton) findViewById(R.id.btn_line_login);
        Button loginWithoutLogin = (Button) findViewById(R.id.btn_without_login);

        facebookLogin.setOnClickListener(this);
        twitterLogin.setOnClickListener(this);
        lineLogin.setOnClickListener(this);
        loginWithoutLogin.setOnClickListener(this);

        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;
        // onCreate applies the landscape case for the starting orientation, since
        // onConfigurationChanged only reports later changes; in portrait the layout's background
        // is kept.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            findViewById(R.id.img_background).setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged requests stops listeners from saving a user or opening screens
        // after this activity is gone, and dismissing a showing dialog keeps its window from
        // outliving the activity.
        CafeSnapApplication.getRequestQueue().cancelAll(LoginActivity.class.getName());
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.trackScreen(R.string.screen_login, LoginActivity.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
