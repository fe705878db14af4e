/*
 * Dialog that asks for a CAN string and hands it to a CanListener. A subclass binds the view
 * fields, wires the buttons to onSubmitClicked and onCancelClicked, and calls setupViews once the
 * views exist. Submitting swaps the intro for a wait panel and sets the waiting flag, which
 * callers can read or reset.
 */
package com.talvivan.inbox.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvivan.inbox.utils.ThemeHelper;

public class CanBaseDialog extends BaseDialog {

    /**
     * View fields are package-private so the subclass can bind them after inflation; they are null
     * until then.
     */
    EditText canInput;
    TextView titleView;
    Button continueButton;
    Button cancelButton;
    LinearLayout introLayout;
    LinearLayout waitLayout;

    private CanListener listener;
    private boolean waiting = false;

    public void setListener(CanListener listener) {
        this.listener = listener;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    void onCancelClicked() {
        if (listener != null) {
            listener.onCanCancelled();
        }

        dismiss();
    }

    /**
     * Blank input or a missing listener leaves the dialog unchanged so the user can keep typing;
     * otherwise the UI switches to the wait panel before the listener is called.
     */
    void onSubmitClicked() {
        String can = canInput.getText().toString();
        if (listener != null && app.store.StringUtils.isNotBlank(can)) {
            waiting = true;
            continueButton.setVisibility(View.GONE);
            introLayout.setVisibility(View.GONE);
            waitLayout.setVisibility(View.VISIBLE);

            listener.onCanSubmitted(can);
        }
    }

    /**
     * Prefilled into canInput by setupViews when not blank; the subclass sets it from the fragment
     * arguments.
     */
    String previousCan;

    void setupViews() {
        Dialog d = getDialog();
        Window w = d.getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);

        if (app.store.StringUtils.isNotBlank(previousCan)) {
            canInput.setText(previousCan);
        }

        // Back presses and outside taps cannot close it, so the user closes it through the cancel
        // button, which also notifies the listener.
        setCancelable(false);

        int themeColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int themeColorAccent = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(themeColor);
        titleView.setTextColor(themeColorAccent);
        continueButton.setTextColor(themeColor);

    }

    public boolean isWaiting() {
        return waiting;
    }

    public interface CanListener {
        void onCanCancelled();
        void onCanSubmitted(String can);
    }
}
