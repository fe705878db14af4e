/*
 * Dialog listing saved application instances from FileStorage so one can be picked. loadHistoric
 * themes the title and accept button, loads the history, preselects the entry whose URL matches
 * the instance saved in AppPreferences, and installs a SingleSelectionAdapter. onAcceptClicked
 * hands the adapter's selected item to the HistoricListener. A subclass must bind historicList,
 * titleView and acceptButton before loadHistoric runs.
 */
package com.talvivan.inbox.dialog;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SingleSelectionAdapter;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.FileStorage;
import com.talvivan.inbox.utils.ThemeHelper;

import java.io.IOException;
import java.util.List;

public class HistoricBaseDialog extends BaseDialog {

    RecyclerView historicList;
    TextView titleView;
    Button acceptButton;

    SingleSelectionAdapter historicAdapter;

    private HistoricListener listener;

    void applyTheme() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    void onAcceptClicked() {
        // When no row is selected, nothing is reported and the dialog stays open.
        ApplicationInstance selectedItem = (ApplicationInstance) historicAdapter.getSelectedItem();
        if (selectedItem != null) {
            listener.onHistoricSelected(selectedItem);
        }
    }

    void onCancelClicked() {
        if (isVisible()) {
            dismiss();
        }
    }

    /**
     * Colors are applied before the load so they are set even if reading the history fails.
     */
    void loadHistoric() {
        int themeColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int themeColorAccent = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(themeColor);
        titleView.setTextColor(themeColorAccent);
        acceptButton.setTextColor(themeColor);

        try {
            List<ApplicationInstance> historic = FileStorage.getInstance().loadHistory(getContext());
            ApplicationInstance previousSelected = AppPreferences.getInstance().getSavedInstance(getContext());
            // -1 means no preselection and stays so when nothing is saved or no entry has the
            // saved URL. Example: if the saved URL equals that of entry 2 of four, this becomes 2,
            // and the loop stops at the first match.
            int selectedPosition = -1;
            if (previousSelected != null) {
                for (int i = 0; i < historic.size(); i++) {
                    ApplicationInstance entry = historic.get(i);
                    if (previousSelected.getUrl().equals(entry.getUrl())) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            historicList.setLayoutManager(linearLayoutManager);
            historicList.setItemAnimator(new DefaultItemAnimator());

            historicAdapter = new SingleSelectionAdapter(historic, selectedPosition);
            historicList.setAdapter(historicAdapter);
            historicAdapter.notifyDataSetChanged();
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
        }
    }


    public void setListener(HistoricListener listener) {
        this.listener = listener;
    }

    public interface HistoricListener {
        void onHistoricSelected(ApplicationInstance selected);
    }
}
