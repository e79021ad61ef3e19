/*
 * Robolectric tests of the map facade on a route layer: building features from stored GeoJSON, tap
 * selection, dragging a point and saving it, and the measure tools. Each test opens map 12, stores
 * a plot with id -12 and a point location in the local database, and centres the view on that
 * point at zoom 17. loadRoute builds a feature for that plot, adds one more from a GeoJSON string
 * with id 3, and loads both into a layer named "route".
 */
package app.map.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.map.core.facade.MapFacade;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.model.entities.Plot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapLayerControllerTest {

    /**
     * The plot's position in lon/lat, also used to compute the tap and drag pixels.
     */
    private static final double LON = -0.7885, LAT = 41.8685;

    private RouteMap screen;
    private MapFacade facade;
    private Plot plot;

    @Before
    public void openMapWithPlot() {
        screen = MapTestSupport.openMap(12L);
        facade = screen.getFacade();
        plot = new Plot();
        // The negative id is expected back as the feature id "-12" and as the swofi_id of the
        // saved row.
        plot.setId(-12L);
        plot.setName("Parcela 12");
        plot.setCropId(21L);
        plot.setMeasured(1);
        // Expected later as the "measurement_counter" attribute of the plot feature.
        plot.measurementCounter = 4;
        // Stored as a GeoJSON Point, in lon, lat order.
        plot.setDbLocation("{\"type\":\"Point\",\"coordinates\":[" + LON + "," + LAT + "]}");
        new Insert().into(Plot.class).values(plot).execute(ApplicationBase.getDataContext().plotSet);
        // Centres the view on the plot, so the taps at LON, LAT land on its feature.
        facade.moveMapToCoordinates(LON, LAT, "EPSG:4326", 17);
    }

    private Vector loadRoute() throws Exception {
        ArrayList<Feature> features = new ArrayList<Feature>();
        features.add(facade.createPlotFeature(new GeoJSON(), plot, null));
        // The feature read from this string is expected with the id "3_0" and the type
        // "secondary".
        facade.addFeaturesFromJson(features, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Pozo\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-0.7860,41.8695]}}]}", 3L, new GeoJSON());
        facade.loadRouteFeatures("route", features);
        return (Vector) screen.getMap().getLayerByName("route");
    }

    @Test
    public void routeFeaturesAreBuiltFromStoredGeoJsonAndSelectedByTap() throws Exception {
        Vector layer = loadRoute();

        assertTrue(layer.getVisibility());
        assertEquals(2, layer.getNumFeatures());
        Feature plotFeature = layer.getFeature(0);
        assertEquals("-12", plotFeature.getId());
        // The style type is "measured" here, because the plot was stored with setMeasured(1).
        assertEquals("measured", facade.getFeatureStyleType(plotFeature, "type", null, "species"));
        assertEquals("secondary", layer.getFeature(1).getAttributeValue("type"));
        assertEquals("3_0", layer.getFeature(1).getId());
        // The location was stored in EPSG:4326 but is expected in EPSG:900913, so it is
        // reprojected when the feature is built.
        assertEquals("EPSG:900913", plotFeature.getGeometry().getProjection());
        assertNotNull(plotFeature.getUnselectedMarker());

        // A second tap on the same point is expected to clear the selection again.
        MapTestSupport.tap(screen, LON, LAT);
        assertTrue(plotFeature.isSelected());
        assertEquals(0, facade.selectedFeatureIndex);
        MapTestSupport.tap(screen, LON, LAT);
        assertFalse(plotFeature.isSelected());
    }

    @Test
    public void movedPointIsSavedToItsPlotInLonLat() throws Exception {
        // The facade is made editable and given the point's starting coordinates under its id
        // before the move tool is turned on.
        facade.editable = true;
        Feature feature = loadRoute().getFeature(0);
        Point start = (Point) feature.getGeometry();
        facade.movedCoordinates.put("-12", new Coordinates(start.getX(), start.getY(), start.getProjection()));
        facade.activateTool(MapLayerController.ToolMode.MOVEPOINT, null, null);

        // The drag starts at the plot's pixel and ends 60 px right and 30 px down.
        float[] p = MapTestSupport.pixel(screen.getMap(), LON, LAT);
        MapTestSupport.touch(screen, MotionEvent.ACTION_DOWN, p[0], p[1]);
        MapTestSupport.touch(screen, MotionEvent.ACTION_MOVE, p[0] + 60, p[1] + 30);
        MapTestSupport.touch(screen, MotionEvent.ACTION_UP, p[0] + 60, p[1] + 30);
        facade.saveMovedFeatures();

        // The expected position is the drop pixel converted back to lon/lat. It must match the
        // stored location within 1e-7, pointMoved must be 1, and the pending moves must be cleared
        // by the save.
        Coordinates expected = screen.getMap().getCoordinatesFromPixel(p[0] + 60, p[1] + 30);
        expected.changeProjection("EPSG:4326");
        Plot saved = (Plot) new Select().from(Plot.class).where("swofi_id = -12").execute(ApplicationBase.getDataContext().plotSet).get(0);
        assertEquals(expected.getX(), saved.getLocation().x, 1e-7);
        assertEquals(expected.getY(), saved.getLocation().y, 1e-7);
        assertEquals(Integer.valueOf(1), saved.getPointMoved());
        assertTrue(facade.movedCoordinates.isEmpty());
    }

    @Test
    public void plotFeaturesCarryMeasurementCountersAndMeasuringToolsSwitch() throws Exception {
        Vector layer = loadRoute();
        assertEquals(4, layer.getFeature(0).getAttributeValue("measurement_counter"));

        // The distance tool turns off feature selection and shows its hint toast. The two taps are
        // about 235 m apart on the ground (0.0025° of longitude at 41.87° is about 207 m, and
        // 0.001° of latitude is about 111 m), so the distance must exceed 200.
        facade.activateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, null, null);
        assertTrue(facade.measureDistanceControl.isActive());
        assertFalse(layer.isFeatureSelectionEnabled());
        assertEquals("Tap the map to measure a distance.", ShadowToast.getTextOfLatestToast());
        MapTestSupport.tap(screen, LON, LAT);
        MapTestSupport.tap(screen, -0.7860, 41.8695);
        assertTrue(facade.measureDistanceControl.getDistance() > 200);
        // The tap at the plot's point does not select it while the tool is on.
        assertFalse(layer.getFeature(0).isSelected());

        // Deactivating the tool gives feature selection back and leaves no tool active; the area
        // tool is then checked for the same on and off switch.
        facade.deactivateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, null, null);
        assertFalse(facade.measureDistanceControl.isActive());
        assertTrue(layer.isFeatureSelectionEnabled());
        assertEquals(MapLayerController.ToolMode.NONE, facade.getToolActive());

        facade.activateTool(MapLayerController.ToolMode.MEASURE_AREA, null, null);
        assertTrue(facade.measureAreaControl.isActive());
        facade.deactivateTool(MapLayerController.ToolMode.MEASURE_AREA, null, null);
        assertFalse(facade.measureAreaControl.isActive());
    }
}
