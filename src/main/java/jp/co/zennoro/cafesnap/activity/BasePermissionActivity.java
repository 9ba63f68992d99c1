/*
 * Abstract base activity that asks for camera, storage and location permissions and routes the
 * answers. The request methods first show an explanation dialog when the system reports that a
 * rationale is due, and otherwise request straight away. onRequestPermissionsResult matches the
 * request code. When access is granted it calls an empty hook that subclasses override. When
 * access is refused it shows a retry dialog if the system can still prompt, or else a dialog
 * leading to this app's page in the system settings. Below Android M it only logs a missing
 * permission, and it also handles the toolbar's up button.
 */
package jp.co.zennoro.cafesnap.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import jp.co.zennoro.cafesnap.util.ImagePicker;
import jp.co.zennoro.cafesnap.util.Logger;

public abstract class BasePermissionActivity extends AppCompatActivity {

	// Opens this app's details page in the system settings
	private DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int which) {
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
			// NEW_TASK is needed because the activity is started from the application context
			// rather than from an activity; the other two flags keep the settings screen out of
			// recents and drop it once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			getApplicationContext().startActivity(intent);
		}
	};

	/**
	 * Used once the system will no longer show the permission prompt, so the only offered way
	 * forward is the settings page; there is no negative button.
	 */
	private void showSettingsDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("端末の設定を開く", settingsClickListener);
		builder.create();
		builder.show();
	}

	/**
	 * The positive button runs the caller's listener, which issues the request again; the negative
	 * button has a null listener, so it only closes the dialog.
	 */
	private void showRetryDialog(String msg, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("再度設定する", clickListener);
		builder.setNegativeButton("許可しない", null);
		builder.create();
		builder.show();
	}

	/**
	 * These codes tell the three flows apart in onRequestPermissionsResult; any other code falls
	 * through to the default branch.
	 */
	protected static final int PERMISSION_REQUEST_CAMERA_AND_STORAGE = 31;
	protected static final int PERMISSION_REQUEST_STORAGE = 32;
	protected static final int PERMISSION_REQUEST_LOCATION = 33;

	/**
	 * The rationale check is true for a permission the user refused before without choosing "don't
	 * ask again", so in that case the explanation comes first and the request is sent only on OK.
	 * Storage is index 0 and camera is index 1 in the request array.
	 */
	protected void requestCameraAndStoragePermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("撮影した写真をすぐ投稿するには、端末のストレージとカメラの使用を許可して下さい");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(BasePermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_AND_STORAGE);
				}
			});
			builder.create();
			builder.show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_AND_STORAGE);
		}
	}

	/**
	 * Same flow as the camera request, for storage alone.
	 */
	protected void requestStoragePermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("写真を投稿するには、端末のストレージへのアクセスを許可して下さい");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(BasePermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
				}
			});
			builder.create();
			builder.show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
		}
	}

	/**
	 * Empty hooks for subclasses to override, called from onRequestPermissionsResult after a grant
	 * on Android M or later.
	 */
	protected void onCameraAndStorageGranted() {
	}

	protected void onLocationGranted() {
	}

	protected void onStorageGranted() {
	}

	/**
	 * Thin delegates to ImagePicker, passing this activity.
	 */
	protected void launchCamera() {
		ImagePicker.startCamera(this);
	}

	protected void sendPhotos(Uri source, Uri destination) {
		ImagePicker.startCrop(this, source, destination);
	}

	protected void pickFromGallery() {
		ImagePicker.startGallery(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int i = item.getItemId();
		// In RootActivity the up button pops the fragment back stack instead of closing the
		// activity; returning true consumes the event either way.
		if (i == android.R.id.home) {
			if (this instanceof RootActivity) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CAMERA_AND_STORAGE:
				// Before M, permissions are granted at install time, so this branch only logs a
				// missing one and never calls a hook or shows a dialog.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
							PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						Logger.logError("カメラ、ストレージのパーミッションがありません");
					}
					return;
				}

				// Both entries must be granted: [GRANTED, DENIED] goes to the else branch, and so
				// does an empty array.
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					onCameraAndStorageGranted();
				} else {
					// If a rationale can still be shown, the system will prompt again and a retry
					// dialog is offered; if not, only the settings page can change the answer.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
						showRetryDialog("カメラ、ストレージの使用を許可すると、撮影した写真を投稿することができるようになります。本当に許可しませんか？", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								requestCameraAndStoragePermission();
							}
						});
					} else {
						showSettingsDialog("撮影した写真を投稿するには、端末の設定より、カメラとストレージを許可してください");
					}
				}
				break;
			case PERMISSION_REQUEST_STORAGE:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						Logger.logError("ストレージのパーミッションがありません");
					}
					return;
				}

				// Exactly one granted entry is required; an empty or denied result takes the else
				// branch.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onStorageGranted();
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showRetryDialog("ストレージへのアクセスを許可すると、写真を投稿することができるようになります。本当に許可しませんか？", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								requestStoragePermission();
							}
						});
					} else {
						showSettingsDialog("写真を投稿するには、端末の設定より、ストレージへのアクセスを許可してください");
					}
				}
				break;
			case PERMISSION_REQUEST_LOCATION:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
							androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						Logger.logError("位置情報のパーミッションがありません");
					}
					return;
				}

				// Entry 0 is fine and entry 1 coarse location; either is enough.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
						|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
					onLocationGranted();
				} else {
					// Reached for an empty array, for [DENIED], or for [DENIED, DENIED]; by
					// contrast, [DENIED, GRANTED] passes the check above.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						showRetryDialog("位置情報の取得を許可すると、現在地周辺のカフェを見ることができます。本当に許可しませんか？", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								// Here the retry issues the request directly with the same two
								// permissions, with no explanation dialog step.
								ActivityCompat.requestPermissions(BasePermissionActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
							}
						});
					} else {
						showSettingsDialog("現在地周辺のカフェを見るには、端末の設定より位置情報の取得を許可してください");
					}
				}
				break;
			default:
				// Unknown codes go to the superclass so that other requests still get their
				// results.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the up arrow is set again each time the screen returns; its
		// taps are handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
