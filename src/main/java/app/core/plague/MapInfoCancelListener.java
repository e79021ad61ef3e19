package app.core.plague;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * The map information dialog was cancelled (back): it is dismissed and kept for the next tap.
 */
public class MapInfoCancelListener implements DialogInterface.OnCancelListener {

    public MapInfoCancelListener(RouteMapBase map) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
