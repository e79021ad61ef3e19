package app.map.core;

import android.content.DialogInterface;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * "Cancel" answer of the create-point permission dialog: no point is created.
 */
public class CancelLocationRequestListener implements DialogInterface.OnClickListener {

    public CancelLocationRequestListener(RouteMapBase map) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
