/*
 * Dismisses the dialog, then asks for fine location permission. The request code is the LOCATOR
 * tool's ordinal, so the permission result comes back tagged with that tool.
 */
package app.map.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * "Request location" answer of the create-point permission dialog: asks for fine location.
 */
public class RequestLocationClickListener implements DialogInterface.OnClickListener {

    public RouteMapBase map;
    public Context context;

    public RequestLocationClickListener(RouteMapBase map, Context context) {
        this.map = map;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Uses the map screen, which is itself an Activity, whenever the given context is not an
        // Activity.
        Activity activity = context instanceof Activity ? (Activity) context : map;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                RouteMapBase.MapTool.LOCATOR.ordinal());
    }
}
