/*
 * Robolectric tests of the MeasureSelector screen, which lists a plot's plagues as buttons and
 * tracks which are measured. setUp stores crop 3, plots 12 and 13, and two plagues with one field
 * each. Plot 12 gets its own ordered plague links, while plot 13 has only its crop's link. Each
 * test opens the activity with a plot id string or a plot id list, drives buttons, dialogs and
 * menu items, and then reads the plot and measurement columns back with raw SQL. measured() adds a
 * measurement row, and answer() completes whichever input dialog was shown last.
 */
package com.sylerio.plaguemanagement;

import static com.sylerio.plaguemanagement.MeasureData.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plot 12 (crop 3 "Olive") lists Moth (8, a yes/no field) before Olive fly (7, a Long field);
 * plot 13 takes its crop's plague, Olive fly.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureSelectorTest {

    /**
     * One data context for both the inserts and the checks, so the activity and the tests read the
     * same database.
     */
    private final DataContext db = ApplicationBase.getDataContext();

    @Before
    public void setUp() {
        // Crop 3 gives the subtitle "Crop: Olive" checked in the first test.
        row(Crop.class, "swofi_id", 3L, "name", "Olive");
        // The description is HTML; the screen is expected to show it without tags, as "North
        // terrace". measured starts at 0.
        row(Plot.class, "swofi_id", 12L, "name", "P12", "crop_id", 3L, "pac_code", "1-2-3",
                "description", "<p>North <b>terrace</b></p>", "measured", 0);
        // Plot 13 has no PlotPlague rows, so its only plague, Olive fly, comes from crop 3's
        // CropPlague row.
        row(Plot.class, "swofi_id", 13L, "name", "P13", "crop_id", 3L);
        long fly = plague(7L, "Olive fly", row(Field.class, "swofi_id", 101L, "name", "adults", "type", "Long"));
        long list = row(ValueList.class, "swofi_id", 50L);
        row(ValueListValue.class, "value", "Yes", "value_list", list);
        row(ValueListValue.class, "value", "No", "value_list", list);
        // Moth's only field is a String with the Yes/No list; the fill test expects "No" as its
        // placeholder.
        long moth = plague(8L, "Moth", row(Field.class, "swofi_id", 102L, "name", "present", "type", "String", "value_list", list));
        // Sort orders 1 and 2 put Moth before Olive fly on plot 12, which is the button order the
        // tests check.
        row(PlotPlague.class, "plot_id", 12L, "sort_order", 1, "plague", moth);
        row(PlotPlague.class, "plot_id", 12L, "sort_order", 2, "plague", fly);
        row(CropPlague.class, "crop_id", 3L, "sort_order", 1, "plague", fly);
    }

    /**
     * Stores the plague and links the given field row at position 0 in the "_fields" join table,
     * then returns the plague's row id for the plot and crop links.
     */
    private long plague(long id, String name, long field) {
        long p = row(Plague.class, "swofi_id", id, "name", name);
        db.getDatabase().execSQL("INSERT INTO " + db.getTableName(Plague.class) + "_fields (parent_ID, child_ID, position)"
                + " VALUES (?, ?, 0)", new Object[]{p, field});
        return p;
    }

    /**
     * Stores a measurement dated now; the tests pass negative ids, the same sign the filled
     * placeholders get (counted with swofi_id < 0).
     */
    private void measured(long id, long plot, long plague) {
        row(Measurement.class, "swofi_id", id, "swofi_plot_id", plot, "plague", plague, "date", System.currentTimeMillis());
    }

    /**
     * setup() takes the activity through create, start and resume, so the screen is populated
     * before it is returned.
     */
    private MeasureSelector open(Intent intent) {
        return Robolectric.buildActivity(MeasureSelector.class, intent).setup().get();
    }

    private MeasureSelector open() {
        // The plot id is passed as a String extra here, unlike the long array in plotIdList.
        return open(new Intent().putExtra("plotID", "12"));
    }

    private String sql(String query) {
        // Returns the first column of the first row as text, so numbers come back as strings such
        // as "-1".
        return DatabaseUtils.stringForQuery(db.getDatabase(), query, null);
    }

    private String plot(String column) {
        return sql("SELECT " + column + " FROM " + db.getTableName(Plot.class) + " WHERE swofi_id = 12");
    }

    /**
     * Walks each table row of the button container in order and collects each button's caption, so
     * the list follows the on-screen row-major order.
     */
    private static List<String> buttons(Activity a) {
        List<String> names = new ArrayList<>();
        TableLayout table = a.findViewById(R.id.select_measurement_button_container);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup tableRow = (ViewGroup) table.getChildAt(i);
            for (int j = 0; j < tableRow.getChildCount(); j++) {
                names.add(((TextView) tableRow.getChildAt(j).findViewById(R.id.button_container_text)).getText().toString());
            }
        }
        return names;
    }

    /** Types into the latest dialog's text box and presses OK. */
    private static void answer(String text) {
        // Takes the last dialog shown; the text box is read as the first child of its custom view.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With null the dialog is confirmed as it stands, with nothing typed.
        if (text != null) {
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK handler posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensThePlotWithItsPlaguesInOrderAndMarksMeasuredOnes() {
        // A stored measurement of plague 7 is what makes measuredPlagueIds hold 7 on open.
        measured(-1L, 12L, 7L);
        MeasureSelector a = open();
        assertEquals(List.of("Moth", "Olive fly"), buttons(a));
        assertEquals(List.of(7L), a.measuredPlagueIds);
        assertEquals("Plot P12", a.getSupportActionBar().getTitle().toString());
        assertEquals("Crop: Olive", ((TextView) a.findViewById(R.id.select_measurement_header_subtitle)).getText().toString());
        assertEquals("1-2-3", ((TextView) a.findViewById(R.id.select_measurement_sigpac_code)).getText().toString());
        assertEquals("North terrace", ((TextView) a.findViewById(R.id.select_measurement_description_value)).getText().toString().trim());
        assertTrue(a.findViewById(R.id.select_measurement_finalize_button).isEnabled());
    }

    @Test
    public void measuringAPlagueOpensTheSheetAndTakesItsResult() {
        MeasureSelector a = open();
        // First cell of the first table row, the Moth button.
        ViewGroup first = (ViewGroup) ((ViewGroup) ((TableLayout) a.findViewById(R.id.select_measurement_button_container)).getChildAt(0)).getChildAt(0);
        first.findViewById(R.id.button_container_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlagueMeasureSheet.class.getName(), started.intent.getComponent().getClassName());
        // The sheet is started for result with request code 1 and gets the plot and plague ids as
        // long extras.
        assertEquals(1, started.requestCode);
        assertEquals(12L, started.intent.getLongExtra("plotID", 0));
        assertEquals(8L, started.intent.getLongExtra("plagueID", 0));

        // Result code 3 with plagueID 8 adds 8 to the measured list; with plague 7 still
        // unmeasured, the plot's measured column becomes -1.
        shadowOf(a).receiveResult(started.intent, 3, new Intent().putExtra("plagueID", 8L).putExtra("unableToMeasure", false));
        assertEquals(List.of(8L), a.measuredPlagueIds);
        assertEquals("-1", plot("measured"));
    }

    @Test
    public void finalizingMovesOnToTheNextPlotOfTheList() {
        // Both plagues measured, so finalizing goes ahead without a warning.
        measured(-1L, 12L, 7L);
        measured(-2L, 12L, 8L);
        MeasureSelector a = open(new Intent().putExtra("plotIdList", new long[]{12L, 13L}));
        a.findViewById(R.id.select_measurement_finalize_button).performClick();
        // measured is set to 1 at once, but the next plot loads after a delay, hence the
        // one-second looper advance.
        assertEquals("1", plot("measured"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(13L, (long) a.plot.getId());
        assertEquals(List.of("Olive fly"), buttons(a));

        // Leaving reports the finished plot 12 and the next control point 13 in the result.
        a.onBackPressed();
        Intent result = shadowOf(a).getResultIntent();
        assertArrayEquals(new long[]{12L}, result.getLongArrayExtra("control_point_measured_list"));
        assertEquals(13L, result.getLongExtra("next_control_point", 0));
    }

    @Test
    public void fillsUnmeasuredPlaguesWithPlaceholderValues() {
        MeasureSelector a = open();
        // The fill check asks for confirmation; answer(null) presses OK without typing.
        a.findViewById(R.id.select_measurement_fill_unmeasured_check).performClick();
        answer(null);
        // Placeholders are added in button order, Moth (8) then Olive fly (7).
        assertEquals(List.of(8L, 7L), a.measuredPlagueIds);
        // Two new rows with negative swofi ids, one for each plague, on plot 12.
        assertEquals("2", sql("SELECT COUNT(*) FROM " + db.getTableName(Measurement.class) + " WHERE swofi_id < 0 AND swofi_plot_id = 12"));
        // The Long field gets 0 and the value-list field gets "No".
        assertEquals("0", sql("SELECT long_value FROM " + db.getTableName(LongMeasure.class)));
        assertEquals("No", sql("SELECT string_value FROM " + db.getTableName(StringMeasure.class)));
        assertEquals("-1", plot("measured"));
    }

    @Test
    public void setsAndClearsUnableToMeasure() {
        MeasureSelector a = open();
        // The first press asks for a cause and sets the flag.
        shadowOf(a).clickMenuItem(R.id.menu_unable_to_measure);
        answer("Flooded");
        assertEquals("1", plot("unable_to_measure"));
        assertEquals("Flooded", plot("unable_to_measure_cause"));

        // A measurement is added after opening; the second press clears the flag without a dialog
        // and leaves no measurements, this one included.
        measured(-1L, 12L, 7L);
        shadowOf(a).clickMenuItem(R.id.menu_unable_to_measure);
        assertEquals("0", plot("unable_to_measure"));
        assertEquals("0", sql("SELECT COUNT(*) FROM " + db.getTableName(Measurement.class)));
    }

    @Test
    public void editsThePlotObservations() {
        measured(-1L, 12L, 7L);
        MeasureSelector a = open();
        shadowOf(a).clickMenuItem(R.id.menu_point_observations);
        answer("Wet soil");
        assertEquals("Wet soil", plot("element_comments"));
        // The text goes both to the plot's element_comments and to the plot_comments of its
        // existing measurement.
        assertEquals("Wet soil", sql("SELECT plot_comments FROM " + db.getTableName(Measurement.class)));
        // Only plague 7 is measured, so the plot stays at -1.
        assertEquals(-1, a.plot.getMeasured());
    }

    @Test
    public void leavingReportsTheHalfMeasuredPlot() {
        measured(-1L, 12L, 7L);
        MeasureSelector a = open();
        a.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // A plot with some plagues measured is returned under control_point_half_measured with
        // RESULT_CANCELED.
        assertEquals(12L, shadowOf(a).getResultIntent().getLongExtra("control_point_half_measured", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void anUnknownPlotClosesTheScreen() {
        // No plot has swofi id 99, so loading fails, a toast is shown and the screen finishes
        // cancelled.
        MeasureSelector a = open(new Intent().putExtra("plotID", "99"));
        assertEquals("Could not load plot 99", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void finalizingWithUnmeasuredPlaguesOnlyWarns() {
        measured(-1L, 12L, 7L);
        MeasureSelector a = open();
        // Only plague 7 is measured, so finalizing only shows the warning; measured stays 0 and
        // the screen stays open.
        a.findViewById(R.id.select_measurement_finalize_button).performClick();
        assertEquals("Some plagues are not measured yet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", plot("measured"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aNextPlotThatFailsToLoadLeavesTheScreenEmpty() {
        measured(-1L, 12L, 7L);
        measured(-2L, 12L, 8L);
        MeasureSelector a = open(new Intent().putExtra("plotIdList", new long[]{12L, 99L}));
        // Plot 12 is complete, so finalizing moves on to id 99, which cannot load; the toast is
        // shown and no buttons remain.
        a.findViewById(R.id.select_measurement_finalize_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Could not load the next plot: 12", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), buttons(a));

        // With no plot loaded, back still finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void startsLocationOnceThePermissionIsGranted() {
        MeasureSelector a = open();
        // Location is off at first, since onRequestPermissionsResult has not been called yet.
        assertFalse(a.usingLocation);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The permission is granted in the shadow application before the callback, so a check made
        // inside it passes.
        shadowOf(a.getApplication()).grantPermissions(fine);
        a.onRequestPermissionsResult(0, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.usingLocation);
        assertTrue(ApplicationBase.getLocatorListeners() > 0);
    }
}
