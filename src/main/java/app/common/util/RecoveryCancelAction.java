package app.common.util;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Drops the recovery: the dialog closes and neither recovery nor login starts.
 */
public class RecoveryCancelAction implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public RecoveryCancelAction(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
