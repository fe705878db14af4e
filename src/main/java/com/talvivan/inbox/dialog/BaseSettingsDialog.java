/*
 * Lets the user enter a server URL and choose an application instance. loadSettings fills the
 * field with the saved URL, or a default resource, plus the saved instance's filter path, and then
 * themes the views. Validate parses the URL. With a filter part it fetches that one instance and
 * hands it straight to the listener. Otherwise it fetches the instance list, sorts it by name and
 * shows it as a single-choice list, and the positive button reports the chosen row. showValidating
 * and resetValidateButton bracket a request by disabling and then re-enabling the validate and
 * negative buttons.
 */
package com.talvivan.inbox.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.activity.ConfigReaderActivity_;
import com.talvivan.inbox.adapter.SelectableListAdapter;
import com.talvivan.inbox.adapter.SelectableStatusItem;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

public class BaseSettingsDialog extends BaseDialog {

    //Elements
    Button installCertificateButton;
    Button instancesButton;
    Button closeButton;

    Button validateButton;
    EditText urlEditText;
    LinearLayout instancesLayout;
    RecyclerView instancesList;
    Button negativeButton;
    Button positiveButton;

    LinearLayout menuLayout;
    LinearLayout instancesRootLayout;
    TextView titleView;

    /**
     * Replaced on every setInstances call. The row click handler reads this field to redraw the
     * rows.
     */
    private SelectableListAdapter instancesAdapter;

    private List<ApplicationInstance> instances = new ArrayList<>();
    /**
     * Built in the same order as instances, holding one SelectableStatusItem wrapping each
     * instance.
     */
    private List<SelectableStatusItem> instanceItems = new ArrayList<>();
    /**
     * Stays null until a row is clicked. onPositiveClicked passes it to the listener unchanged.
     */
    private ApplicationInstance selectedInstance;

    private SettingsDialogListener listener;

    /**
     * When this is true and instance changing is enabled, loadSettings opens directly on the
     * instance view with the negative button hidden, so onNegativeClicked cannot be reached.
     */
    boolean instanceMode;

    void closeDialog() {
        dismiss();
    }

