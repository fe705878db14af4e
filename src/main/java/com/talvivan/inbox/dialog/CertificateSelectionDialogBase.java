/*
 * Holds the certificate selection behaviour shared by the view-binding subclasses. It turns a list
 * of certificate records into selectable items in a RecyclerView, tracks one selected certificate,
 * shows a PIN field when the clicked item's signer needs one, and reports the outcome through
 * CertificateSelectionListener. The list may arrive before or after the views exist:
 * showCertificates stores it, and setupViews replays it once the subclass has bound the views. The
 * showAsFragment flag, read by the subclass before onCreate, decides dialog or embedded mode,
 * which controls the title, the cancel button, cancelability and dismissal after a choice.
 */
package com.talvivan.inbox.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvivan.inbox.activity.login.Themeable;
import com.talvivan.inbox.adapter.MixedSelectableAdapter;
import com.talvivan.inbox.adapter.SelectableItem;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;

public class CertificateSelectionDialogBase extends BaseDialog implements Themeable
{


    protected TextView smartcardButton;
    protected ImageView smartcardButtonIcon;
    protected LinearLayout dnieLayout;
    /**
     * Parallel to certificates and rebuilt by showCertificates; the click handler reads this field
     * on every click, so it always sees the newest list.
     */
    protected java.util.List<SelectableItem> certificateItems;
    protected MixedSelectableAdapter certificateAdapter;
    /**
     * Stays null until a non-pinned item is clicked; pinned items never change it.
     */
    protected app.signing.model.certificate.CertificateInfo selectedCertificate;
    CertificateSelectionListener listener;
    /**
     * The last list passed in, kept so setupViews can render it once the views exist.
     */
    java.util.List<app.signing.model.certificate.CertificateInfo> certificates;
    protected String dialogTitle;
    protected boolean showAsFragment;
    protected TextView emptyListView;
    protected com.google.android.material.textfield.TextInputLayout pinLabel;
    protected TextView titleView;
    protected LinearLayout selectionListLayout;
    protected LinearLayout selectionButtonLayout;
    protected androidx.recyclerview.widget.RecyclerView certificateList;
    protected LinearLayout passwordLayout;
    protected EditText passwordEditText;
    protected Button negativeButton;
    protected Button positiveButton;
    protected TextView keychainButton;
    protected ImageView keychainButtonIcon;

    private boolean isNfcAvailable()
    {
        // Starts as true, so if the adapter lookup throws, NFC counts as present and the error is
        // only logged.
        boolean isNfcAvailable = true;
        try
        {
            isNfcAvailable = NfcAdapter.getDefaultAdapter(getContext()) !=  null;

        }
        catch (Exception e)
        {
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
        }
        return isNfcAvailable;
    }

    void onNegativeClick()
    {
        dismiss();
    }

    void onPositiveClick()
    {
        // Hides the keyboard opened for the PIN field before reporting the choice.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        // The PIN is sent only while its field is visible; otherwise the listener gets null as the
        // password.
        if (passwordLayout.getVisibility() == View.VISIBLE)
        {
            listener.onCertificateSelected(selectedCertificate,
                    passwordEditText.getText().toString());
        }
        else
        {
            listener.onCertificateSelected(selectedCertificate, null);
        }
        // In embedded mode the host decides when the view goes away.
        if (!showAsFragment)
        {
            dismiss();
        }
    }

