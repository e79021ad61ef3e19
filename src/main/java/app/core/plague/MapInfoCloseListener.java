/*
 * Click listener for the close button of the map information dialog: it dismisses the dialog the
 * map holds, if there is one.
 */
package app.core.plague;

import android.view.View;

import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * Close button of the map information dialog.
 */
public class MapInfoCloseListener implements View.OnClickListener {

    public RouteMapBase map;

    public MapInfoCloseListener(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void onClick(View v) {
        // When the map holds no dialog, a click does nothing.
        if (map.mapInfoDialog != null) {
            map.mapInfoDialog.dismiss();
        }
    }
}
