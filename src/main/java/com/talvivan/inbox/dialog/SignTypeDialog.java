/*
 * A dialog fragment that lets the user pick a signature method; the choice logic lives in
 * SignTypeDialogBase, and this class wires views to it through the AndroidAnnotations view-binding
 * API. The builder stores the list of methods to offer and the list of accepted methods in the
 * argument bundle, and readArguments copies them back into fields during onCreate. onCreateView
 * inflates the layout. onViewCreated then fires the notifier, and onViewChanged looks up the title
 * and seven buttons, attaches click handlers that call the base request methods, and finally calls
 * bindButtons. onDestroyView drops every view reference, so lookups after that point return null.
 */
package com.talvivan.inbox.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;

public final class SignTypeDialog extends SignTypeDialogBase implements HasViews, OnViewChangedListener{

  /**
   * Callers obtain instances this way so that both type lists travel in the argument bundle and
   * survive fragment re-creation.
   */
  public static SignTypeDialogBuilder newBuilder(){
    return new SignTypeDialogBuilder();
  }

  /**
   * Each instance has its own notifier; the listener registered during onCreate is attached to it,
   * and onViewCreated triggers it.
   */
  private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier makes binder the current notifier, so the registerOnViewChangedListener call
    // inside initialize lands on this instance's binder; the notifier that was current before is
    // restored once super.onCreate returns.
    OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
    // Runs before super.onCreate so the arguments are read and setStyle is applied before the
    // dialog itself is built.
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousBinder);
  }

  private void initialize(Bundle savedInstanceState){
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
    setupDialog();
  }

  private void readArguments(){
    // Arguments are null when the fragment was created without the builder; both lists then stay
    // null, and a null requestsSupportedTypes makes the base treat every method as supported.
    Bundle mArguments = getArguments();

    if (mArguments!=null){
      // A missing key leaves the field unchanged; the unchecked cast relies on the builder having
      // stored an ArrayList under the same key.
      if (mArguments.containsKey("availableTypes")){
        availableTypes = (ArrayList<SignatureMethod>) mArguments.getSerializable("availableTypes");
      }
      if (mArguments.containsKey("requestsSupportedTypes")){
        requestsSupportedTypes = (ArrayList<SignatureMethod>) mArguments.getSerializable("requestsSupportedTypes");
      }
    }
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView runs and after onDestroyView clears rootView, which is why
    // onViewChanged null-checks each button before wiring it.
    return rootView == null ? null : (T)rootView.findViewById(id);
  }

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent class gets the first chance to supply a view; the layout is inflated only when it
    // returns null, with attachToRoot false because the fragment manager attaches the view itself.
    rootView = super.onCreateView(inflater, container, savedInstanceState);

    if (rootView==null) {
     rootView =  inflater.inflate(R.layout.dialog_sign_type, container, false);
    }

    return rootView;
  }

  @Override
  public void onViewChanged(HasViews viewFinder) {
    this.titleView = (TextView) viewFinder.internalFindViewById(R.id.dialog_title);
    this.certificateButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_certificate_button);
    this.digitalizedButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_digitalized_button);
    this.fortressButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_fortress_button);
    this.closeButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_close_button);
    this.cosignButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_cosign_button);
    this.smsOtpButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_sms_otp_button);
    this.mailOtpButton = (Button) viewFinder.internalFindViewById(R.id.sign_type_mail_otp_button);

    if (certificateButton!=null) {
      certificateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmPlatform();
        }
      });
    }

    if (digitalizedButton!=null) {
      digitalizedButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestPlatformDigitalized();
        }
      });
    }

    if (fortressButton!=null) {
      fortressButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestFortress();
        }
      });
    }

    if (closeButton!=null) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setupView();
        }
      });
    }

    if (cosignButton!=null) {
      cosignButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestCosign();
        }
      });
    }

    if (smsOtpButton!=null) {
      smsOtpButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestSmsOtp();
        }
      });
    }

    if (mailOtpButton!=null) {
      mailOtpButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestMailOtp();
        }
      });
    }

    // Must come after all the lookups, because bindButtons sets visibility and colours directly on
    // these fields.
    bindButtons();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Called after super and after onCreateView has set rootView, so the lookups in onViewChanged
    // find the inflated children.
    binder.notifyViewChanged(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Prevents the destroyed view hierarchy from being held by the fragment; the view is recreated
    // and re-bound the next time it is shown.
    rootView = null;
    titleView = null;
    certificateButton = null;
    digitalizedButton = null;
    fortressButton = null;
    closeButton = null;
    cosignButton = null;
    smsOtpButton = null;
    mailOtpButton = null;
  }


  /**
   * The builder is typed to the base class, but build always returns this concrete subclass so the
   * view binding takes place.
   */
  public static class SignTypeDialogBuilder extends FragmentBuilder<SignTypeDialogBuilder,SignTypeDialogBase> {
    public SignTypeDialogBuilder withAvailableTypes(ArrayList<SignatureMethod> availableTypes) {
      // The key string must match the one readArguments checks, or the list is silently not
      // restored.
      args.putSerializable("availableTypes", availableTypes);
      return this;
    }

    public SignTypeDialogBase build(){
      SignTypeDialog signTypeDialog = new SignTypeDialog();
      // Attaches the accumulated bundle, so any with… calls must come before build.
      signTypeDialog.setArguments(args);
      return signTypeDialog;
    }

    public SignTypeDialogBuilder withRequestsSupportedTypes(ArrayList<SignatureMethod> requestSupportedTypes) {
      args.putSerializable("requestsSupportedTypes", requestSupportedTypes);
      return this;
    }
  }
}