    public void setListener(CertificateSelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only stores the list; it is rendered when setupViews runs or by a later showCertificates.
     */
    public void setCertificateList(java.util.List<app.signing.model.certificate.CertificateInfo> certificates)
    {
        this.certificates = certificates;
    }

    void onSmartcardClick()
    {
        if (listener != null)
        {
            listener.onSmartcardSelected();
        }
    }

    void setDialogTheme()
    {
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its items, so one click
     * handler lasts across reloads. It then rebinds the list and toggles between the list and the
     * empty text.
     */
    void setupCertificateList()
    {
        if (certificateAdapter == null)
        {
            certificateAdapter = new MixedSelectableAdapter(certificateItems, new MixedSelectableAdapter.SelectableItemClickListener()
            {
                @Override
                public void onItemClicked(SelectableItem item)
                {
                    // Items whose signer is supported (a PIN-protected file) or is a smartcard
                    // need a PIN. The field is cleared on every click, so a PIN never carries over
                    // between items.
                    if (item.getItem().getSigner() != null && (item.getItem().getSigner().isSupported() || item.getItem().getSigner().getType().equals("smartcard")))
                    {
                        passwordLayout.setVisibility(View.VISIBLE);
                        passwordEditText.setText("");
                        passwordEditText.requestFocus();
                        passwordEditText.requestLayout();
                        // Forces the soft keyboard up for the newly focused PIN field.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    else
                    {
                        passwordLayout.setVisibility(View.GONE);
                        passwordEditText.setText("");
                    }
                    // Any click, pinned or not, enables the accept button and gives it the primary
                    // colour.
                    positiveButton.setEnabled(true);


                    positiveButton.setTextColor(ThemeHelper.getInstance(getContext()).getPrimaryColor());
                    // The index comes from the current items list; every item is cleared first, so
                    // at most one stays selected.
                    int indexSelected = certificateItems.indexOf(item);
                    for (SelectableItem i : certificateItems)
                    {
                        i.setSelected(false);
                    }
                    // A pinned item works as the keychain shortcut: it calls the listener and
                    // leaves nothing selected or stored.
                    if (item.isPinned())
                    {
                        listener.onKeychainSelected();
                    }
                    else
                    {
                        // Marking the item and storing its certificate happen together; the
                        // adapter refresh redraws the highlight.
                        certificateItems.get(indexSelected).setSelected(true);
                        certificateAdapter.notifyDataSetChanged();
                        selectedCertificate = item.getItem();
                    }
                }
            });
        }
        else
        {
            certificateAdapter.setItems(certificateItems);
        }

        // A new layout manager is created on every call, and the animator and adapter are set
        // again each time.
        androidx.recyclerview.widget.LinearLayoutManager linearLayoutManager
                = new androidx.recyclerview.widget.LinearLayoutManager(getContext());

        certificateList.setLayoutManager(linearLayoutManager);
        certificateList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        certificateList.setAdapter(certificateAdapter);
        certificateAdapter.notifyDataSetChanged();
        // A null or empty items list shows the empty-list text instead; for example, 0
        // certificates hide the RecyclerView.
        if (certificateItems != null && certificateItems.size() > 0)
        {
            emptyListView.setVisibility(View.GONE);
            certificateList.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyListView.setVisibility(View.VISIBLE);
            certificateList.setVisibility(View.GONE);
        }

    }

    /**
     * If the list or any of the three views is null, as before view binding, it only stores the
     * list; setupViews calls it again later with the stored list.
     */
    public void showCertificates(java.util.List<app.signing.model.certificate.CertificateInfo> certificates)
    {
        this.certificates = certificates;
        if (this.certificates != null && selectionListLayout != null &&
                selectionButtonLayout != null && certificateList != null)
        {
            selectionListLayout.setVisibility(View.VISIBLE);
            selectionButtonLayout.setVisibility(View.VISIBLE);
            certificateItems = new ArrayList<>();

            for (app.signing.model.certificate.CertificateInfo cert : this.certificates)
            {
                certificateItems.add(new SelectableItem(cert));
            }

            // With fewer than five items the list height shrinks to its content, so 3 certificates
            // give a short list; with 5 or more the layout's own height is kept.
            if (certificateItems.size() < 5)
            {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) certificateList.getLayoutParams();
                linearParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                certificateList.setLayoutParams(linearParams);
            }
            setupCertificateList();
        }
    }

    @Override
    public void applyTheme()
    {
        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.unselected_tab);
        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);
        keychainButton.setTextColor(primaryColor);
        smartcardButton.setTextColor(primaryColor);
        smartcardButtonIcon.setColorFilter(primaryColor);
        keychainButtonIcon.setColorFilter(primaryColor);

        // ColorStateList picks the first state set that matches, so enabled maps to the primary
        // colour and anything not enabled to the unselected colour.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[]{
                primaryColor, unselectedColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        pinLabel.setDefaultHintTextColor(colorStateList);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Embedded mode turns off the dialog window so the view goes into the host's container;
        // this works only because showAsFragment is read before this runs.
        setShowsDialog(!showAsFragment);
    }

    /**
     * Triggered by the keyboard Done action. Unlike onPositiveClick it always sends the field
     * text, even when the PIN field is hidden, and it skips the call if no listener is set.
     */
    protected void onPasswordDone()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        if (listener != null)
        {
            listener.onCertificateSelected(selectedCertificate,
                    passwordEditText.getText().toString());
        }
        if (!showAsFragment)
        {
            dismiss();
        }
    }

    /**
     * Runs once the views are bound. It sets visibility by mode, then sets the title, the theme,
     * the Done handler and the DNIe row, then renders any stored list.
     */
    void setupViews()
    {
        if (showAsFragment)
        {
            titleView.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        else if (getDialog() != null)
        {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // In dialog mode, back presses and outside taps do not close it; only the buttons do.
            setCancelable(false);
            titleView.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(dialogTitle);
        applyTheme();

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onPasswordDone();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after onPasswordDone.
                return false;
            }
        });

        // The NFC check runs only when the DNIE_ENABLED flag is true; both must hold for the DNIe
        // row to show.
        boolean isDNIeAvailable = getContext().getResources().getBoolean(R.bool.DNIE_ENABLED)
                && isNfcAvailable();
        dnieLayout.setVisibility(isDNIeAvailable ? View.VISIBLE : View.GONE);

        // Replays the list stored by setCertificateList or an earlier showCertificates now that
        // the views exist.
        showCertificates(certificates);
    }

    /**
     * Dismisses only after a listener received the call; with no listener the click does nothing.
     */
    void onKeychainClick()
    {
        if (listener != null)
        {
            listener.onKeychainSelected();
            if (!showAsFragment)
            {
                dismiss();
            }
        }
    }

    /**
     * Reports the three outcomes. From the accept button, password is null when no PIN field was
     * shown, and it may be an empty string if nothing was typed.
     */
    public interface CertificateSelectionListener
    {
        public void onCertificateSelected(app.signing.model.certificate.CertificateInfo selectedCertificate, String password);

        public void onKeychainSelected();

        public void onSmartcardSelected();
    }


}
