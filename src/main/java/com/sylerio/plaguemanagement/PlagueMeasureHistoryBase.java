/*
 * Shows a read-only history of one plague's measurements on one plot, built as plain text rows.
 * onCreate first loads the plot, the plague and the plague's fields in sort order through
 * loadData. It then queries the measurements newest first and adds, for each one, a date row, then
 * either a not-measurable row or one row per field, then an observations row when comments exist.
 * The field list is filled once, so every measurement lists the same fields in the same order,
 * with an empty value where it has no measure for a field.
 */
package com.sylerio.plaguemanagement;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mobandme.ada.ObjectSet;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list of the plague's measurements on the plot (extras plotID and plagueID), newest
 * first: the date, then one row per plague field with the value measured.
 */
public class PlagueMeasureHistoryBase extends AppCompatActivity {

    /**
     * Filled by loadData before any row is built.
     */
    public Plot plot;
    public Plague plague;
    /**
     * One entry per PlagueField of the plague, in sort_order; it sets the row order for every
     * measurement.
     */
    public List<Field> fields = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plague_measure_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.act_title_history);
        }

        // Any failure while loading, such as missing extras, shows an error and closes the screen
        // before any row is built.
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.history_error_get_measures), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.measurement_title_text)).setText(plague.getName());

        ViewGroup list = findViewById(R.id.measure_history_list);
        ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
        // Measurements are matched by the plot's id and the plague's id and sorted by date, newest
        // first.
        measurementSet.fill("swofi_plot_id = ? AND plague = ?",
                new String[]{"" + plot.getId(), "" + plague.getId()}, "date DESC");
        List<Measurement> measurements = new ArrayList<>(measurementSet);
        // With no measurements only this message row is added, since the loop below has nothing to
        // run.
        if (measurements.isEmpty()) {
            list.addView(createRow(getString(R.string.history_error_no_measures), null));
        }
        // Dates are formatted to the minute in the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (Measurement measurement : measurements) {
            TextView dateView = createRow(dateFormat.format(measurement.getDate()), null);
            list.addView(dateView);
            // A not-measurable measurement shows one row instead of its field values.
            if (measurement.getNotMeasurable()) {
                list.addView(createRow(getString(R.string.measure_not_measurable), null));
            } else {
                for (Field field : fields) {
                    View row = createRow(field.getLabel(), valueOf(measurement, field));
                    list.addView(row);
                    updateFieldVisibility(field, row);
                }
            }
            if (measurement.getComments() != null && !measurement.getComments().isEmpty()) {
                list.addView(createRow(getString(R.string.observations_field_name), measurement.getComments()));
            }
        }
    }

    /**
     * Hides the row of a field that is not shown; returns true when the row was hidden.
     */
    public boolean updateFieldVisibility(Field field, View fieldContainer) {
        // Any non-null field shows the row, so a row that was hidden becomes visible again.
        if (field == null) {
            fieldContainer.setVisibility(View.GONE);
            return true;
        }
        fieldContainer.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData() {
        // The extras must hold Long values; a missing extras bundle throws here, and onCreate's
        // catch then ends the screen.
        Long plotId = (Long) getIntent().getExtras().get("plotID");
        Long plagueId = (Long) getIntent().getExtras().get("plagueID");
        ObjectSet<Plot> plotSet = ApplicationBase.getDataContext().plotSet;
        plotSet.fill("swofi_id = ?", new String[]{"" + plotId}, null);
        // The first match is taken as the plot, and the same holds for the plague below.
        plot = plotSet.get(0);
        ObjectSet<Plague> plagueSet = ApplicationBase.getDataContext().plagueSet;
        plagueSet.fill("swofi_id = ?", new String[]{"" + plagueId}, null);
        plague = plagueSet.get(0);
        ObjectSet<PlagueField> plagueFieldSet = ApplicationBase.getDataContext().plagueFieldSet;
        plagueFieldSet.fill("plague_id = ?", new String[]{"" + plague.getId()}, "sort_order ASC");
        for (PlagueField plagueField : plagueFieldSet) {
            // The list is only appended to, so it is filled once per screen.
            fields.add(plagueField.getField());
        }
    }

    /**
     * Returns the first measure whose field id equals the field's id, compared as long values. A
     * vector measure's text wins over the plain value, and both a null value and a missing measure
     * give an empty string.
     */
    private String valueOf(Measurement measurement, Field field) {
        if (measurement.getMeasures() != null) {
            for (Measure measure : measurement.getMeasures()) {
                if (measure.getFieldId().longValue() == field.getId().longValue()) {
                    if (measure.getVectorMeasure() != null) {
                        return measure.getVectorMeasure().getVectorValue();
                    }
                    Object value = measure.getValue();
                    return value != null ? value.toString() : "";
                }
            }
        }
        return "";
    }

    /**
     * Each row is one TextView spanning the width: a null value shows the key alone, and otherwise
     * the row reads "key: value", so a key Count with value 4 gives "Count: 4".
     */
    private TextView createRow(String key, String value) {
        TextView row = new TextView(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setText(value == null ? key : key + ": " + value);
        return row;
    }
}
