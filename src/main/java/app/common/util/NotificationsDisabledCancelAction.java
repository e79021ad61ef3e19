package app.common.util;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Closes the "notifications disabled" dialog; the synchronization does not start.
 */
public class NotificationsDisabledCancelAction implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private final MainBase activity;

    public NotificationsDisabledCancelAction(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Nothing to undo: the checks re-enabled the buttons before the dialog opened.
    }
}
