package app.common.util;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Declines the update: the dialog closes and the main screen stays as it is.
 */
public class LoginUpdateDeclineListener implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public LoginUpdateDeclineListener(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
