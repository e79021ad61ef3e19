package app.common.util;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MainBase;

/**
 * After a wrong user or password, opens the login again.
 */
public class BadCredentialsAcceptListener implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public BadCredentialsAcceptListener(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startLogin();
    }
}
