/*
 * Binds the wizard layout to WizardDialogBase. It inflates the wizard layout, looks up the title,
 * the QR and manual buttons and a close button, and routes each click to the base class handlers.
 * onCreate makes a per-fragment notifier current while initialize registers this fragment and sets
 * the dialog style. onViewCreated then fires that notifier, which calls onViewChanged and finally
 * applyTheme.
 */
package com.talvivan.inbox.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvivan.inbox.signe.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WizardDialog extends WizardDialogBase implements HasViews, OnViewChangedListener
{

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, lookups return null.
     */
    private View rootView;
    /**
     * Made current during onCreate and fired from onViewCreated.
     */
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public static WizardDialogBuilder builder()
    {
        return new WizardDialogBuilder();
    }

    /**
     * Runs before super.onCreate, so the style is set before the dialog is created.
     */
    private void initialize(android.os.Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        setDialogTheme();
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null outside the view's lifetime, so onViewChanged checks each button before
        // attaching its listener.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews view)
    {
        this.titleView = (TextView) view.internalFindViewById(R.id.dialog_title);
        this.qrButton = (Button) view.internalFindViewById(R.id.wizard_dialog_qr);
        this.manualButton = (Button) view.internalFindViewById(R.id.wizard_dialog_manual);
        // The close button is needed only for its listener, so it is kept as a local instead of a
        // field.
        android.view.View wizard_dialog_close_button = view.internalFindViewById(R.id.wizard_dialog_close_button);
        if (wizard_dialog_close_button != null)
        {
            wizard_dialog_close_button.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onCloseClick();
                }
            });
        }
        if (qrButton != null)
        {
            qrButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onQrClick();
                }
            });
        }
        if (manualButton != null)
        {
            manualButton.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    onManualClick();
                }
            });
        }
        // applyTheme dereferences the dialog, titleView, qrButton and manualButton, so all three
        // ids must be in the layout and the fragment must be shown as a dialog.
        applyTheme();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        // Listeners registered during initialization go to this fragment's notifier
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
    {
        // Inflates the wizard layout, unattached, when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView =
                    inflater.inflate(R.layout.dialog_wizard, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Drops the view references so the destroyed hierarchy is not held until the next
        // onCreateView.
        super.onDestroyView();
        rootView = null;
        titleView = null;
        qrButton = null;
        manualButton = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires after rootView is set, so the lookups and the theming in onViewChanged can run.
        viewBinder.notifyViewChanged(this);
    }

    /**
     * Adds no argument keys of its own; build only attaches the base builder's bundle.
     */
    public static class WizardDialogBuilder extends FragmentBuilder<WizardDialogBuilder,WizardDialogBase>
    {
        @Override
        public WizardDialogBase build()
        {
            WizardDialog fragment = new WizardDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
