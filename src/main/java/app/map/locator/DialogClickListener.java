package app.map.locator;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.map.facade.LocatorController;
import common.core.base.LocationListener;

/**
 * Answer to a location error dialog. "Yes" opens the location settings when the GPS is off, and
 * asks the locator for a new fix otherwise; "no" just closes the dialog.
 */
public class DialogClickListener implements DialogInterface.OnClickListener {

    public LocatorController controller;
    public int dialogId;

    public DialogClickListener(LocatorController controller, int dialogId) {
        this.controller = controller;
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        if (dialogId == LocationListener.LocationError.GPS_DISABLED.ordinal()) {
            controller.context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            controller.requestUpdates(true);
        }
    }
}
