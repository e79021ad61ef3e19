/*
 * Reacts only to the three event types given at construction and ignores every other event. For
 * each of the controller's plots and enclosures layers that exists and is visible, it compares the
 * map scale to the app interface's maximum. At or above that maximum the route map hides the
 * layer. Below it, or with no maximum, the controller loads plots for the expanded current extent.
 */
package app.map.core.facade;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;

import app.map.facade.MapLayerController;

/**
 * Reloads the visible plots and enclosures layers for the new view when the map extent or zoom
 * changes; past the maximum plots scale a visible layer is hidden instead.
 */
public class ExtentChangedListener implements ActionListener {

    public MapLayerController controller;
    public String extentChangedEvent;
    public String zoomInEvent;
    public String zoomOutEvent;

    public ExtentChangedListener(MapLayerController controller, String extentChangedEvent, String zoomInEvent, String zoomOutEvent) {
        this.controller = controller;
        this.extentChangedEvent = extentChangedEvent;
        this.zoomInEvent = zoomInEvent;
        this.zoomOutEvent = zoomOutEvent;
    }

    @Override
    public boolean actionPerformed(Event event) {
        String type = event.getType();
        if (type.equals(extentChangedEvent) || type.equals(zoomInEvent) || type.equals(zoomOutEvent)) {
            // Each of the two layers is handled on its own; a null or hidden one is skipped.
            for (Layer layer : new Layer[]{controller.plotsLayer, controller.enclosuresLayer}) {
                if (layer != null && layer.getVisibility()) {
                    Double maxScale = controller.appInterface.getMaxPlotsScale();
                    // The maximum is exclusive. With a maximum of 5000, a map scale of 5000 hides
                    // the layer, while 4999 reloads it.
                    if (maxScale != null && !(controller.getMapFacade().getMap().getMapScale() < maxScale)) {
                        controller.appInterface.getRouteMapReference().hideLayerOutOfScale(layer);
                    } else {
                        controller.loadPlotsInExtent(controller.expandExtent(controller.getMapFacade().getExtent()), layer);
                    }
                }
            }
        }
        return false;
    }
}
