package common.core.base;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

/**
 * Cancel button of the delete-photo dialog: closes the dialog and keeps the photo.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(PlagueMeasureBase base) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