    /**
     * Dismisses and launches only while an activity is attached. The config reader is started for
     * a result from that activity with request code 8954, so the result goes to the activity
     * rather than to this dialog.
     */
    void openConfigReader() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            dismiss();
            ConfigReaderActivity_.intentBuilder(activity).startForResult(8954);
        }
    }

    /**
     * true shows the instance view and false restores the menu, as showMainMenu does. The false
     * branch does not make the negative button visible again.
     */
    void toggleInstancesView(boolean value) {
        if (value) {
            menuLayout.setVisibility(View.GONE);
            instancesRootLayout.setVisibility(View.VISIBLE);
            titleView.setText(getContext().getString(R.string.inbox_settings_dialog_instances_title));
            if (instanceMode) {
                negativeButton.setVisibility(View.GONE);
            }
        } else {
            menuLayout.setVisibility(View.VISIBLE);
            instancesRootLayout.setVisibility(View.GONE);
            titleView.setText(getContext().getString(R.string.inbox_settings_title));
        }
    }

    public void hideInstancesLayout() {
        instancesLayout.setVisibility(View.GONE);
    }

    void loadSettings() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        String lastUrl =
                AppPreferences.getInstance().getServerUrl(getContext());

        // A null or empty saved URL falls back to the DEFAULT_INBOX_URL resource.
        if (TextUtils.isEmpty(lastUrl)) {
            lastUrl = getContext().getResources().getString(R.string.DEFAULT_INBOX_URL);
        }

        ApplicationInstance currentApplicationInstance =
                AppPreferences.getInstance().getSavedInstance(getContext());

        if ((currentApplicationInstance != null) && (currentApplicationInstance.getFilterUrl() != null)) {
            // Example: a saved URL "S" with the filter "f" fills the field with "S/app/f". No
            // filter path is added when there is no saved instance or its filter is null.
            lastUrl += "/app/"+currentApplicationInstance.getFilterUrl();
        }

        urlEditText.setText(lastUrl);

        int defaultColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int defaultTextColor = ThemeHelper.getInstance(getContext()).getTextColor();

        titleView.setBackgroundColor(defaultColor);

        titleView.setTextColor(defaultTextColor);
        installCertificateButton.setTextColor(defaultColor);
        instancesButton.setTextColor(defaultColor);
        validateButton.setTextColor(ThemeHelper.getInstance(getContext()).getTextColor());

        int backgroundColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        ThemeHelper.getInstance(getContext());
        // The validate button background is the blue_button drawable tinted with the primary
        // colour.
        Drawable blueButton = ThemeHelper.getTintedDrawable(getContext(), R.drawable.blue_button, backgroundColor);
        validateButton.setBackground(blueButton);

        // When the CHANGE_INSTANCE_ENABLED resource is false, the instances button is hidden and
        // toggleInstancesView is skipped, so both layouts keep the visibility set in the layout.
        boolean change_instance_enabled = getContext().getResources().getBoolean(R.bool.CHANGE_INSTANCE_ENABLED);

        instancesButton.setVisibility(change_instance_enabled ? View.VISIBLE : View.GONE);


        if (change_instance_enabled) {
            toggleInstancesView(this.instanceMode);
        }
    }

    /**
     * With no listener set this does nothing, not even dismiss.
     */
    void onCancelClicked() {
        if (listener != null) {
            hideKeyboard();
            listener.onCancelled();
            dismiss();
        }
    }

    /**
     * Used when the URL has a filter part. findInstance blocks, and SettingsDialog runs this on a
     * background thread, so the listener and dismiss are called from that thread. The finally
     * block closes the dialog after success, after a NetworkException, and before any other
     * exception propagates.
     */
    protected void loadInstanceConfig(String url, String filter) {
        try {
            ApplicationInstance app = InboxHelper.getInstance()
                    .findInstance(getContext(), url, filter);
            listener.onInstanceSelected(app);
        } catch (NetworkException e) {
            handleNetworkError(e, getString(R.string.inbox_error_selected_instance_configuration), TalviVanActivity.FeedbackType.SNACKBAR);
        } finally {
            dismiss();
        }
    }


    /**
     * On a NetworkException, onValidationError re-enables validation and hides the list before the
     * error is shown. On success, onInstancesLoaded sorts and shows the list. Unlike
     * loadInstanceConfig, this does not dismiss.
     */
    protected void loadInstances(String url) {
        try {
            List<ApplicationInstance> items = InboxHelper.getInstance().loadInstances(getContext(), url);
            onInstancesLoaded(items);
        } catch (NetworkException e) {
            onValidationError();
            handleNetworkError(e, getString(R.string.inbox_error_loading_instancces), TalviVanActivity.FeedbackType.TOAST);
        }
    }

    /**
     * Returns to the menu but keeps the loaded list and the current selection.
     */
    void onNegativeClicked() {
        hideKeyboard();
        showMainMenu();
    }

    /**
     * positiveButton is enabled by the row click handler in setInstances, and selectedInstance is
     * set in the same handler.
     */
    void onPositiveClicked() {
        if (listener != null) {
            hideKeyboard();
            listener.onInstanceSelected(selectedInstance);
            dismiss();
        }
    }

    public void showMainMenu() {
        menuLayout.setVisibility(View.VISIBLE);
        instancesRootLayout.setVisibility(View.GONE);
        titleView.setText(getContext().getString(R.string.inbox_settings_title));
    }

    public void setInstanceMode(boolean instanceMode) {
        this.instanceMode = instanceMode;
    }

    public void setListener(SettingsDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Both result callbacks check isVisible, so a response that arrives after the dialog is hidden
     * or dismissed changes no views.
     */
    public void onValidationError() {
        if (isVisible()) {
            resetValidateButton();
            hideInstancesLayout();
        }
    }

    public void onInstancesLoaded(List<ApplicationInstance> instances) {
        if (isVisible()) {
            resetValidateButton();

            // Sorts the caller's list in place by name, ignoring case. For example, "beta" and
            // "Alpha" end up as "Alpha", then "beta".
            Collections.sort(instances, new Comparator<ApplicationInstance>() {
                @Override
                public int compare(ApplicationInstance o1, ApplicationInstance o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            setInstances(instances);
        }
    }

    /**
     * Disables both buttons while a request runs, so neither a second validation nor a return to
     * the menu can start. resetValidateButton undoes each of these changes.
     */
    public void showValidating() {
        validateButton.setText(getContext().getString(R.string.inbox_global_loading));
        validateButton.setEnabled(false);
        negativeButton.setEnabled(false);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
    }

    public void resetValidateButton() {
        validateButton.setText(getContext().getString(R.string.inbox_settings_validate));
        validateButton.setEnabled(true);
        negativeButton.setEnabled(true);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
    }

    void startCorners() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    /**
     * Replaces the lists rather than appending to them, and builds a new adapter on every call.
     */
    public void setInstances(List<ApplicationInstance> instances) {
        this.instances = instances;
        instanceItems = new ArrayList<>(this.instances.size());
        for (ApplicationInstance i : this.instances) {
            SelectableStatusItem si = new SelectableStatusItem(i);
            instanceItems.add(si);
        }

        // With fewer than four items the list wraps its content. From four items on, its height is
        // fixed to dialog_content_height and it scrolls. For example, three instances wrap and
        // four get the fixed height.
        if (instanceItems.size() < 4) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) instancesList.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            instancesList.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) instancesList.getLayoutParams();
            lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_content_height);
            instancesList.setLayoutParams(lp);
        }
        instancesLayout.setVisibility(View.VISIBLE);

        instancesAdapter = new SelectableListAdapter(instanceItems,
                new SelectableListAdapter.SelectableItemClickListener() {
                    @Override
                    public void onItemClicked(SelectableStatusItem item) {
                        positiveButton.setEnabled(true);
                        positiveButton.setTextColor(ThemeHelper.getInstance(getContext()).getPrimaryColor());

                        // Enforces single selection: every item is cleared, the clicked one is
                        // marked, and the whole adapter is redrawn. indexOf finds the item because
                        // the adapter was built from this same list.
                        int selectedPos = instanceItems.indexOf(item);

                        for (SelectableStatusItem i : instanceItems) {
                            i.setSelected(false);
                        }

                        instanceItems.get(selectedPos).setSelected(true);
                        instancesAdapter.notifyDataSetChanged();

                        selectedInstance = item.getItem();
                        // fillDefaultUsername receives the full item list together with the chosen
                        // instance.
                        InboxHelper.getInstance().fillDefaultUsername(instanceItems, selectedInstance);
                    }
                });

        LinearLayoutManager llmTickets = new LinearLayoutManager(getContext());
        instancesList.setLayoutManager(llmTickets);
        instancesList.setItemAnimator(new DefaultItemAnimator());

        instancesList.setAdapter(instancesAdapter);
    }

    void onValidateClicked() {
        hideKeyboard();

        String definedUrl = urlEditText.getText().toString();

        showValidating();

        // The filter part takes priority. A non-null second loads that one instance, otherwise a
        // non-null first loads the list, and when both are null no request starts.
        Pair<String, String> partialUrl = InboxHelper.getInstance().parseServerUrl(definedUrl);
        if (partialUrl.second != null) {
            loadInstanceConfig(partialUrl.first, partialUrl.second);
        } else if (partialUrl.first != null) {
            loadInstances(partialUrl.first);
        }
    }



    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses urlEditText's window token, so the views must already be bound.
        imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
    }

    public interface SettingsDialogListener {
        void onInstanceSelected(ApplicationInstance instance);

        void onCancelled();
    }

}
