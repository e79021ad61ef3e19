package app.map.locator;

import android.content.DialogInterface;

import app.map.facade.LocatorController;

/**
 * A location error dialog was cancelled: the map stops waiting for a fix.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    public LocatorController controller;

    public DialogCancelListener(LocatorController controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        controller.stop();
    }
}
