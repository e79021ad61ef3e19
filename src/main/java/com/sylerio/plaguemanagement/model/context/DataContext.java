/*
 * Opens the ADA object context on plaguemanagement.db and exposes one ObjectSet per entity table.
 * Look-ups by domain id build a fresh ObjectSet, fill it with a one-parameter where clause, and
 * return the first row or null. A separate one-column table, created on demand, holds a single
 * long used as the next local id, which getSequenceId reads and setSequenceId overwrites.
 */
package com.sylerio.plaguemanagement.model.context;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mobandme.ada.ObjectContext;
import com.mobandme.ada.ObjectSet;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;


/**
 * The app's database: one shared object set per entity, look-ups, and the sequence of local
 * (negative) ids.
 */
public class DataContext extends ObjectContext {

    public static final String DATABASE_NAME = "plaguemanagement.db";

    /**
     * Kept outside the entity mapping; sequenceTable creates it before every access, so reads also
     * work on a fresh database.
     */
    private static final String SEQUENCE_TABLE = "sequence_id";

    /**
     * These sets are bound to this context when it is built. The look-up methods below fill their
     * own new sets and leave these shared ones untouched.
     */
    public final ObjectSet<Plot> plotSet = new ObjectSet<Plot>(Plot.class, this);
    public final ObjectSet<Route> routeSet = new ObjectSet<Route>(Route.class, this);
    public final ObjectSet<MapImage> mapImageSet = new ObjectSet<MapImage>(MapImage.class, this);
    public final ObjectSet<Crop> cropSet = new ObjectSet<Crop>(Crop.class, this);
    public final ObjectSet<Plague> plagueSet = new ObjectSet<Plague>(Plague.class, this);
    public final ObjectSet<Field> fieldSet = new ObjectSet<Field>(Field.class, this);
    public final ObjectSet<PlagueField> plagueFieldSet = new ObjectSet<PlagueField>(PlagueField.class, this);
    public final ObjectSet<CropPlague> cropPlagueSet = new ObjectSet<CropPlague>(CropPlague.class, this);
    public final ObjectSet<PlotPlague> plotPlagueSet = new ObjectSet<PlotPlague>(PlotPlague.class, this);
    public final ObjectSet<FieldThreshold> fieldThresholdSet = new ObjectSet<FieldThreshold>(FieldThreshold.class, this);
    public final ObjectSet<ValueListValue> valueListValueSet = new ObjectSet<ValueListValue>(ValueListValue.class, this);
    public final ObjectSet<Measurement> measurementSet = new ObjectSet<Measurement>(Measurement.class, this);
    public final ObjectSet<Measure> measureSet = new ObjectSet<Measure>(Measure.class, this);
    public final ObjectSet<MeasurementPhoto> measurementPhotoSet = new ObjectSet<MeasurementPhoto>(MeasurementPhoto.class, this);
    public final ObjectSet<VectorMeasure> vectorMeasureSet = new ObjectSet<VectorMeasure>(VectorMeasure.class, this);
    public final ObjectSet<BooleanMeasure> booleanMeasureSet = new ObjectSet<BooleanMeasure>(BooleanMeasure.class, this);
    public final ObjectSet<DoubleMeasure> doubleMeasureSet = new ObjectSet<DoubleMeasure>(DoubleMeasure.class, this);
    public final ObjectSet<LongMeasure> longMeasureSet = new ObjectSet<LongMeasure>(LongMeasure.class, this);
    public final ObjectSet<StringMeasure> stringMeasureSet = new ObjectSet<StringMeasure>(StringMeasure.class, this);
    public final ObjectSet<SynchronizationData> synchronizationDataSet = new ObjectSet<SynchronizationData>(SynchronizationData.class, this);

    public DataContext(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * The stored measurement with that domain id (swofi_id), with its measures and photos, or
     * null.
     */
    public Measurement findMeasurementById(Long id) {
        // The measurement table is queried on swofi_id, not on the ADA row ID; a null id returns
        // null without a query.
        return first(Measurement.class, "swofi_id = ?", id);
    }

    /**
     * The field with that domain id (swofi_id), or null.
     */
    public Field findFieldById(Long id) {
        // Same look-up as for measurements, on the field table's swofi_id column.
        return first(Field.class, "swofi_id = ?", id);
    }

    /**
     * The synchronized entities and municipalities stored for that user, or null.
     */
    public SynchronizationData getSynchronizationData(String userName) {
        // A null user name returns null before any query is made.
        if (userName == null) return null;
        // A fresh set is used so the shared synchronizationDataSet is not refilled; with several
        // rows for one user, the first is returned.
        ObjectSet<SynchronizationData> set = new ObjectSet<SynchronizationData>(SynchronizationData.class, this);
        set.fill(SynchronizationData.USER_NAME_FIELD + " = ?", new String[] { userName }, null);
        return set.isEmpty() ? null : set.get(0);
    }

    public int getPlotCount() {
        // Counts rows directly in the Plot table without loading entities; the long count is
        // narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), getTableName(Plot.class));
    }

    /**
     * True when plots or measurements are stored.
     */
    public boolean hasDataAvailable() {
        // The measurement table is counted only when no plots exist, because || short-circuits.
        return getPlotCount() > 0
                || DatabaseUtils.queryNumEntries(getDatabase(), getTableName(Measurement.class)) > 0;
    }

    /**
     * The next local id, negative; -1 until one is stored.
     */
    public Long getSequenceId() {
        // Only the first row is read; an empty table gives -1.
        Cursor c = sequenceTable().query(SEQUENCE_TABLE, new String[] { "value" }, null, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            // The cursor is closed on both the value path and the empty path.
            c.close();
        }
    }

    public void setSequenceId(Long sequenceId) {
        SQLiteDatabase db = sequenceTable();
        ContentValues cv = new ContentValues();
        cv.put("value", sequenceId);
        // An update without a where clause rewrites every row. When it changes none, the table is
        // empty and a first row is inserted; for example, the first setSequenceId(-2) inserts and
        // the next call updates. While only this method writes, the table holds at most one row.
        if (db.update(SEQUENCE_TABLE, cv, null, null) == 0) {
            db.insert(SEQUENCE_TABLE, null, cv);
        }
    }

    private SQLiteDatabase sequenceTable() {
        SQLiteDatabase db = getDatabase();
        // IF NOT EXISTS makes this statement a no-op once the table exists, so running it on every
        // read and write is harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SEQUENCE_TABLE + " (value INTEGER)");
        return db;
    }

    private <T extends com.mobandme.ada.Entity> T first(Class<T> type, String where, Long id) {
        // A null id returns null without querying.
        if (id == null) return null;
        ObjectSet<T> set = new ObjectSet<T>(type, this);
        // The where string must hold exactly one placeholder, which receives the id as text; only
        // the first matching row is returned.
        set.fill(where, new String[] { id.toString() }, null);
        return set.isEmpty() ? null : set.get(0);
    }
}
