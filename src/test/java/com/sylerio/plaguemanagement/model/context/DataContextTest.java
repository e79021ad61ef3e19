/*
 * Exercises DataContext and its ObjectSets against the app's database. The tests cover per-user
 * synchronization data, measurements saved with their measures and photos, deleting rows by
 * status, and where/order strings in Select queries. They also check that save writes only new or
 * changed rows, and how local negative ids are handed out. The helpers plot and measurement build
 * plain entities. Rows reach the database through save, Insert or ObjectSet calls and are read
 * back through Select, fill or the find methods.
 */
package com.sylerio.plaguemanagement.model.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataContextTest {

    private final DataContext db = ApplicationBase.getDataContext();

    /**
     * measured is the plot's measured flag; the tests use 0 or 1.
     */
    private static Plot plot(long id, int measured) {
        Plot p = new Plot();
        p.setId(id);
        p.setMeasured(measured);
        return p;
    }

    /**
     * Every measurement gets plague 7. Its date is daysAgo whole days before now at 86400000 ms
     * per day; for example, 2 means now minus 172800000 ms.
     */
    private static Measurement measurement(long id, long plot, long daysAgo, Measure... measures) {
        Measurement m = new Measurement();
        m.setId(id);
        m.setPlot(plot);
        m.setPlague(7L);
        m.setDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        m.setMeasures(Arrays.asList(measures));
        return m;
    }

    @Test
    public void synchronizationDataIsStoredAndReadBackPerUser() {
        SynchronizationData data = new SynchronizationData();
        data.userName = "ana";
        EntityData e1 = new EntityData("ana", "42", "Coop A"), e2 = new EntityData("ana", "7", "Coop B");
        e1.entitySynchronized = true;
        e2.entitySynchronized = false;
        MunicipalityData m = new MunicipalityData("ana", "Town", "01");
        m.municipalitySynchronized = true;
        data.setEntityDataList(Arrays.asList(e1, e2));
        data.setMunicipalities(Arrays.asList(m));
        db.synchronizationDataSet.save(data);

        // Reading back for ana turns the stored id strings into Long keys. Only entities and
        // municipalities marked synchronized are listed as synchronized. A user with nothing saved
        // gets null.
        SynchronizationData read = db.getSynchronizationData("ana");
        HashMap<Long, String> entities = new HashMap<>();
        entities.put(42L, "Coop A");
        entities.put(7L, "Coop B");
        assertEquals(entities, read.getEntitiesMap());
        assertEquals(Arrays.asList(42L), read.getSynchronizedEntityIds());
        assertEquals("Town", read.getMunicipalitiesMap().get("01"));
        assertEquals(Arrays.asList("Town"), read.getSynchronizedMunicipalityNames());
        assertNull(db.getSynchronizationData("bob"));
    }

    @Test
    public void plotMeasurementsAreSavedLoadedAndDeletedByStatus() {
        db.plotSet.add(plot(12, 1));
        db.plotSet.save();
        LongMeasure adults = new LongMeasure();
        adults.setLongValue(5L);
        VectorMeasure counts = new VectorMeasure();
        counts.setVectorDoubleValues(new Double[] { 1.5, null, 3.0 });
        Measure m1 = new Measure(), m2 = new Measure();
        m1.setFieldId(101L);
        m1.setLongMeasure(adults);
        m2.setFieldId(102L);
        m2.setVectorMeasure(counts);
        Measurement measurement = measurement(-1, 12, 0, m1, m2);
        MeasurementPhoto photo = new MeasurementPhoto();
        photo.setPath("/tmp/p.jpg");
        measurement.setPhotos(Arrays.asList(photo));
        // Insert writes the measurement with its two measures and its photo. Reading it back shows
        // status 0, the null kept inside the vector, and a photo status that defaults to
        // NOT_SAVED.
        new Insert().into(Measurement.class).values(measurement).execute(db.measurementSet);

        List<Entity> list = new Select().from(Measurement.class).where("swofi_plot_id = 12").execute(db.measurementSet);
        Measurement read = (Measurement) list.get(0);
        assertEquals(0, read.getStatus());
        assertEquals(5L, read.getMeasures().get(0).getValue());
        assertEquals(Arrays.asList(1.5, null, 3.0), read.getMeasures().get(1).getVectorMeasure().getVectorDoubleList());
        assertEquals("/tmp/p.jpg", read.getPhotos().get(0).getPath());
        assertEquals(MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal(), read.getPhotos().get(0).getPhotoStatus());

        // Marked children are deleted with their parent, as the map's erase does.
        for (Measure m : read.getMeasures()) m.setStatus(Entity.STATUS_DELETED);
        // With the parent marked deleted as well, save removes the measurement and its measures.
        // The plot row is left alone.
        read.setStatus(Entity.STATUS_DELETED);
        db.measurementSet.save();
        assertTrue(new Select().from(Measurement.class).where("swofi_plot_id = 12").execute(db.measurementSet).isEmpty());
        // fill with all-null arguments loads every stored measure.
        db.measureSet.fill(null, null, null);
        assertTrue(db.measureSet.isEmpty());
        assertEquals(1, db.getPlotCount());
    }

    @Test
    public void whereAndOrderStringsSelectRows() {
        // Ids 3, 9 and -2 are on plot 12, dated 2, 1 and 0 days ago, and id 4 is on plot 13.
        db.measurementSet.addAll(Arrays.asList(measurement(3, 12, 2), measurement(9, 12, 1), measurement(-2, 12, 0),
                measurement(4, 13, 3)));
        db.measurementSet.save();
        // Only the in-memory list is emptied; the rows stay stored for the queries below.
        db.measurementSet.clear();

        List<Entity> list = new Select().from(Measurement.class).where("swofi_id > 0 AND plague = 7 AND swofi_plot_id = 12")
                .orderBy("date DESC").execute(db.measurementSet);
        assertEquals(9L, (long) ((Measurement) list.get(0)).getId());
        assertEquals(2, list.size());
        assertEquals(4, new Select().from(Measurement.class).where("").execute(db.measurementSet).size());
        // In SQL, "= null" is never true, so this matches no row, not the rows without an id.
        assertTrue(new Select().from(Measurement.class).where("swofi_id = null").execute(db.measurementSet).isEmpty());
        // A Select with no from clause still queries the set's own table.
        assertEquals(2, new Select().where("swofi_id IN (3, 4)").execute(db.measurementSet).size());
        // Ordered by id descending with a limit of 1, the set holds only id 9.
        db.measurementSet.fill("swofi_id DESC", 1);
        assertEquals(9L, (long) db.measurementSet.get(0).getId());
        assertEquals(-2L, (long) db.findMeasurementById(-2L).getId());
        assertNull(db.findMeasurementById(5L));
    }

    @Test
    public void onlyNewAndChangedRowsAreWritten() {
        ObjectSet<Plot> plots = db.plotSet;
        plots.add(plot(1, 0));
        plots.add(plot(2, 0));
        plots.save();
        // getID is the local row key, while getId is the value stored in swofi_id.
        Plot stored = (Plot) new Select().where("swofi_id = 1").execute(plots).get(0);
        stored.setMeasured(1);
        plots.save(); // STATUS_NOTHING: not written
        assertTrue(new Select().where("measured = 1").execute(plots).isEmpty());
        stored.setStatus(Entity.STATUS_UPDATED);
        plots.clear(); // only the list
        // save(stored) writes that one entity even though the set's list was just cleared.
        plots.save(stored);
        assertEquals(2, db.getPlotCount());
        assertEquals(stored.getID(), ((Plot) new Select().where("measured = 1").execute(plots).get(0)).getID());
        assertEquals(1, db.plotSet.getElementByID(stored.getID()).getMeasured());
        assertNull(db.plotSet.getElementByID(-5L));
    }

    @Test
    public void localIdsCountDownFromTheStoredSequence() {
        // On an empty database the local id sequence starts at -1. After the next value is stored,
        // -2 is read back.
        assertEquals(-1L, (long) db.getSequenceId());
        Long id = db.getSequenceId();
        db.setSequenceId(id - 1L);
        assertEquals(-2L, (long) db.getSequenceId());
        assertTrue(!db.hasDataAvailable());
    }
}
