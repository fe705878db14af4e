/*
 * Base activity that gives subclasses shared dialog, toast and snackbar feedback, permission
 * prompts, push-token registration, session logout and configuration loading. Dialogs go through
 * showFragment, which records the shown DialogFragment in currentFragment, while currentDialog
 * tracks the last CustomDialog from showDialog or showDismissibleDialog, so later calls and
 * onPause can dismiss both. Dialogs, toasts and snackbars appear only while the lifecycle is
 * RESUMED; calls made while paused are dropped. Network failures enter handleNetworkError, are
 * turned into text by getErrorMessage and reach the user through handleError, where two server
 * error codes also force a logout. Settings read from AppPreferences drive the credentials, the
 * theme colors and whether push registration runs.
 */
package com.talvivan.inbox;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.talvivan.inbox.activity.DocumentViewerActivity;
import com.talvivan.inbox.activity.LoginActivity_;
import com.talvivan.inbox.activity.MainActivity_;
import com.talvivan.inbox.api.ErrorResponse;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.model.ValueResponse;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.CustomDialogFragment;
import com.talvivan.inbox.firebase.FirebaseTokenService;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.network.exceptions.ServerException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.CustomToast;
import com.talvivan.inbox.utils.FileStorage;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.SnackbarHelper;
import com.google.android.material.snackbar.Snackbar;
import com.talvivan.inbox.utils.ThemeHelper;

