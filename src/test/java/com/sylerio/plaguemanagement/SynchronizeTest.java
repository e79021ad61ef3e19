/*
 * Runs Synchronize against the test server for the municipality with code "50297" (Zuera), signed
 * in as ana. It then checks what lands in the shared DataContext: plots, routes, crops, plagues,
 * fields, measurements and downloaded photos. The tests also cover uploading a locally created
 * measurement, refused and unreachable servers, and a measurement task failing part way.
 * synchronize builds the activity and idles until its background work is done, so each assertion
 * sees the finished result. count and newMeasuresShown read the stored state back.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;

import com.mobandme.ada.Entity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeTest extends ServerTestSupport {

    /**
     * Shared with the app, so rows written by Synchronize are read here directly.
     */
    private final DataContext dataContext = ApplicationBase.getDataContext();

    @Before
    public void signInAna() {
        signIn("ana", "ana123");
    }

    private Synchronize synchronize() {
        Intent intent = new Intent()
                .putStringArrayListExtra("municipality_codes", new ArrayList<>(Arrays.asList("50297")))
                .putStringArrayListExtra("municipality_names", new ArrayList<>(Arrays.asList("Zuera")));
        // setup() starts the synchronization, and idle() then runs it to completion before the
        // screen is handed back.
        Synchronize screen = Robolectric.buildActivity(Synchronize.class, intent).setup().get();
        idle();
        return screen;
    }

    private int count(Class<? extends Entity> type) {
        // Counts rows in the table mapped to the entity type; the long from queryNumEntries is
        // narrowed to int for the assertions.
        return (int) DatabaseUtils.queryNumEntries(dataContext.getDatabase(), dataContext.getTableName(type));
    }

    private boolean newMeasuresShown() {
        // A fresh MainBase is built on every call so the new-measures label reflects the current
        // stored data.
        MainBase main = Robolectric.buildActivity(MainBase.class).setup().get();
        return main.findViewById(R.id.new_measures_txt).getVisibility() == View.VISIBLE;
    }

    @Test
    public void synchronizesTheMunicipality() {
        Synchronize screen = synchronize();

        assertEquals(screen.getString(R.string.sync_done), screen.statusView.getText().toString());
        assertEquals(2, dataContext.getPlotCount());
        // routeSet is filled from the database first, otherwise get(0) would have nothing loaded.
        dataContext.routeSet.fill();
        assertEquals(2, dataContext.routeSet.get(0).getPlotElementList().size());
        assertEquals(2, count(Crop.class));
        assertEquals(2, count(Plague.class));
        assertEquals(5, count(Field.class));
        assertTrue(dataContext.findFieldById(57L).getValueList() != null);
        assertTrue(dataContext.getSynchronizationData("ana").synchronizationDate != null);

        ApplicationBase.logout();
        // After logout the main screen still enables starting a route, so the synchronized data
        // stays usable without a session.
        MainBase main = Robolectric.buildActivity(MainBase.class).setup().get();
        assertTrue(main.findViewById(R.id.main_start_route).isEnabled());
    }

    @Test
    public void measurementsAndPhotosArrive() {
        synchronize();

        Measurement measurement = dataContext.findMeasurementById(1001L);
        assertEquals(2, measurement.getMeasures().size());
        MeasurementPhoto photo = measurement.getPhotos().get(0);
        // The photo's stored path must point at a non-empty downloaded file.
        assertTrue(new File(photo.getPath()).length() > 0);
        // The highest measurement id received is remembered; the second run below asks the server
        // only for ids after it.
        assertEquals(1001L, ApplicationBase.getLastSyncMeasurementId().longValue());

        // The next run asks only for newer measurements.
        synchronize();
        assertTrue(server.requestLog.contains("GET /api/measurements/count?lastId=1001"));
    }

    @Test
    public void localMeasurementIsUploaded() throws Exception {
        synchronize();
        dataContext.plotSet.fill("swofi_id = 12", null, null);
        Plot plot = dataContext.plotSet.get(0);
        plot.setMeasured(1);
        // The plot is marked STATUS_UPDATED because save writes only new or changed rows, as
        // DataContextTest shows.
        plot.setStatus(Entity.STATUS_UPDATED);
        dataContext.plotSet.save();

        // A three-byte file gives the photo a non-empty body to upload.
        File image = new File(ApplicationBase.getAppContext().getCacheDir(), "local.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        MeasurementPhoto photo = new MeasurementPhoto();
        // Local rows carry negative ids: measurement -1 and photo -2. Plot 12 and field ids 55 and
        // 59 refer to synchronized data.
        photo.setId(-2L);
        photo.setPlot(12L);
        photo.setPath(image.getPath());
        photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal());
        DoubleMeasure value = new DoubleMeasure();
        value.setDoubleValue(2.5);
        Measure measure = new Measure();
        measure.setFieldId(55L);
        measure.setMeasurementId(-1L);
        measure.setDoubleMeasure(value);
        VectorMeasure vector = new VectorMeasure();
        // The null element checks how a gap in a vector is sent; after the round trip it reads
        // back as "1,,3".
        vector.setVectorLongValues(new Long[] {1L, null, 3L});
        Measure vectorMeasure = new Measure();
        vectorMeasure.setFieldId(59L);
        vectorMeasure.setVectorMeasure(vector);
        Measurement measurement = new Measurement();
        measurement.setId(-1L);
        measurement.setPlot(12L);
        measurement.setPlague(31L);
        measurement.setDate(new Date());
        measurement.getMeasures().add(measure);
        measurement.getMeasures().add(vectorMeasure);
        measurement.getPhotos().add(photo);
        // clear drops only the in-memory list, so add followed by save inserts just the new
        // measurement.
        dataContext.measurementSet.clear();
        dataContext.measurementSet.add(measurement);
        dataContext.measurementSet.save();
        assertTrue(newMeasuresShown());

        synchronize();

        // The server numbers the upload 1002 and the photo is posted under its file name. The
        // local -1 row is then replaced by 1002, and the new-measures label disappears.
        assertTrue(server.requestLog.contains("POST /api/measurements/1002/photos?name=local.jpg"));
        assertEquals(null, dataContext.findMeasurementById(-1L));
        Measurement sent = dataContext.findMeasurementById(1002L);
        assertEquals(2.5, (Double) sent.getMeasures().get(0).getValue(), 0);
        assertEquals("1,,3", sent.getMeasures().get(1).getValue());
        assertEquals(1, sent.getPhotos().size());
        assertFalse(newMeasuresShown());
    }

    @Test
    public void failedConnectionKeepsLocalData() {
        synchronize();

        // A wrong password makes the server refuse the run. Stopping the server gives a connection
        // error instead. In both cases the plots and measurement 1001 from the first run stay
        // stored.
        signIn("ana", "wrong");
        Synchronize refused = synchronize();
        assertEquals(refused.getString(R.string.sync_error_refused), refused.statusView.getText().toString());

        server.stop();
        Synchronize down = synchronize();
        assertEquals(down.getString(R.string.sync_error_connection), down.statusView.getText().toString());
        assertEquals(2, dataContext.getPlotCount());
        assertTrue(dataContext.findMeasurementById(1001L) != null);
    }

    @Test
    public void measurementSyncFailureIsReportedOnce() {
        Synchronize screen = synchronize();
        server.stop();
        int[] reports = {0};
        // The inner task class needs the screen as its outer instance. This subclass counts
        // onSyncResult calls while keeping the real handling.
        screen.new MeasurementsTask() {
            @Override
            public void onSyncResult(Boolean result) {
                reports[0]++;
                super.onSyncResult(result);
            }
        }.execute(12L);
        idle();

        // With the server stopped, the failure must be reported exactly once. The status shows
        // sync_error_measurements formatted with 2.
        assertEquals(1, reports[0]);
        assertEquals(screen.getString(R.string.sync_error_measurements, 2), screen.statusView.getText().toString());
    }
}
