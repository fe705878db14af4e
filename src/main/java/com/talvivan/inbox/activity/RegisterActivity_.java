/*
 * Extends RegisterActivity with intent extras, view binding and thread dispatch for the
 * registration screen. onCreate copies the extras into base fields. The setContentView call that
 * follows inflates the layout and fires onViewChanged, which looks up the form fields, attaches
 * click handlers and calls initForm. Overrides that touch the UI post their base call to the main
 * thread with UiThreadExecutor. loadRemoteData, submitRegistration, registerFirebaseToken and
 * registerPushes run on BackgroundExecutor, and any failure goes to the default uncaught exception
 * handler. RegisterActivityBuilder writes extras under the same keys that readIntentExtras reads.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.Settings;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.SnackbarHelper;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RegisterActivity_ extends RegisterActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

  /**
   * Owned by this instance; each setContentView overload fires it, so onViewChanged runs after
   * every layout change.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  private void injectExtras(Bundle savedInstanceState) {
    // Registers this activity with whichever notifier is current, which during onCreate is the
    // injector installed there.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    Intent intent_ = getIntent();
    Bundle extras_ = intent_.getExtras();
    // A field changes only when its key is present, so an absent key keeps the base value. A key
    // stored with a null value sets the field to null.
    if (extras_!= null) {
      if (extras_.containsKey("certificateRegistration")) {
        // Key and field names differ here (certificateRegistration fills prefilled,
        // certificateUserId fills documentId), so a rename must change the builder setter and this
        // mapping together.
        prefilled = extras_.getBoolean("certificateRegistration");
      }
      if (extras_.containsKey("certificateUserId")) {
        documentId = extras_.getString("certificateUserId");
      }
      if (extras_.containsKey("certificateUserName")) {
        firstName = extras_.getString("certificateUserName");
      }
      if (extras_.containsKey("certificateUserFirstLastName")) {
        lastName = extras_.getString("certificateUserFirstLastName");
      }
      if (extras_.containsKey("certificateUserSecondLastName")) {
        secondLastName = extras_.getString("certificateUserSecondLastName");
      }
      if (extras_.containsKey("certificateUserEmail")) {
        email = extras_.getString("certificateUserEmail");
      }
    }
  }

  public static RegisterActivity_.RegisterActivityBuilder builder(Context context) {
    return new RegisterActivity_.RegisterActivityBuilder(context);
  }

  /**
   * The base call does not run here. It runs when the Runnable given to UiThreadExecutor.runTask with a 0L
   * argument is run, so the caller returns before the dialog is shown.
   */
  @Override
  public void showDialog(final String title, final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showDialog(title, message);
      }

    } , 0L);
  }

  @Override
  protected void showCustomMessage(final SnackbarHelper snackbarHelper) {
    // Posted to the main thread like the other UI overrides, so it may be called from a background
    // task.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showCustomMessage(snackbarHelper);
      }

    } , 0L);
  }

  @Override
  public void showWarningToast(final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showWarningToast(message);
      }

    } , 0L);
  }

  @Override
  public void onRegisterError(final NetworkException e) {
    // Posting lets a BackgroundExecutor task report a NetworkException while the base handler
    // still runs on the main thread.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.onRegisterError(e);
      }

    } , 0L);
  }

  /**
   * The base call is wrapped in an org.androidannotations.api.BackgroundExecutor.Task task and handed to BackgroundExecutor.execute rather than run
   * inline. Callers must not rely on remote data being loaded when this returns.
   */
  @Override
  public void loadRemoteData() {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          RegisterActivity_.super.loadRemoteData();
        } catch (Throwable exception) {
          // Any Throwable from the background task is forwarded to the process-wide default
          // handler with the current thread, so it is not swallowed by the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void submitRegistration() {
    // Returns before the submission runs. Results have to reach the screen through the posted
    // overrides such as onRegisterResult and onRegisterError.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          RegisterActivity_.super.submitRegistration();
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void onRegisterResult(final UserInfo userInfo, final Settings settings) {
    // Posted so the base result handler runs on the main thread even when the call comes from a
    // background task.
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.onRegisterResult(userInfo, settings);
      }

    } , 0L);
  }

  @Override
  public void fillDefaults() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.fillDefaults();
      }

    } , 0L);
  }

  @Override
  public void dismissDialog() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.dismissDialog();
      }

    } , 0L);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked, so T is whatever the caller assigns to; a wrong view type fails with
    // ClassCastException at that call site.
    return ((T) findViewById(id));
  }

  @Override
  public void dismissDialogIfVisible() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.dismissDialogIfVisible();
      }

    } , 0L);
  }

  @Override
  public void logout() {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.logout();
      }

    } , 0L);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    // Each field is null when the current layout has no view with that id; the listener blocks
    // below check for null before attaching.
    firstNameField = (EditText) finder.internalFindViewById(R.id.register_name_edit_text);
    lastNameField = (EditText) finder.internalFindViewById(R.id.register_first_surname_edit_text);
    secondLastNameField = (EditText) finder.internalFindViewById(R.id.register_second_surname_edit_text);
    emailField = (EditText) finder.internalFindViewById(R.id.register_email_edit_text);
    phoneField = (EditText) finder.internalFindViewById(R.id.register_phone_edit_text);
    timeZoneField = (EditText) finder.internalFindViewById(R.id.register_timezone_edit_text);
    languageField = (EditText) finder.internalFindViewById(R.id.register_language_edit_text);
    documentIdField = (EditText) finder.internalFindViewById(R.id.register_user_id_edit_text);
    passwordField = (EditText) finder.internalFindViewById(R.id.register_password_edit_text);
    passwordConfirmField = (EditText) finder.internalFindViewById(R.id.register_confirm_password_edit_text);
    // The register button is kept only as a local, because nothing beyond its click listener is
    // needed.
    View view_ = finder.internalFindViewById(R.id.register_register_button);
    {
      // The time zone and language fields open pickers on click instead of taking typed input
      // here.
      EditText mEditText = timeZoneField;
      if (mEditText!= null) {
        mEditText.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RegisterActivity_.this.showTimeZonePicker();
          }

        }
        );
      }
    }
    {
      EditText mEditText = languageField;
      if (mEditText!= null) {
        mEditText.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            RegisterActivity_.this.showLanguagePicker();
          }

        }
        );
      }
    }
    if (view_!= null) {
      view_.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          RegisterActivity_.this.register();
        }

      }
      );
    }
    // initForm runs last, after every field and listener is in place.
    initForm();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The injector is the current notifier only while extras are read and super.onCreate runs;
    // afterwards the previous notifier is restored.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
    // Extras are read before super.onCreate, so the base class already sees them while it is being
    // created.
    injectExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Each setContentView overload calls injector.notifyViewChanged after the layout is in place, so view binding
    // always follows whichever overload is used.
    setContentView(R.layout.activity_register);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent newIntent) {
    // A new intent re-reads the extras, overwriting the fields whose keys it carries and keeping
    // the rest.
    super.setIntent(newIntent);
    readIntentExtras();
  }

  @Override
  public void registerFirebaseToken(final String userId) {
    // Runs on BackgroundExecutor and returns at once; failures go to the default uncaught
    // exception handler.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          RegisterActivity_.super.registerFirebaseToken(userId);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  protected void registerPushes(final String userId, final String token) {
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          RegisterActivity_.super.registerPushes(userId, token);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }

    }
    );
  }

  @Override
  public void showErrorToast(final String message) {
    org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RegisterActivity_.super.showErrorToast(message);
      }

    } , 0L);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  /**
   * Fluent builder whose setters put extras under the keys that readIntentExtras reads, and which
   * then starts RegisterActivity_.
   */
  public static class RegisterActivityBuilder
      extends org.androidannotations.api.builder.ActivityIntentBuilder<RegisterActivity_.RegisterActivityBuilder>
  {

    private Fragment fragment;

    public RegisterActivityBuilder(Context context) {
      super(context, RegisterActivity_.class);
    }

    @Override
    public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
      // A set fragment receives the result first. Otherwise an Activity context starts for result
      // with lastOptions. Any other context can only start the activity plainly, and requestCode
      // is dropped.
      if (fragment!= null) {
        fragment.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      // Returned for follow-up calls tied to the same context.
      return new org.androidannotations.api.builder.PostActivityStarter(context);
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateRegistration(boolean certificateRegistration) {
      super.extra("certificateRegistration", certificateRegistration);
      return this;
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateUserEmail(String certificateUserEmail) {
      super.extra("certificateUserEmail", certificateUserEmail);
      return this;
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateUserFirstLastName(String certificateUserFirstLastName) {
      super.extra("certificateUserFirstLastName", certificateUserFirstLastName);
      return this;
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateUserId(String certificateUserId) {
      super.extra("certificateUserId", certificateUserId);
      return this;
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateUserName(String certificateUserName) {
      super.extra("certificateUserName", certificateUserName);
      return this;
    }

    public RegisterActivity_.RegisterActivityBuilder setCertificateUserSecondLastName(String certificateUserSecondLastName) {
      super.extra("certificateUserSecondLastName", certificateUserSecondLastName);
      return this;
    }

  }

}
