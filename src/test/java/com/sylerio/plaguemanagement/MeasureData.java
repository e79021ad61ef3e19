/*
 * Builds database rows for the measurement sheet tests by inserting raw ContentValues straight
 * into the table the data context maps each entity class to. seed() stores plot 12, plague 7, a
 * three-value list and four fields linked to the plague in sort order. measurement() adds one
 * stored measurement of that plague on that plot with an Adults value. form() builds the intent
 * that opens the sheet for them. The measurement and form rows refer to the plot, plague and
 * Adults ids that seed() stores, so seed() runs first.
 */
package com.sylerio.plaguemanagement;

import android.content.ContentValues;
import android.content.Intent;
import android.text.format.DateUtils;

import com.mobandme.ada.Entity;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;

/**
 * Stored rows for the measurement form tests: plot 12 (crop 3), plague 7 "Olive fly" with the
 * fields Adults (Long), Counts (DoubleVector of 3), Damage (Boolean) and Stage (value list A, B, C).
 */
class MeasureData {
    /**
     * Swofi ids shared by the seeded rows, the intents and the tests; ADULTS and COUNTS are the
     * field ids tests look values up by.
     */
    static final long PLOT = 12L, PLAGUE = 7L, ADULTS = 101L, COUNTS = 102L;

    /**
     * Pairs alternate column name and value, and the value's runtime type picks the put overload.
     * Any value that is not a Long, Integer or Double is cast to String, so a Boolean throws
     * ClassCastException, and an odd-length array fails on pairs[i + 1]. Example: row(Plot.class,
     * "swofi_id", 12L, "name", "P12") puts one long and one string.
     */
    static long row(Class<? extends Entity> type, Object... pairs) {
        DataContext db = ApplicationBase.getDataContext();
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Long) cv.put((String) pairs[i], (Long) v);
            else if (v instanceof Integer) cv.put((String) pairs[i], (Integer) v);
            else if (v instanceof Double) cv.put((String) pairs[i], (Double) v);
            else cv.put((String) pairs[i], (String) v);
        }
        // insertOrThrow returns the new row id, which callers use as a foreign key, and throws
        // SQLException instead of returning -1.
        return db.getDatabase().insertOrThrow(db.getTableName(type), null, cv);
    }

    static void seed() {
        row(Plot.class, "swofi_id", PLOT, "name", "P12", "crop_id", 3L);
        row(Plague.class, "swofi_id", PLAGUE, "name", "Olive fly");
        // The list's row id, not its swofi id 50, is what the value rows and the Stage field point
        // to.
        long list = row(ValueList.class, "swofi_id", 50L);
        for (String v : new String[]{"A", "B", "C"}) row(ValueListValue.class, "value", v, "value_list", list);
        // The first argument becomes sort_order, so the sheet lists Adults, Counts, Damage, Stage;
        // only Counts has a vector length, 3.
        field(1, ADULTS, "adults", "Adults", "Long", 0, null);
        field(2, COUNTS, "counts", "Counts", "DoubleVector", 3, null);
        field(3, 103L, "damage", "Damage", "Boolean", 0, null);
        field(4, 104L, "stage", "Stage", "String", 0, list);
    }

    static void field(int order, long id, String name, String label, String type, int length, Long list) {
        long f = row(Field.class, "swofi_id", id, "name", name, "label", label, "type", type,
                "unit_of_measure", "n", "vector_length", length);
        // A given list id is written into the new field's value_list column by a follow-up UPDATE
        // keyed on the row id from the insert.
        if (list != null) {
            ApplicationBase.getDataContext().getDatabase().execSQL("UPDATE " + ApplicationBase.getDataContext()
                    .getTableName(Field.class) + " SET value_list = ? WHERE ID = ?", new Object[]{list, f});
        }
        // The link row pairs the plague's swofi id with the field's row id.
        row(PlagueField.class, "plague_id", PLAGUE, "sort_order", order, "field", f);
    }

    /** A stored measurement of plague 7 on plot 12 with an Adults value, days ago. */
    static long measurement(long swofiId, long adults, int daysAgo) {
        // daysAgo is multiplied by a long, so the product is computed in long; daysAgo 2 stores
        // now minus 172800000 ms.
        long m = row(Measurement.class, "swofi_id", swofiId, "swofi_plot_id", PLOT, "plague", PLAGUE,
                "date", System.currentTimeMillis() - daysAgo * DateUtils.DAY_IN_MILLIS, "not_measurable", 0);
        long value = row(LongMeasure.class, "long_value", adults);
        // measurement_id takes the swofi id, while the join row below takes the measurement's row
        // id m.
        long measure = row(Measure.class, "field_id", ADULTS, "measurement_id", swofiId, "long_measure", value);
        DataContext db = ApplicationBase.getDataContext();
        // Puts the measure at position 0 of the measurement's measures in the "_measures" join
        // table.
        db.getDatabase().execSQL("INSERT INTO " + db.getTableName(Measurement.class)
                + "_measures (parent_ID, child_ID, position) VALUES (?, ?, 0)", new Object[]{m, measure});
        return m;
    }

    /**
     * Both ids go in as long extras.
     */
    static Intent form() {
        return new Intent(ApplicationBase.getAppContext(), PlagueMeasureSheet.class)
                .putExtra("plotID", PLOT).putExtra("plagueID", PLAGUE);
    }
}
