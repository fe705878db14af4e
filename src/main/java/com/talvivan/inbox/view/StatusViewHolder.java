package com.talvivan.inbox.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.UserWorkflow;
import com.talvivan.inbox.signe.R;

/**
 * Class designed to bind UserWorkflow to a ViewHolder
 */
public class StatusViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used both to format dates and to resolve status colours.
     */
    private final Context context;

    private TextView dateView;
    private TextView userView;
    private TextView stateView;
    private TextView rejectReasonView;
    private TextView rejectExplanationView;

    public StatusViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.dateView = itemView.findViewById(R.id.view_status_date);
        this.userView = itemView.findViewById(R.id.view_status_user);
        this.stateView = itemView.findViewById(R.id.view_status_state);
        this.rejectReasonView = itemView.findViewById(R.id.view_status_reject_reason);
        this.rejectExplanationView = itemView.findViewById(R.id.view_status_reject_explanation);
    }

    /**
     * Formats a 'timeStamp' into a short string describing date and time
     *
     * @param timeStamp of the event
     * @return a formatted numeric date and time string
     */
    private String formatDate(long timeStamp) {
        // timeStamp is in milliseconds since the epoch. The result is a numeric date with the
        // year, plus the time, ordered as the device locale dictates.
        return DateUtils.formatDateTime(
                context,
                timeStamp,
                DateUtils.FORMAT_NUMERIC_DATE
                        | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR);
    }

    public void bind(UserWorkflow userWorkflow) {
        dateView.setText(formatDate(userWorkflow.getTimeStamp()));
        userView.setText(userWorkflow.getUser());

        // The status must be non-null, because switching on a null String throws
        // NullPointerException. Unknown values fall through to the default case. The reject views
        // show only for a rejected entry, so a recycled row hides those of its previous entry.
        rejectReasonView.setVisibility(View.GONE);
        rejectExplanationView.setVisibility(View.GONE);
        switch (userWorkflow.getStatus()) {
            case "LEIDO":
                stateView.setText(R.string.inbox_workflow_status_read);
                stateView.setTextColor(ContextCompat.getColor(context, R.color.orange));
                break;
            case "FIRMADO":
                stateView.setText(R.string.inbox_workflow_status_signed);
                stateView.setTextColor(ContextCompat.getColor(context, R.color.green));
                break;
            case "DEVUELTO":
                stateView.setText(R.string.inbox_workflow_status_rejected);
                stateView.setTextColor(ContextCompat.getColor(context, R.color.reject_primary));

                // The reject reason must be non-null here. The first piece is the reason, and the
                // remaining pieces are joined back with colons. For example, "Datos: falta: firma"
                // gives the reason "Datos" and the explanation "falta: firma".
                String[] explanation = userWorkflow.getRejectReason().split(":");

                String rejectReason = explanation[0];
                String rejectExplanation = "";

                // With no colon there is one piece and the explanation stays empty. split also
                // drops trailing empty pieces, so "Datos:" gives an empty explanation.
                for (int i = 1; i < explanation.length; i++) {
                    if (i != 1) {
                        rejectExplanation += ":";
                    }
                    if (i == 1) {
                        // Drops the space after the first colon, when there is one.
                        rejectExplanation += explanation[i].startsWith(" ") ? explanation[i].substring(1) : explanation[i];
                    } else {
                        rejectExplanation += explanation[i];
                    }
                }
                rejectReasonView.setVisibility(View.VISIBLE);
                rejectReasonView.setText(rejectReason);
                rejectExplanationView.setVisibility(View.VISIBLE);
                rejectExplanationView.setText(rejectExplanation);
                break;
            case "VISTOBUENO":
                stateView.setText(R.string.inbox_workflow_status_approval);
                stateView.setTextColor(ContextCompat.getColor(context, R.color.green));
                break;
            default:
                // Replaces the date already set above, so unknown statuses show "-" instead of a
                // time.
                dateView.setText("-");
                stateView.setText(R.string.inbox_workflow_status_new);
                stateView.setTextColor(ContextCompat.getColor(context, R.color.grey));
        }

    }
}
