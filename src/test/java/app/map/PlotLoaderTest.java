/*
 * Robolectric tests of loading plots from the test server of ServerTestSupport into the map's
 * "plots" layer. Setup opens map 12 and sets a plots layer and an enclosures layer on the facade.
 * showPlotsAt moves the view and shows the plots layer, then waits for the facade's request to
 * finish before the tests check features, toasts and request state.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.map.core.facade.MapFacade;
import app.map.facade.MapTestSupport;

import com.android.gsl_map_lib.layer.CustomVector;
import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.ServerTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlotLoaderTest extends ServerTestSupport {

    private MapFacade facade;
    private CustomVector plots;

    @Before
    public void openMapWithPlotLayers() {
        RouteMap screen = MapTestSupport.openMap(12L);
        facade = screen.getFacade();
        // Both layers are created hidden and stored on the facade before any test moves the map.
        plots = facade.plotsLayer = (CustomVector) facade.getOrCreateLayer("plots", null, false, false, true, null);
        facade.enclosuresLayer = (CustomVector) facade.getOrCreateLayer("enclosures", null, false, false, true, null);
    }

    private void showPlotsAt(double lon, double lat) throws InterruptedException {
        facade.moveMapToCoordinates(lon, lat, "EPSG:4326", 15);
        facade.setLayerVisible(plots, true);
        // Polls at most 500 times, every 10 ms (about 5 s), while a request is active, running
        // idle() between sleeps.
        for (int i = 0; i < 500 && facade.activeRequest != null; i++) {
            Thread.sleep(10);
            idle();
        }
        // One more short wait and idle() so that work posted as the request ends runs before the
        // assertions.
        Thread.sleep(50);
        idle();
    }

    @Test
    public void plotsInTheViewAreLoadedFromTheServerWithTheirCodes() throws Exception {
        showPlotsAt(-0.7885, 41.8685);

        List<Object> codes = new ArrayList<Object>();
        for (int i = 0; i < plots.getNumFeatures(); i++) codes.add(plots.getFeature(i).getAttributeValue("description"));
        // The list of loaded codes is the failure message, so a miss shows what did arrive.
        assertTrue(codes.toString(), codes.contains("50-297-0-0-12-34-1"));
        assertTrue(plots.getVisibility());
        assertTrue(server.requestLog.toString().contains("op=plots"));
        assertNull(facade.activeRequest);
    }

    @Test
    public void anEmptyAnswerAndAnUnreachableServerGiveTheirMessages() throws Exception {
        showPlotsAt(10.0, 10.0);
        assertEquals("No plots in this area", ShadowToast.getTextOfLatestToast());
        assertEquals(0, plots.getNumFeatures());

        // With the server stopped, the load fails; the failure toast is expected, and requestId is
        // expected to return to -1.
        server.stop();
        showPlotsAt(20.0, 20.0);
        assertEquals("Could not load plot information.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, facade.requestId);
    }
}
