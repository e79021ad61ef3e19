package app.common.util;

import android.content.DialogInterface;
import android.content.Intent;

import com.sylerio.plaguemanagement.MainBase;
import com.sylerio.plaguemanagement.RecoverDataBase;

/**
 * Goes on with the recovery of the local data: RecoverDataBase runs under request code 4, whose
 * success leads MainBase to the login.
 */
public class RecoveryContinueAction implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public RecoveryContinueAction(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startActivityForResult(new Intent(activity, RecoverDataBase.class), 4);
    }
}
