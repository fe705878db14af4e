/*
 * Offers a choice between QR and manual setup in a dialog. The subclass binds the views and calls
 * applyTheme, and button clicks are passed on to a WizardListener if one is set, while the close
 * button only dismisses. Neither choice dismisses the dialog by itself; that is left to the
 * listener or to the close button.
 */
package com.talvivan.inbox.dialog;

import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

public class WizardDialogBase extends BaseDialog
{

    TextView titleView;
    Button qrButton;
    Button manualButton;
    /**
     * Optional; with none set, QR and manual clicks do nothing.
     */
    private WizardListener listener;

    public void setListener(WizardListener listener)
    {
        this.listener = listener;
    }


    void setDialogTheme()
    {
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    void applyTheme()
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Colours are read from ThemeHelper on each call, so reapplying picks up a changed theme.
        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();
        titleView.setBackgroundColor(primaryColor);
        titleView.setTextColor(textColor);
        qrButton.setTextColor(primaryColor);
        manualButton.setTextColor(primaryColor);
    }

    void onCloseClick()
    {
        dismiss();
    }

    public void onManualClick()
    {
        if (listener != null)
        {
            listener.onManualSelected();
        }
    }

    public void onQrClick()
    {
        if (listener != null)
        {
            listener.onQrSelected();
        }
    }


    public interface WizardListener
    {
        public void onQrSelected();

        public void onManualSelected();
    }


}
