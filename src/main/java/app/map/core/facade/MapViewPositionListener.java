package app.map.core.facade;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;

import app.map.facade.MapLayerController;

/**
 * Keeps the app's map buttons and views above the map view when the view is resized, switched or
 * gets an overlay.
 */
public class MapViewPositionListener implements ActionListener {

    public MapLayerController controller;

    public MapViewPositionListener(MapLayerController controller) {
        this.controller = controller;
    }

    @Override
    public boolean actionPerformed(Event event) {
        if (controller.appInterface != null) {
            for (View view : controller.appInterface.getAppMapViews()) {
                if (view != null) view.bringToFront();
            }
            for (View button : controller.appInterface.getAppMapButtons()) {
                if (button != null) button.bringToFront();
            }
        }
        return false;
    }
}