import app.signing.model.SignatureRequest;
import app.store.StringUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class TalviVanActivity
		extends AppCompatActivity {

	/**
	 * Last DialogFragment passed to showFragment. It is assigned before show is attempted, so it
	 * can hold a fragment whose show failed.
	 */
	protected DialogFragment currentFragment;

	/**
	 * Only showDialog and showDismissibleDialog record here; dialogs from createDialog or
	 * buildDialog are tracked only through currentFragment.
	 */
	protected CustomDialog currentDialog;

	public void showDialog(String title, String message) {
		// When the activity is not resumed, nothing is shown and any previous dialog stays as it
		// is.
		if (isActivityResumed()) {
			// The old dialog must be dismissed before currentDialog is reassigned, because
			// showFragment's own dismissDialogIfVisible will only see the new dialog, which is not
			// visible yet.
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
			CustomDialogFragment.CustomDialogFragmentBuilder builder = CustomDialogFragment.builder();
			builder.setProgressDialog(true);
			builder.setTitle(title);
			builder.setMessage(message);
			currentDialog = builder.build();

			// Built as a progress dialog but with the indicator switched off, so only the title
			// and message appear.
			currentDialog.setShowProgress(false);
			showFragment(currentDialog);
		}
	}


	public void showDismissibleDialog(String title, String message) {
		if (isActivityResumed()) {
			// Unlike showDialog, the previous dialog is dismissed only when it is visible.
			if (currentDialog != null && currentDialog.isVisible()) {
				currentDialog.dismiss();
			}
			CustomDialogFragment.CustomDialogFragmentBuilder builder = CustomDialogFragment.builder();
			builder.setProgressDialog(true);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setRedStyle(true);
			currentDialog = builder.build();

			currentDialog.setShowProgress(false);
			showFragment(currentDialog);
		}
	}

	protected void showCustomMessage(SnackbarHelper snackbarHelper) {
		// A null helper, or a call made while not resumed, is dropped without showing anything.
		if (snackbarHelper != null && isActivityResumed()) {
			snackbarHelper.show();
		}
	}

	public void dismissDialog() {
		// Any Exception from dismiss is logged as a warning and swallowed, so the caller does not
		// see it.
		try {
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
		} catch (Exception e) {
			Log.w(this.getClass().getCanonicalName(), e.getLocalizedMessage(), e);
		}

	}

	public void dismissFragmentIfVisible() {
		if (currentFragment != null && currentFragment.isVisible()) {
			currentFragment.dismiss();
		}
	}

	public void dismissDialogIfVisible() {
		if (currentDialog != null && currentDialog.isVisible()) {
			// Only IllegalArgumentException is caught here; other failures from dismiss propagate.
			try {
				currentDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getCanonicalName(), e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both the tracked fragment and the tracked dialog are closed on pause. Together with the
		// RESUMED checks, this keeps feedback from staying on screen once the activity leaves the
		// foreground.
		dismissFragmentIfVisible();
		dismissDialogIfVisible();
	}

	public boolean isActivityResumed() {
		// RESUMED is the highest lifecycle state, so this is true only while the activity is
		// resumed.
		return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;
		// True only when an active network exists and reports itself connected; no active network
		// counts as unavailable.
		if (manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected()) {
			isAvailable = true;
		}
		return isAvailable;
	}

	public void logout() {
		// Local files, preferences and the API session are cleared before the login screen starts,
		// and finish() then removes this activity.
		FileStorage.getInstance().clearFiles(getApplicationContext());
		AppPreferences.getInstance().clearPreferences(getApplicationContext());
		InboxApiClient.getInstance().clearSession(getApplicationContext());
		LoginActivity_.intentBuilder(this).start();
		finish();
	}

	protected String getClientId() {
		// Missing settings and an empty platform pass both lead to the fixed fallback constant
		// below.
		Settings settings = AppPreferences.getInstance().getSettings(this);
		String platformPass = "";
		if (settings != null) {
			platformPass = settings.getPlatformPass();
		}

		if (StringUtils.isEmpty(platformPass)) {
			platformPass = "CLIENT_ID_PLACEHOLDER";
		}

		return platformPass;
	}

	protected String getServerHost() {
		Settings settings = AppPreferences.getInstance().getSettings(this);
		// Returns null when no settings are stored, unlike getClientId and getAppName, which fall
		// back to constants.
		String platformUrl = null;
		if (settings != null) {
			platformUrl = settings.getPlatformUrl();
		}
		return platformUrl;
	}

	protected String getAppName() {
		Settings settings = AppPreferences.getInstance().getSettings(this);
		String appName = "";
		if (settings != null) {
			// The app name comes from the platform-user setting, with a fixed fallback when that
			// is empty.
			appName = settings.getPlatformUser();
		}

		if (StringUtils.isEmpty(appName)) {
			appName = "APP_NAME_PLACEHOLDER";
		}

		return appName;
	}

	public CustomDialog createDialog(String contentText, String name) {
		// Same as buildDialog with the progress flag off.
		return buildDialog(contentText, name, false);
	}

	public CustomDialog buildDialog(String contentText, String name, boolean requireProgress) {
		CustomDialogFragment.CustomDialogFragmentBuilder builder = CustomDialogFragment.builder();
		// The first argument becomes the dialog title and the second its message.
		builder.setProgressDialog(requireProgress);
		builder.setTitle(contentText);
		builder.setMessage(name);
		return builder.build();
	}


	/**
	 * Runs after the permission dialog's positive button has dismissed the current fragment.
	 */
	public interface ActionCallback {
		void onConfirm();
	}

	protected void styleToolbar(Toolbar toolbar) {
		// A null toolbar leaves everything unchanged, including the status bar.
		if (toolbar != null) {
			int backgroundColor = ThemeHelper.getInstance(this.getApplicationContext()).getBackgroundColor();
			int textColor = ThemeHelper.getInstance(this.getApplicationContext()).getTextColor();
			toolbar.setBackgroundColor(backgroundColor);
			toolbar.setTitleTextColor(textColor);
			toolbar.setSubtitleTextColor(textColor);
			// The toolbar is registered as the support action bar after it is colored, and the
			// status bar is then colored from the same ThemeHelper.
			setSupportActionBar(toolbar);
			applyStatusBarColor();
		}
	}

	protected void applyStatusBarColor() {
		// setStatusBarColor exists from API 21 and only takes effect with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so older versions skip both steps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeHelper.getInstance(this.getApplicationContext()).getStatusBarColor());
		}
	}

	protected void hideKeyboard() {
		// The focus lookup runs 200 ms later through a Handler bound to the calling thread's
		// Looper, so this must be called from a Looper thread such as the main thread. If nothing
		// has focus by then, nothing happens.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				View view = TalviVanActivity.this.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}, 200);
	}

	public void closeScreen() {
		finish();
	}

	protected void tintNavigationIcon(Toolbar toolbar) {
		if (toolbar != null) {
			int textColor = ThemeHelper.getInstance(this.getApplicationContext()).getTextColor();
			Drawable navigationIcon = toolbar.getNavigationIcon();
			if (navigationIcon != null) {
				navigationIcon.setTint(textColor);
			}
		}
	}

	protected void tintMenuItems(Menu menu) {

		// Icon tint lists need API 26, so on older versions the loop changes nothing. Icons are
		// tinted white whatever the theme text color is.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				item.setIconTintList(ColorStateList.valueOf(Color.WHITE));
			}
		}
	}

	protected boolean checkStoragePermission() {
		// Returns true only when permission is already granted. When it is denied, a request with
		// code 100 is fired and false is returned at once, so the outcome arrives later through
		// onRequestPermissionsResult.
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (permissionState == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
		}
		return false;
	}

	protected void showStoragePermissionDenied() {

		CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title), getString(R.string.inbox_storage_permission_necessary));
		// showFragment makes this dialog the currentFragment, so the positive button closes it.
		dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissCurrentFragment();
			}
		});
		showFragment(dialog);
	}


	protected void showStoragePermissionRationale() {
		// Unlike the denied dialog, this one is built with the progress flag set.
		CustomDialog dialog = buildDialog(getString(R.string.inbox_global_alert_title), getString(R.string.inbox_storage_permission_cant_be_requested), true);
		dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissCurrentFragment();
			}
		});
		showFragment(dialog);
	}

	protected boolean checkLocationPermission() {
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionState == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (permissionState == PackageManager.PERMISSION_DENIED) {
			// Same pattern as checkStoragePermission, with request code 200.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
		}
		return false;
	}

	protected void showLocationPermissionRationale(final ActionCallback callback) {
		CustomDialog dialog = buildDialog(getString(R.string.inbox_global_alert_title), getString(R.string.inbox_location_permission_cabt_be_requested), true);
		dialog.setPositiveButton(getString(R.string.inbox_global_continue), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is closed before the callback runs. Otherwise, a callback that shows
				// another dialog through showFragment would have that new dialog dismissed by this
				// step.
				dismissCurrentFragment();
				callback.onConfirm();
			}
		});
		showFragment(dialog);
	}

	protected void showLocationPermissionDenied(final ActionCallback callback) {

		CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title), getString(R.string.inbox_location_permission_necessary));
		dialog.setPositiveButton(getString(R.string.inbox_global_continue), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissCurrentFragment();
				callback.onConfirm();
			}
		});
		showFragment(dialog);
	}


	protected void dismissCurrentFragment() {
		// Behaves exactly like dismissFragmentIfVisible.
		if (currentFragment != null && currentFragment.isVisible()) {
			currentFragment.dismiss();
		}
	}

	public void showFragment(DialogFragment fragment) {
		// A null fragment is ignored.
		if (fragment != null) {
			try {
				// Any visible tracked dialog is closed first, and the new fragment becomes
				// currentFragment before show is attempted.
				dismissDialogIfVisible();
				currentFragment = fragment;
				FragmentManager fm = getSupportFragmentManager();
				// The tag is the class's toString, e.g. "class
				// com.talvivan.inbox.dialog.CustomDialogFragment".
				String fragmentName = fragment.getClass().toString();
				currentFragment.show(fm, fragmentName);
			} catch (IllegalStateException e) {
				Log.e(this.getClass().getCanonicalName(), e.getLocalizedMessage(), e);
			}
		}
	}

	public void registerFirebaseToken(final String userId) {

		Settings settings = AppPreferences.getInstance().getSettings(getApplicationContext());

		// Registration needs stored settings whose version InboxHelper accepts against "3.3.0",
		// plus a non-null user id; otherwise no token is requested.
		if (settings != null && settings.getVersion() != null && InboxHelper.getInstance().isVersionSupported(settings.getVersion(), "3.3.0") && userId != null) {
			FirebaseTokenService.getInstance().requestToken(new FirebaseTokenService.TokenListener() {
				@Override
				public void onToken(String token) {
					// The token is saved before registerPushes, so unregisterPushes can later find
					// and remove it.
					AppPreferences.getInstance().savePushToken(getApplicationContext(), token);
					registerPushes(userId, token);
				}
			});
		}
	}

	public void unregisterPushes() {
		Settings settings = AppPreferences.getInstance().getSettings(getApplicationContext());
		if (settings != null && settings.getVersion() != null && InboxHelper.getInstance().isVersionSupported(settings.getVersion(), "3.3.0")) {
			// Only a previously saved token is removed; without one, no call is made.
			String pushToken = AppPreferences.getInstance().getPushToken(this);
			if (pushToken != null) {
				try {
					InboxApiClient.getInstance().removePushToken(this, pushToken);
				} catch (NetworkException e) {
					Log.e(this.getClass().getCanonicalName(), "Error removing pushes.");
				}
			}
		}
	}

	protected void registerPushes(String userId, String token) {
		try {
			// Synchronous network call on the calling thread; a NetworkException is only logged.
			InboxApiClient.getInstance().sendFirebaseToken(this, userId, token);
		} catch (NetworkException e) {
			Log.e(this.getClass().getCanonicalName(), "Error registering pushes.");
		}
	}

	public void handleNetworkError(NetworkException e, String defaultMessage, FeedbackType type) {

		// The message starts as defaultMessage. Only a ServerException supplies an ErrorResponse;
		// other exceptions can only swap the message according to their cause.
		String originalMessage = defaultMessage;
		ErrorResponse errorResponse = null;

		if (e instanceof ServerException) {
			errorResponse = ((ServerException) e).getErrorResponse();
		} else {
			if (e.getCause() != null) {
				if (e.getCause() instanceof UnknownHostException) {
					// Example: an UnknownHostException with no connected network gives the
					// network-unavailable text, and with a connection it gives the
					// connection-error text. Causes not listed keep defaultMessage.
					if (isNetworkAvailable() == false) {
						originalMessage = getString(R.string.inbox_error_network_unavailable);
					} else {
						originalMessage = getString(R.string.inbox_error_talvivan_connection);
					}
				} else if (e.getCause() instanceof SocketTimeoutException) {
					originalMessage = getString(R.string.inbox_error_timeout);
				} else if (e.getCause() instanceof SSLHandshakeException) {
					originalMessage = getString(R.string.ssl_error_title);
				}
			}
		}
		handleError(errorResponse, originalMessage, type);

	}

	public void showNetworkError(NetworkException e, String defaultMessage) {
		// Always reports through a snackbar.
		handleNetworkError(e, defaultMessage, FeedbackType.SNACKBAR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the portrait_only resource is true, every screen is locked to portrait except the
		// document viewer.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			if (!(this instanceof DocumentViewerActivity)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				//Força l'orientació automàtica si es el visor de documents
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	private String getErrorMessage(ErrorResponse errorResponse, String defaultMessage) {
		// A non-null errorResponse always takes precedence over defaultMessage. The six codes
		// checked map to fixed string resources, with 50 and 51 sharing one. Any other code gives
		// "code: message": code 7 with message "Bad" gives "7: Bad", and a null code gives just
		// the message. The generic default string is used only when both errorResponse and
		// defaultMessage are null.
		String defaultResult = defaultMessage;

		if (errorResponse != null) {
			if (Integer.valueOf(50).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_register_no_register);
			} else if (Integer.valueOf(51).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_register_no_register);
			} else if (Integer.valueOf(40).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_error_general_error_prepare_sign);
			} else if (Integer.valueOf(41).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_error_document_locked_prepare_sign);
			} else if (Integer.valueOf(89).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_auth_token_expired);
			} else if (Integer.valueOf(88).equals(errorResponse.getErrorCode())) {
				defaultResult = getString(R.string.inbox_auth_token_invalid);
			} else {
				String errorMessage = errorResponse.getErrorCode() != null ? errorResponse.getErrorCode() + ": " : "";
				errorMessage += errorResponse.getErrorMessage();
				defaultResult = errorMessage;
			}
		} else if (defaultMessage == null) {
			defaultResult = getString(R.string.inbox_error_default);
		}

		return defaultResult;
	}

	public void handleError(ErrorResponse errorResponse, String defaultMessage, FeedbackType type) {
		String errorMessage = getErrorMessage(errorResponse, defaultMessage);

		// Codes 88 and 89 ignore type: an error toast is requested and the user is logged out even
		// for FeedbackType.NONE. The toast itself still appears only if the activity is resumed.
		if (errorResponse != null && (Integer.valueOf(88).equals(errorResponse.getErrorCode()) || Integer.valueOf(89).equals(errorResponse.getErrorCode()))) {
			showErrorToast(errorMessage);
			logout();
		} else {
			// NONE shows nothing, TOAST shows a toast, and any other value, meaning SNACKBAR,
			// shows a snackbar.
			if (type != FeedbackType.NONE) {
				if (type == FeedbackType.TOAST) {
					showErrorToast(errorMessage);
				} else {
					showErrorSnackbar(errorMessage);
				}
			}
		}
	}

	protected boolean isKeyChainAvailable() {
		boolean isKeychainAvailable = true;
		try {
			// The class is looked up by name; any Exception from that lookup makes the result
			// false.
			Class.forName("android.security.KeyChain");
		} catch (Exception e) {
			isKeychainAvailable = false;
		}
		return isKeychainAvailable;
	}

	//Toast related
	public void showErrorToast(String message) {
		// Every toast builder below has this shape and differs only in background, title color and
		// icon. Each toast is dropped when the activity is not resumed.
		CustomToast toast = new CustomToast(this);
		toast.setToastDuration(Toast.LENGTH_LONG);
		toast.setBackgroundRes(R.drawable.toast_error);
		toast.setTitleColor(R.color.toast_error);
		toast.setTitle(message);
		toast.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.is_error_icon));
		showToastIfResumed(toast);
	}

	public void showWarningToast(String message) {
		CustomToast toast = new CustomToast(this);
		toast.setToastDuration(Toast.LENGTH_LONG);
		toast.setBackgroundRes(R.drawable.toast_warning);
		toast.setTitleColor(R.color.toast_warning);
		toast.setTitle(message);
		toast.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.is_info_icon));
		showToastIfResumed(toast);
	}

	protected void showToastIfResumed(CustomToast toast) {
		if (toast != null && isActivityResumed()) {
			toast.show();
		}
	}

	protected void showSuccessToast(String message) {
		CustomToast toast = new CustomToast(this);
		toast.setToastDuration(Toast.LENGTH_LONG);
		toast.setBackgroundRes(R.drawable.toast_success);
		toast.setTitleColor(R.color.toast_success);
		toast.setTitle(message);
		toast.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.is_success_icon));

		showToastIfResumed(toast);
	}

	protected void showInfoToast(String message) {
		CustomToast toast = new CustomToast(this);
		toast.setToastDuration(Toast.LENGTH_LONG);
		toast.setBackgroundRes(R.drawable.toast_info);
		toast.setTitleColor(R.color.toast_info);
		toast.setTitle(message);
		toast.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.is_info_icon));
		showToastIfResumed(toast);
	}

	protected void showErrorSnackbar(String message) {
		SnackbarHelper snackbar = new SnackbarHelper(this);
		snackbar.setDuration(Snackbar.LENGTH_LONG);
		snackbar.setText(message);
		snackbar.setTextColor(R.color.toast_error);
		snackbar.setBackgroundColor(R.color.toast_error_dark);
		snackbar.setIcon(getApplicationContext(), R.drawable.is_error_icon);
		snackbar.setAction(getString(R.string.inbox_digitalized_dismiss), null);
		snackbar.setActionTextColor(R.color.toast_info);
		// Goes through showCustomMessage, so the snackbar is dropped when the activity is not
		// resumed.
		showCustomMessage(snackbar);
	}

	/**
	 * Returned without being shown; the caller passes it to showCustomMessage to display it.
	 */
	protected SnackbarHelper createInfoMessage(String text, int duration) {
		SnackbarHelper snackbar = new SnackbarHelper(this);
		snackbar.setDuration(duration);
		snackbar.setText(text);
		snackbar.setTextColor(R.color.toast_info);
		snackbar.setBackgroundColor(R.color.toast_info_dark);
		snackbar.setIcon(getApplicationContext(), R.drawable.is_info_icon);
		return snackbar;
	}

	protected SnackbarHelper createActionMessage(String text, String actionLabel, View.OnClickListener onClickListener) {
		SnackbarHelper snackbar = new SnackbarHelper(this);
		// An indefinite duration keeps the message on screen until it is dismissed, for example
		// through its action.
		snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
		snackbar.setText(text);
		snackbar.setTextColor(R.color.toast_info);
		snackbar.setBackgroundColor(R.color.toast_info_dark);
		snackbar.setAction(actionLabel, onClickListener);
		snackbar.setActionTextColor(R.color.toast_info);
		snackbar.setIcon(getApplicationContext(), R.drawable.is_info_icon);
		return snackbar;
	}

	protected String formatDate(long date) {
		// date is in epoch milliseconds and is formatted for the device locale as a numeric date
		// with the year, plus the time.
		return DateUtils.formatDateTime(this, date,
				DateUtils.FORMAT_NUMERIC_DATE | DateUtils
						.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
						DateUtils.FORMAT_SHOW_YEAR);
	}

	protected void tintButton(Button button, int color) {
		// getCompoundDrawables returns four slots (left, top, right, bottom); empty slots are null
		// and are skipped.
		for (Drawable drawable : button.getCompoundDrawables()) {
			if (drawable != null) {
				androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
			}
		}
		button.setTextColor(color);
	}

	protected void openMainActivity(PushMessage pushMessage) {
		// The push message is handed to the main screen, and this activity then finishes.
		MainActivity_.newIntentBuilder(this).withPushNotification(pushMessage).start();
		finish();
	}

	protected void saveSettingsAndOpenMain(UserInfo userInfo, Settings settings) {

		// Only the user built from userInfo is stored here. MainActivity_ is then started and this
		// activity finishes.
		User user = new User(userInfo);

		AppPreferences.getInstance().saveUser(this, user);

		MainActivity_.newIntentBuilder(this).start();
		finish();
	}


	protected Settings loadUserConfig() {
		Settings settings = null;
		// Blocking: at least one InboxApiClient call runs on the calling thread. On success, the
		// server config is used as it is. On NetworkException, the cached settings are used and
		// the digitalized flag is refreshed with a second call, whose failure is only logged.
		try {
			settings = InboxApiClient.getInstance().getConfig(this);
		} catch (NetworkException e) {

			settings = AppPreferences.getInstance().getSettings(this);

			try {
				ValueResponse userSettings = InboxApiClient.getInstance().getDigitalizedEnabled(this);
				// The flag is applied only when cached settings exist and the response holds a
				// value. Boolean.parseBoolean treats anything other than "true", ignoring case, as
				// false.
				if (settings != null && userSettings != null && userSettings.getValue() != null) {
					boolean digitalizedPlatform = Boolean.parseBoolean(userSettings.getValue());
					settings.setPlatformDigitalizedEnabled(digitalizedPlatform);
				}
			} catch (NetworkException e1) {
				Log.e(this.getClass().getCanonicalName(), e1.getLocalizedMessage(), e1);
			}

		}
		// Whatever was obtained, even null, is saved and applied to the theme before it is
		// returned.
		AppPreferences.getInstance().saveSettings(this, settings);

		ThemeHelper.getInstance(getApplicationContext()).applySettings(settings);
		return settings;
	}

	protected SignatureRequest buildCredentials() {
		// Argument order is host, app name, client id; the host may be null when no settings are
		// stored.
		return new SignatureRequest(getServerHost(), getAppName(), getClientId());
	}

	/**
	 * Tells handleError how to show a message. NONE does not stop the forced toast and logout for
	 * codes 88 and 89.
	 */
	public enum FeedbackType {
		NONE,
		TOAST,
		SNACKBAR
	}
}
