/*
 * A certificate-selection dialog that lists certificates in a RecyclerView, tracks the one the
 * user taps, and shows a PIN field for certain signers. setCertificateList only stores the list;
 * updateCertificateList wraps each certificate in a SelectableItem and hands the list to the
 * adapter. The adapter's click handler keeps at most one item selected and updates
 * selectedCertificate. On accept, or when the IME Done action fires in the PIN field, the listener
 * receives the selected certificate and the PIN text. setupViews applies theme colours, wires the
 * PIN field, shows the NFC error text when hasError is set, and then fills the list.
 */
package com.talvivan.inbox.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.MixedSelectableAdapter;
import com.talvivan.inbox.adapter.SelectableItem;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import app.signing.model.certificate.CertificateInfo;

import java.util.ArrayList;
import java.util.List;

public class SmartcardCertificatesBaseDialog extends CertificateSelectionDialogBase {

  @Override
  void onNegativeClick() {
    super.onNegativeClick();
  }

  @Override
  void onPositiveClick() {
    // The soft keyboard is hidden before the dialog is dismissed, so it does not stay open over
    // the underlying screen.
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);

    // The PIN is passed only while the PIN row is visible, which depends on the last item clicked;
    // otherwise the listener receives null as the PIN.
    if (pinContainer.getVisibility() == View.VISIBLE) {
      listener.onCertificateSelected(selectedCertificate, pinInput.getText().toString());
    } else {
      listener.onCertificateSelected(selectedCertificate, null);
    }

    dismiss();
  }

  @Override
  public void setCertificateList(List<CertificateInfo> certificates) {
    // Only stores the list; nothing is shown until updateCertificateList runs with the views
    // bound.
    this.certificates = certificates;
  }

  @Override
  void setDialogTheme() {
    setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
  }

  @Override
  void setupCertificateList() {
    // The adapter and its click handler are created once; later calls only replace the items,
    // keeping the same handler.
    if (certificateAdapter == null) {
      certificateAdapter = new MixedSelectableAdapter(certificateItems, new MixedSelectableAdapter.SelectableItemClickListener() {
        @Override
        public void onItemClicked(SelectableItem item) {
          // The PIN row is shown when the item's signer is non-null and either reports itself
          // supported or has type "smartcard"; in every other case it is hidden. The text is
          // cleared in both branches so an earlier PIN is never resent.
          if (item.getItem().getSigner() != null && (item.getItem().getSigner().isSupported() || item.getItem().getSigner().getType().equals("smartcard"))) {
            pinContainer.setVisibility(LinearLayout.VISIBLE);
            pinInput.setText("");
            pinInput.requestFocus();
            pinInput.requestLayout();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
          } else {
            pinContainer.setVisibility(LinearLayout.GONE);
            pinInput.setText("");
          }

          // Accept becomes enabled and themed after any click, including a click on a pinned item.
          acceptButton.setEnabled(true);
          acceptButton.setTextColor(ThemeHelper.getInstance(getContext()).getPrimaryColor());

          // Every item is deselected first, so that at most one item is selected after the click.
          int position = certificateItems.indexOf(item);
          for (SelectableItem certItem : certificateItems) {
            certItem.setSelected(false);
          }

          // A pinned item does not become selectedCertificate; the listener handles it through
          // onKeychainSelected.
          if (item.isPinned()) {
            listener.onKeychainSelected();
          } else {
            certificateItems.get(position).setSelected(true);
            certificateAdapter.notifyDataSetChanged();
            selectedCertificate = item.getItem();
          }
        }
      });
    } else {
      certificateAdapter.setItems(certificateItems);
    }

    // The layout manager, animator and adapter are set again on every call, so each refresh
    // reattaches the adapter to the list.
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
    certificateList2.setLayoutManager(mLayoutManager);
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    certificateList2.setItemAnimator(itemAnimator);
    certificateList2.setAdapter(certificateAdapter);

    certificateAdapter.notifyDataSetChanged();
  }

  TextView subtitleView;
  TextView hintView;
  TextView errorView;
  TextView compatibleButton;

  LinearLayout certificateContainer;
  LinearLayout footerContainer;
  LinearLayout pinContainer;
  EditText pinInput;
  Button acceptButton;
  Button cancelButton;

  RecyclerView certificateList2;

  /**
   * When set before setupViews runs, the hint is hidden and the NFC error text is placed in
   * errorView.
   */
  boolean hasError;

  /**
   * Opens the compatibility URL stored in a string resource with the system's ACTION_VIEW handler.
   */
  void openSmartcardHelp() {
    Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getContext().getString(R.string.inbox_smartcard_compatible_url)));
    getContext().startActivity(i);
  }


  public void updateCertificateList() {
    // A non-empty list is required to populate the dialog: an empty list only shows the error
    // view, and a null list changes nothing.
    if (this.certificates != null && this.certificates.isEmpty()) {
      errorView.setVisibility(TextView.VISIBLE);
    } else if (this.certificates != null && certificateContainer!=null && footerContainer!=null && certificateList2!=null) {
      errorView.setVisibility(TextView.GONE);
      certificateContainer.setVisibility(LinearLayout.VISIBLE);
      footerContainer.setVisibility(LinearLayout.VISIBLE);

      certificateItems = new ArrayList<>();

      for (CertificateInfo certificate : certificates) {
        SelectableItem item = new SelectableItem(certificate);
        certificateItems.add(item);
      }

      // Example: with 3 certificates, the list height becomes WRAP_CONTENT; with 5 or more, the
      // height from the layout is kept.
      if (certificateItems.size() < 5) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) certificateList2.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        certificateList2.setLayoutParams(params);
      }

      setupCertificateList();
    }
  }

  @Override
  protected void onPasswordDone() {
    // Unlike onPositiveClick, this sends the PIN text whether or not the PIN row is visible.
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);

    if(listener!=null){
      listener.onCertificateSelected(selectedCertificate, pinInput.getText().toString());
    }
    dismiss();
  }

  @Override
  void setupViews() {
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    subtitleView.setText(dialogTitle);

    int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
    int textColor = ThemeHelper.getInstance(getContext()).getTextColor();

    subtitleView.setBackgroundColor(primaryColor);
    subtitleView.setTextColor(textColor);

    acceptButton.setTextColor(primaryColor);
    hintView.setTextColor(primaryColor);

    pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onPasswordDone();
        }
        // Returning false lets the editor's default handling of the action run as well.
        return false;
      }
    });

    // Only the error text is set here; whether errorView is visible is decided by
    // updateCertificateList.
    if (hasError) {
      hintView.setVisibility(TextView.GONE);
      String error = getContext().getResources().getString(R.string.inbox_nfc_error);
      errorView.setText(error);
    }

    // Runs last, so the list is filled after the views are themed and wired.
    updateCertificateList();
  }
}
