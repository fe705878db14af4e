package com.talvivan.inbox.dialog;

import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.google.android.material.snackbar.Snackbar;
import com.talvivan.inbox.utils.SnackbarHelper;

/**
 * Una clase base para todos los cuadros de diálogo.
 */
public class BaseDialog extends DialogFragment {

    /**
     * Escucha cuando se cierra el diálogo.
     */
    protected DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The dialog is closed first, and only then is the external listener told.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Redimensiona la ventana.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The resize runs on every resume, so the width follows getDialogWidth again after a
        // configuration change.
        resizeWindow();
    }



    /**
     * Toma la actividad original
     */
    protected void notifyHostActivity() {
        if (getActivity() instanceof TalviVanActivity) {
            ((TalviVanActivity) getActivity()).dismissDialog();
        }
    }



    /**
     * Devuelve el ancho del diálogo.
     */
    public int getDialogWidth() {
        // Default width; subclasses override this, as the signature dialog does.
        return getResources().getDimensionPixelSize(R.dimen.custom_dialog_width);
    }

    /**
     * Returns the snackbar without showing it, so the caller must call show().
     */
    protected SnackbarHelper showError(String text) {


        // Expects the dialog's content frame to have a first child, which is where the snackbar is
        // attached.
        FrameLayout parent = (FrameLayout) getDialog().getWindow().getDecorView().findViewById(android.R.id.content);

        SnackbarHelper snackbar = new SnackbarHelper(parent.getChildAt(0));
        snackbar.setDuration(Snackbar.LENGTH_LONG);

        snackbar.setText(text);
        snackbar.setTextColor(R.color.white);
        snackbar.setBackgroundColor(R.color.reject_primary);
        return snackbar;
    }



    /**
     * Maneja errores de red.
     * @param error Excepción
     * @param title título
     * @param feedbackType tipo de acción
     */
    protected void handleNetworkError(final NetworkException error, String title, final TalviVanActivity.FeedbackType feedbackType) {
        // Does nothing when the dialog is detached or its host is not a TalviVanActivity.
        if (getActivity() == null || ! (getActivity() instanceof TalviVanActivity)) return;

        TalviVanActivity activity = (TalviVanActivity) getActivity();
        activity.handleNetworkError(error, title, feedbackType);
    }


    protected void resizeWindow() {

        // Skipped when there is no dialog. Any failure while applying the size is logged and
        // closes the dialog.
        if (getDialog() != null) {
            try {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = getDialogWidth();
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            } catch (Exception ex) {
                Log.e(getClass().getCanonicalName(), ex.getLocalizedMessage());
                dismiss();
            }

        }
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Mostrar un mensaje básico.
     *
     * @param title   Título
     * @param message Mensaje
     */
    protected void showMessage(String title, String message) {
        // Ignored when the host is not a TalviVanActivity.
        if (getActivity() instanceof TalviVanActivity) {
            ((TalviVanActivity) getActivity()).showDialog(title, message);
        }
    }



}
