/*
 * Shows a title, a message, an optional progress bar and up to two buttons. All of these are
 * configured through fields before the view exists and applied once in setupViews. Title, message
 * and the two flags come from the fragment arguments, while button texts and listeners come from
 * setPositiveButton and setNegativeButton. Anything changed after setupViews runs only shows when
 * views are set up again. Colours come from ThemeHelper unless redStyle switches to
 * reject_primary.
 */
package com.talvivan.inbox.dialog;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

/**
 * Configurable alert or progress dialog. A subclass binds the view fields and then calls
 * setupViews.
 */
public class CustomDialog extends BaseDialog {

    /**
     * Titulo de la alerta.
     */
    String title;
    /**
     * Mensaje del cuerpo de la alerta.
     */
    String message;

    /**
     * indica si el dialogo muestra una barra de progreso.
     */
    boolean showProgress;

    /**
     * indica si la alerta tiene color rojo.
     */
    boolean redStyle;

    TextView titleView;

    TextView messageView;

    ProgressBar progressBar;

    Button negativeButton;

    Button positiveButton;

    /**
     * When this is null, setupViews leaves the positive button with the layout's visibility and
     * text.
     */
    View.OnClickListener positiveListener;
    String positiveText;

    View.OnClickListener negativeListener;
    String negativeText;


    protected void setupViews() {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int primaryColor = ThemeHelper.getInstance(getContext()).getPrimaryColor();
        // The red style replaces the primary colour on the title and the positive button.
        int styleColor = redStyle ? ContextCompat.getColor(getContext(), R.color.reject_primary) : primaryColor;

        // Progress mode hides the positive button, but a positive listener set below makes it
        // visible again.
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            positiveButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // A null title or message leaves the layout's own text.
        if (title != null) {
            titleView.setText(title);
        }
        if (message != null) {
            messageView.setText(message);
        }
        // Red style also gives the positive button a white background with red text. When a
        // positive listener exists, the text colour is set again to the same styleColor.
        if (redStyle) {
            titleView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.reject_primary));
            positiveButton.setBackgroundResource(R.drawable.white_button_red_accent);
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.reject_primary));
        }

        // The negative button is shown only when it has a listener; its text may be null if the
        // setter was given null.
        if (negativeListener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(negativeListener);
        }
        if (positiveListener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(positiveListener);
            // Example: with redStyle true the text is reject_primary; with false it is the theme
            // primary colour.
            positiveButton.setTextColor(styleColor);

        }

        // The title colours are applied last, after every branch above; a red-style title keeps
        // its red background.
        int textColor = ThemeHelper.getInstance(getContext()).getTextColor();

        titleView.setBackgroundColor(styleColor);
        titleView.setTextColor(textColor);
    }

    /**
     * Only stored here; setupViews reads it, so call this before the dialog's view is created.
     */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeListener = listener;
        this.negativeText = text;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveListener = listener;
        this.positiveText = text;
    }

    void applyStyle() {
        setStyle(BaseDialog.STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }


    /**
     * If the arguments contain isProgressDialog, onCreate overwrites this value with the
     * argument's value.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
