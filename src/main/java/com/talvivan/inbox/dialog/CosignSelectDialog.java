/*
 * Lets the user pick one cosign certificate from a list and type an SMS code, then reports both to
 * a CosignSelectListener. The confirm button is enabled only while the code field is not blank and
 * a certificate is selected. updateConfirmButton recomputes that after every text change and every
 * list click. Selection is kept both in selectedUser and in each certificate's selected flag, and
 * the adapter redraws from those flags. The users list must be set before setupViews runs; when it
 * holds a single entry, that entry is selected automatically.
 */
package com.talvivan.inbox.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableAdapter;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;

import app.store.StringUtils;

/**
 * Solicita al usuario la selección de SMS y el usuario.
 */
public class CosignSelectDialog extends BaseDialog {

    /**
     * onConfirm receives the selected certificate and the typed code; onCancel follows the cancel
     * button.
     */
    public interface CosignSelectListener {
        void onConfirm(CosignCertificate certificate, String smsToken);

        void onCancel();
    }

    /**
     * Example: code "1234" with no certificate chosen gives false; clicking a certificate then
     * makes it true.
     */
    private boolean isFormValid() {
        boolean smsFieldValid = StringUtils.isNotBlank(smsText.getText().toString());
        boolean optionSelected = selectedUser != null;
        return smsFieldValid && optionSelected;
    }

    private void updateConfirmButton() {
        // Enabled state and text colour change together: the theme primary colour when valid,
        // light_grey otherwise.
        if (isFormValid()) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(ThemeHelper.getInstance(getContext()).getPrimaryColor());
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        }
    }

    TextView titleView;

    EditText smsText;

    RecyclerView usersList;

    Button confirmButton;


    /**
     * Filled from the fragment arguments and read by setupViews to build the list and to decide on
     * the single-entry selection.
     */
    ArrayList<CosignCertificate> users;
    protected CosignCertificate selectedUser;
    /**
     * Assigned only in onConfirm. setupViews copies it back into the code field when it is not
     * null.
     */
    protected String smsCode;
    private CosignSelectListener listener;
    private SelectableAdapter adapter;

    void onConfirm() {
        // Dismisses even when no listener is set. When there is one, it gets the code as read at
        // that moment.
        dismiss();

        if (listener != null) {
            smsCode = smsText.getText().toString();
            listener.onConfirm(selectedUser, smsCode);
        }
    }

    public void setListener(CosignSelectListener listener) {
        this.listener = listener;
    }

    void applyStyle() {
        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    /**
     * Also dismisses whether or not a listener is set.
     */
    void onCancel() {
        dismiss();

        if (listener != null) {
            listener.onCancel();
        }
    }

    void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (smsCode != null) {
            smsText.setText(smsCode);
        }


        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);
        // Runs after every edit, so clearing the code disables confirm again.
        smsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButton();
            }
        });

        // setup list
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        usersList.setLayoutManager(layoutManager);
        usersList.setItemAnimator(new DefaultItemAnimator());

        // With exactly one certificate it is selected up front, so only the code needs typing.
        if (users.size() == 1) {
            selectedUser = users.get(0);
            selectedUser.setSelected(true);
        }

        // The click handler clears the previous certificate's flag before flagging the clicked
        // one. It then redraws the whole list and rechecks the form.
        adapter = new SelectableAdapter(users, new SelectableAdapter.SelectableItemClickListener() {
            @Override
            public void onItemClicked(CosignCertificate user) {
                if (selectedUser != null) {
                    selectedUser.setSelected(false);
                }
                selectedUser = user;
                selectedUser.setSelected(true);
                adapter.notifyDataSetChanged();
                updateConfirmButton();
            }
        });

        usersList.setAdapter(adapter);
        // Draws the list once with any preselected entry already flagged.
        adapter.notifyDataSetChanged();


    }


}
