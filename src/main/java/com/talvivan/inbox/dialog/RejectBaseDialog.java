/*
 * Dialog for rejecting with a reason picked from a spinner and a free-text description. Reasons
 * arrive through setRejectReasons or, in the subclass, from the arguments; their labels fill the
 * spinner. The spinner position maps back into rejectReasons when the positive button sends the
 * pair to the RejectListener. A progress layout shows until showContent swaps it for the form.
 */
package com.talvivan.inbox.dialog;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class RejectBaseDialog extends BaseDialog {

    ProgressBar progressBar;
    LinearLayout progressLayout;
    LinearLayout contentLayout;
    AppCompatSpinner reasonSpinner;
    EditText descriptionInput;
    Button posButton;
    Button negButton;
    /**
     * Source of truth for the confirm step; reasonLabels only mirrors it for display.
     */
    ArrayList<ActionReason> rejectReasons;
    List<String> reasonLabels;

    RejectListener listener;

    public void setRejectReasons(ArrayList<ActionReason> reasons) {
        rejectReasons = reasons;
        // Labels keep the order of the reasons, so spinner position i maps back to
        // rejectReasons.get(i) in onPositiveClicked.
        reasonLabels = new ArrayList<>(reasons.size());
        for (ActionReason reason : reasons) {
            reasonLabels.add(reason.getReason());
        }

        // Uses reasonSpinner directly, so this must run after the views are bound.
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_reject_reason, reasonLabels);
        adapter.setDropDownViewResource(R.layout.spinner_reject_reason);

        reasonSpinner.setAdapter(adapter);
    }

    public void showContent() {
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    void applyDialogTheme() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RejectDialogTheme);
    }

    void applyThemeColors() {
        Dialog d = getDialog();
        Window w = d.getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);

        int themeColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        // Tints the indeterminate progress drawable in the theme's primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        posButton.setTextColor(themeColor);

        // Rebuilds the spinner adapter when the reasons were already set, by the builder or by
        // setRejectReasons
        if (rejectReasons != null) {
            reasonLabels = new ArrayList<>(rejectReasons.size());
            for (ActionReason reason : rejectReasons) {
                reasonLabels.add(reason.getReason());
            }

            ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_reject_reason, reasonLabels);
            adapter.setDropDownViewResource(R.layout.spinner_reject_reason);

            reasonSpinner.setAdapter(adapter);
        }
    }

    void onNegativeClicked() {
        dismiss();
    }

    void onPositiveClicked() {
        if (listener != null) {
            // The selected index is used as is; for example, choosing the third label picks the
            // third reason.
            int selectedReasonPosition = reasonSpinner.getSelectedItemPosition();
            ActionReason actionReason = rejectReasons.get(selectedReasonPosition);
            String description = descriptionInput.getText().toString();

            // This method does not dismiss the dialog.
            listener.onRejectConfirmed(actionReason, description);
        }

    }

    public void setListener(RejectListener listener) {
        this.listener = listener;
    }

    public interface RejectListener {
        void onRejectConfirmed(ActionReason reason, String description);
    }
}
