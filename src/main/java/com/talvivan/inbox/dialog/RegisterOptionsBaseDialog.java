/*
 * Dialog that shows one selectable list, either timezone options or languages, and reports the
 * clicked entry to a RegisterOptionsListener when the positive button is pressed.
 * setRegisterOptions and setContacts each build item wrappers and an adapter whose click handler
 * keeps a single item selected, then make that adapter the shown one. The two setters clear each
 * other's list, so the last one called decides which listener method fires. Title, message and
 * list may be set before the views exist; they are kept in fields and applied by applyTheme once a
 * subclass has bound the views.
 */
package com.talvivan.inbox.dialog;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableAdapterWithSelection;
import com.talvivan.inbox.adapter.SelectableKeyItem;
import com.talvivan.inbox.adapter.SelectableSingleAdapter;
import com.talvivan.inbox.adapter.SelectableVersionItem;
import com.talvivan.inbox.model.Language;
import com.talvivan.inbox.model.Timezone;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class RegisterOptionsBaseDialog extends BaseDialog {

    private RegisterOptionsListener listener;

    private List<Timezone> registerOptions;
    private List<Language> contacts;
    private String userId;
    private String selectedId;
    private List<SelectableVersionItem> optionItems;
    private SelectableAdapterWithSelection optionAdapter;
    private List<SelectableKeyItem> contactItems;
    private SelectableSingleAdapter contactAdapter;
    /**
     * These two are set only by row clicks, so they stay null until the user taps an entry.
     */
    private Timezone selectedOption;
    private Language selectedContact;
    // The texts and list set before the dialog has its views; applyTheme puts them in.
    private String title;
    private String message;
    private RecyclerView.Adapter<?> shownAdapter;

    // UI Elements
    RecyclerView optionList;
    TextView messageText;
    Button posButton;
    Button negButton;
    TextView titleText;

    public RegisterOptionsBaseDialog() {
        // Required empty public constructor
    }

    void applyTheme() {
        Dialog d = getDialog();
        Window w = d.getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);

        int themeColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int themeColorAccent = ThemeHelper.getInstance(getContext()).getTextColor();
        titleText.setBackgroundColor(themeColor);
        titleText.setTextColor(themeColorAccent);
        posButton.setTextColor(themeColor);
        titleText.setText(title);
        messageText.setText(message);
        // Attaches whichever adapter a setter chose earlier; if none has been set yet, the list
        // stays empty until one is.
        showList();
    }


    void onNegativeClicked() {
        dismiss();
    }

    void onPositiveClicked() {
        // Contact mode means contacts is set and registerOptions is null, which setContacts
        // ensures; every other state, including neither list set, goes to onOptionSelected.
        if (contacts != null && registerOptions == null) {
            listener.onContactSelected(selectedContact);
        } else {
            listener.onOptionSelected(selectedOption);
        }
        dismiss();
    }

    public void setContacts(List<Language> contacts) {
        this.contacts = contacts;
        this.registerOptions = null;
        this.contactItems = new ArrayList<>(contacts.size());

        for (Language contact : contacts) {
            SelectableKeyItem item;

            // setUserId must be called first for the preselection to apply; the language string is
            // compared with userId, so a null userId preselects nothing.
            if (contact.getLanguage().equals(userId)) {
                item = new SelectableKeyItem(contact, true);
            } else {
                item = new SelectableKeyItem(contact);
            }
            contactItems.add(item);
        }

        contactAdapter = new SelectableSingleAdapter(contactItems, new SelectableSingleAdapter.SelectableItemClickListener() {
            @Override
            public void onItemClicked(SelectableKeyItem item) {
                // Clearing all flags before setting one keeps at most one item selected. Example:
                // with three contacts and the first selected, clicking the third leaves only index
                // 2 selected and refreshes all rows.
                int position = contactItems.indexOf(item);
                for (SelectableKeyItem optionItem : contactItems) {
                    optionItem.setSelected(false);
                }
                contactItems.get(position).setSelected(true);
                contactAdapter.notifyDataSetChanged();
                selectedContact = item.getItem();
            }
        });

        shownAdapter = contactAdapter;
        showList();
    }

    private void showList() {
        // Either piece may be missing: setters can run before the views are bound, and applyTheme
        // can run before any setter. Whichever runs second does the attaching.
        if (optionList != null && shownAdapter != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            optionList.setLayoutManager(linearLayoutManager);
            optionList.setItemAnimator(new DefaultItemAnimator());
            optionList.setAdapter(shownAdapter);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        // Before the views exist only the field is stored; applyTheme copies it in later.
        if (messageText != null) {
            this.messageText.setText(message);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public void setListener(RegisterOptionsListener listener) {
        this.listener = listener;
    }

    public void setRegisterOptions(List<Timezone> registerOptions) {
        this.contacts = null;
        this.registerOptions = registerOptions;

        this.optionItems = new ArrayList<>(registerOptions.size());
        for (Timezone registerOption : registerOptions) {
            SelectableVersionItem item;
            // Compared with selectedId, so setSelectedId must be called first for the matching
            // option to start selected.
            if (registerOption.getTimezone().equals(selectedId)) {
                item = new SelectableVersionItem(registerOption, true);
            } else {
                item = new SelectableVersionItem(registerOption);
            }
            optionItems.add(item);
        }

        optionAdapter = new SelectableAdapterWithSelection(optionItems, new SelectableAdapterWithSelection.SelectableItemClickListener() {
            @Override
            public void onItemClicked(SelectableVersionItem item) {
                // Find the item, first
                int position = optionItems.indexOf(item);
                for(SelectableVersionItem optionItem: optionItems) {
                    optionItem.setSelected(false);
                }
                // Set the item selected field to true
                optionItems.get(position).setSelected(true);
                optionAdapter.notifyDataSetChanged();
                selectedOption = item.getItem();
            }
        });

        shownAdapter = optionAdapter;
        showList();
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Called from the subclass's onCreate, before the dialog exists, so the style takes effect.
     */
    void applyDialogTheme() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    public interface RegisterOptionsListener {
        void onOptionSelected(Timezone option);
        void onContactSelected(Language option);
    }
}
