/*
 * Robolectric tests for the measurement form's per-field history button, the History chart it
 * opens, and the form's menu entry that lists earlier measurements. setUp seeds shared data
 * through MeasureData, stores three measurements and builds the form, so each test starts from the
 * same rows. The chart tests take the intent the form started and build History from it, which
 * lets a test change the database between the two screens.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.Plot;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The field history chart and the list of earlier measurements, opened from the measurement form.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private PlagueMeasureSheet form;

    @Before
    public void setUp() {
        // The grants come before the form is built, so its setup already holds location, camera
        // and storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MeasureData.seed();
        MeasureData.measurement(1L, 2L, 3);
        MeasureData.measurement(2L, 6L, 2);
        MeasureData.measurement(-5L, 9L, 0);
        form = Robolectric.buildActivity(PlagueMeasureSheet.class, MeasureData.form()).setup().get();
    }

    @Test
    public void theHistoryButtonChartsTheFieldsEarlierValuesAndThresholds() {
        // The threshold row for the Adults field on this plague and crop lists 8 before 5; the
        // chart assertions below expect 5 in the third series and 8 in the fourth.
        MeasureData.row(FieldThreshold.class, "field_id", MeasureData.ADULTS, "plague_id", MeasureData.PLAGUE,
                "crop_id", 3L, "threshold_values", "8, 5");
        // The first child of the field container is the field titled Adults in History, and its
        // history button starts that chart.
        ViewGroup adults = (ViewGroup) ((ViewGroup) form.findViewById(R.id.measure_fields)).getChildAt(0);
        adults.findViewById(R.id.measure_field_history).performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(History.class.getName(), intent.getComponent().getClassName());
        assertEquals("9", intent.getStringExtra("fieldValue"));

        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        assertEquals("Adults", ((TextView) history.findViewById(R.id.history_title)).getText().toString());
        XYChart chart = (XYChart) history.chartView.getChart();
        // The assertions expect the seeded values 2 and 6 in the first series and 9, the value the
        // form passed as fieldValue, in the second.
        XYSeries synced = chart.getDataset().getSeriesAt(0);
        assertEquals(2, synced.getItemCount());
        assertEquals(2.0, synced.getY(0), 0);
        assertEquals(6.0, synced.getY(1), 0);
        assertEquals(9.0, chart.getDataset().getSeriesAt(1).getY(0), 0);
        assertEquals(4, chart.getDataset().getSeriesCount());
        assertEquals(5.0, chart.getDataset().getSeriesAt(2).getY(0), 0);
        assertEquals(8.0, chart.getDataset().getSeriesAt(3).getY(0), 0);
    }

    @Test
    public void aDatabaseErrorWhileLoadingThePlotClosesTheChartWithAnError() {
        ViewGroup adults = (ViewGroup) ((ViewGroup) form.findViewById(R.id.measure_fields)).getChildAt(0);
        adults.findViewById(R.id.measure_field_history).performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        // The plot table is dropped only after the form has started History, so the failure hits
        // History's own load and not the form.
        ApplicationBase.getDataContext().getDatabase().execSQL("DROP TABLE "
                + ApplicationBase.getDataContext().getTableName(Plot.class));

        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        assertTrue(history.isFinishing());
        assertEquals(history.getString(R.string.history_error_get_measures), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuListsTheEarlierMeasurements() {
        assertTrue(((MenuItemImpl) form.historyItem).invoke());
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(PlagueMeasureHistory.class.getName(), intent.getComponent().getClassName());

        PlagueMeasureHistory list = Robolectric.buildActivity(PlagueMeasureHistory.class, intent).setup().get();
        ViewGroup rows = list.findViewById(R.id.measure_history_list);
        StringBuilder text = new StringBuilder();
        // Each row's text is followed by a newline, so a check for Adults: 9 plus newline matches
        // a whole row ending and not a longer value such as 90.
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        assertTrue(text.toString(), text.toString().contains("Adults: 9\n"));
        assertTrue(text.toString(), text.toString().contains("Adults: 6\n"));
        assertTrue(text.toString(), text.toString().contains("Adults: 2\n"));
    }
}
