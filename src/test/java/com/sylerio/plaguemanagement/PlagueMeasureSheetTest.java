/*
 * Robolectric tests of PlagueMeasureSheet over the MeasureData rows. Each test opens the sheet for
 * plot 12 and plague 7 and reaches its inputs by child index in measure_fields: 0 Adults, 1 Counts
 * vector, 2 Damage, 3 Stage, 4 Observations, and 5 the row whose button adds the position. Saving
 * starts a background mean check that runCheck drains, after which stored() reads the local
 * measurements, those with swofi_id < 0. setUp clears FileProvider's cached roots, grants the four
 * permissions, seeds the rows and registers a camera activity so that photo capture has somewhere
 * to go.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlagueMeasureSheetTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; every test has its own files folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it; get(null) reads the static field.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // All four permissions are granted up front so the sheet opens without waiting on a
        // request; the refusal tests deny them again before opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MeasureData.seed();
        // Reports a camera and registers a resolver for ACTION_IMAGE_CAPTURE, so the capture
        // intent resolves to an activity under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private PlagueMeasureSheet open() {
        return Robolectric.buildActivity(PlagueMeasureSheet.class, MeasureData.form()).setup().get();
    }

    /**
     * index counts the rows of measure_fields in display order, as in the overview.
     */
    private static View row(Activity a, int index) {
        return ((ViewGroup) a.findViewById(R.id.measure_fields)).getChildAt(index);
    }

    private static EditText input(Activity a, int index) {
        return row(a, index).findViewById(R.id.measure_field_value);
    }

    /**
     * Cells of the Counts vector in row 1; each table child holds one EditText.
     */
    private static EditText cell(Activity a, int index) {
        return ((TableLayout) row(a, 1).findViewById(R.id.measure_field_values_table))
                .getChildAt(index).findViewById(R.id.measure_field_value);
    }

    /**
     * The text of a vector row's mean box.
     */
    private static String mean(Activity a, int index) {
        return ((EditText) row(a, index).findViewById(R.id.measure_field_vector_mean)).getText().toString();
    }

    /**
     * Sets Adults and the Counts cells to 1, 2 and 3; Damage and Stage keep their defaults.
     */
    private static void fill(Activity a, String adults) {
        input(a, 0).setText(adults);
        for (int i = 0; i < 3; i++) cell(a, i).setText("" + (i + 1));
    }

    /** Runs the background mean check and what it posts back. */
    private static void runCheck(PlagueMeasure form) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about two seconds), while measureCheckTask is set,
        // idling the main looper so posted results run. A task that never ends just stops the
        // loop, and the assertions that follow fail.
        for (int i = 0; i < 100 && form.measureCheckTask != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever the task posted as it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Measurement> stored() {
        // Local measurements carry negative ids, taken from the data context's sequence, so this
        // filter keeps out the positive-id history rows.
        ApplicationBase.getDataContext().measurementSet.fill("swofi_id < 0", null, null);
        return ApplicationBase.getDataContext().measurementSet;
    }

    private static long adults(Measurement m) {
        for (com.sylerio.plaguemanagement.model.entities.Measure measure : m.getMeasures()) {
            // Returns the long value of the Adults measure, or -1 when the measurement has none.
            if (measure.getFieldId() == MeasureData.ADULTS) return measure.getLongMeasure().getLongValue();
        }
        return -1;
    }

    @Test
    public void opensTheFieldsInOrderWithTheEarlierLocalValues() {
        // A local measurement of today with Adults 4, which the sheet is expected to preload.
        MeasureData.measurement(-5L, 4L, 0);
        PlagueMeasureSheet form = open();

        ViewGroup rows = form.findViewById(R.id.measure_fields);
        // Six rows: the four fields, Observations, and the row holding the position button.
        assertEquals(6, rows.getChildCount());
        String[] labels = {"Adults", "Counts", "Damage", "Stage", "Observations"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) row(form, i).findViewById(R.id.measure_field_key)).getText().toString());
        }
        assertEquals("4", input(form, 0).getText().toString());
        // The Stage spinner holds the three list values A, B and C.
        assertEquals(3, ((Spinner) row(form, 3).findViewById(R.id.measure_spinner_field_value)).getCount());
        assertEquals("Olive fly", ((TextView) form.findViewById(R.id.measurement_title_text)).getText().toString());
    }

    @Test
    public void vectorMeanFollowsTheValuesAndNotMeasurableDisablesTheInputs() {
        PlagueMeasureSheet form = open();
        cell(form, 0).setText("2");
        cell(form, 1).setText("5");
        // The empty third cell is left out of the mean: (2 + 5) / 2 = 3.5, where averaging over
        // all three cells would give 7 / 3.
        assertEquals("3.5", mean(form, 1));
        assertTrue(form.pendingChanges);

        CheckBox notMeasurable = form.findViewById(R.id.measure_check_value);
        // Checking "not measurable" disables and clears the inputs and empties the spinner;
        // unchecking refills it with three entries.
        notMeasurable.performClick();
        Spinner stage = row(form, 3).findViewById(R.id.measure_spinner_field_value);
        assertFalse(input(form, 0).isEnabled());
        assertEquals("", cell(form, 0).getText().toString());
        assertEquals(0, stage.getCount());
        notMeasurable.performClick();
        assertTrue(input(form, 0).isEnabled());
        assertEquals(3, stage.getCount());
    }

    @Test
    public void savesANewMeasurementAndReturnsResult3() throws Exception {
        PlagueMeasureSheet form = open();
        // The new measurement takes the current sequence id, and the sequence then drops by one.
        long sequence = ApplicationBase.getDataContext().getSequenceId();
        fill(form, "5");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        List<Measurement> saved = stored();
        assertEquals(1, saved.size());
        Measurement m = saved.get(0);
        assertEquals(sequence, (long) m.getId());
        assertEquals(sequence - 1, (long) ApplicationBase.getDataContext().getSequenceId());
        assertEquals(MeasureData.PLOT, (long) m.getPlot());
        // One measure for each of the four fields.
        assertEquals(4, m.getMeasures().size());
        assertEquals(5L, adults(m));
        // Success returns result code 3 with the plague id and finishes the sheet.
        assertEquals(3, shadowOf(form).getResultCode());
        assertEquals(MeasureData.PLAGUE, shadowOf(form).getResultIntent().getLongExtra("plagueID", 0));
        assertTrue(form.isFinishing());
    }

    @Test
    public void aValueFarAboveTheHistoryMeanAsksBeforeSaving() throws Exception {
        // History rows with swofi ids 1 to 3 hold Adults 2, one to three days old; an entry of 10
        // against a mean of 2 is flagged.
        for (int i = 1; i <= 3; i++) MeasureData.measurement(i, 2L, i);
        PlagueMeasureSheet form = open();
        fill(form, "10");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Nothing is stored until the positive button confirms the value.
        assertTrue(stored().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().size());
        assertEquals(3, shadowOf(form).getResultCode());
    }

    @Test
    public void fewerPositiveHistoryValuesThanTheMinimumAreAveraged() throws Exception {
        // Two positive values (2, 2) and one zero; the 5 entered is still flagged, so the dialog
        // shows and nothing is stored.
        MeasureData.measurement(1, 2L, 1);
        MeasureData.measurement(2, 2L, 2);
        MeasureData.measurement(3, 0L, 3);
        PlagueMeasureSheet form = open();
        fill(form, "5");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void leavingDuringTheCheckCancelsItWithoutSaving() throws Exception {
        ActivityController<PlagueMeasureSheet> controller =
                Robolectric.buildActivity(PlagueMeasureSheet.class, MeasureData.form()).setup();
        fill(controller.get(), "5");
        controller.get().findViewById(R.id.measurement_save_button).performClick();
        // The activity is torn down before the check runs out; idling afterwards must not save
        // anything.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aFailedDatabaseWriteIsReportedAsAFailedSave() throws Exception {
        PlagueMeasureSheet form = open();
        // The trigger aborts every insert into the measurement table, so the save fails with
        // result code 2 and the save-error toast.
        ApplicationBase.getDataContext().getDatabase().execSQL("CREATE TRIGGER full BEFORE INSERT ON "
                + ApplicationBase.getDataContext().getTableName(Measurement.class)
                + " BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        fill(form, "5");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        assertEquals(2, shadowOf(form).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.measure_form_error_save)));
    }

    @Test
    public void theCheckChoiceHighlightsTheFlaggedValueAndKeepsTheFormOpen() throws Exception {
        for (int i = 1; i <= 3; i++) MeasureData.measurement(i, 2L, i);
        PlagueMeasureSheet form = open();
        fill(form, "10");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        // The neutral choice keeps the sheet open, stores nothing and highlights the flagged
        // Adults label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored().isEmpty());
        assertFalse(form.isFinishing());
        assertEquals(form.getResources().getColor(R.color.measure_key_text_color_highlight),
                ((TextView) row(form, 0).findViewById(R.id.measure_field_key)).getCurrentTextColor());
    }

    @Test
    public void refusedPermissionsSwitchOffCameraAndPositionButtons() {
        // Denied before opening, so the sheet asks for all four permissions; the callback then
        // reports each one refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlagueMeasureSheet form = open();
        String[] asked = shadowOf(form).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        form.onRequestPermissionsResult(9999, asked, denied);

        assertFalse(form.cameraEnabled);
        // The position button in row 5 is hidden once location is refused.
        assertEquals(View.GONE, row(form, 5).findViewById(R.id.measure_field_button).getVisibility());
    }

    @Test
    public void anIncompleteFormIsNotSaved() throws Exception {
        PlagueMeasureSheet form = open();
        // An empty Adults value blocks the save, shows a dialog and highlights the Adults label.
        fill(form, "");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        assertTrue(stored().isEmpty());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(form.getResources().getColor(R.color.measure_key_text_color_highlight),
                ((TextView) row(form, 0).findViewById(R.id.measure_field_key)).getCurrentTextColor());
    }

    @Test
    public void updatesTheExistingLocalMeasurement() throws Exception {
        // A local measurement of today with id -5 exists, so saving updates it in place and stores
        // no second row.
        MeasureData.measurement(-5L, 4L, 0);
        PlagueMeasureSheet form = open();
        fill(form, "6");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);

        List<Measurement> saved = stored();
        assertEquals(1, saved.size());
        assertEquals(-5L, (long) saved.get(0).getId());
        assertEquals(6L, adults(saved.get(0)));
        assertEquals(3, shadowOf(form).getResultCode());
    }

    @Test
    public void onlyTheFieldsEnabledForThePlagueAreShown() {
        // Writes the raw Plot table; with this setting only fields 101 and 103 (Adults, Damage)
        // remain, and with the two fixed rows that makes four.
        ApplicationBase.getDataContext().getDatabase().execSQL("UPDATE Plot SET plague_order = '5, 7', "
                + "enabled_plague_fields = '[1],[101,103]'");
        PlagueMeasureSheet form = open();
        assertEquals("Adults", ((TextView) row(form, 0).findViewById(R.id.measure_field_key)).getText().toString());
        assertEquals("Damage", ((TextView) row(form, 1).findViewById(R.id.measure_field_key)).getText().toString());
        assertEquals(4, ((ViewGroup) form.findViewById(R.id.measure_fields)).getChildCount());
    }

    /** Takes a photo through the camera button and the camera's answer. */
    private static void takePhoto(PlagueMeasureSheet form) throws Exception {
        // The capture intent has to carry EXTRA_OUTPUT, the file the camera is expected to write.
        form.findViewById(R.id.measurement_photo_button).performClick();
        Intent capture = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The registered camera writes nothing, so a 300x200 PNG is put at photoPath before the OK
        // result arrives.
        try (FileOutputStream out = new FileOutputStream(form.photoPath)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void takesViewsDeletesAndDescribesPhotos() throws Exception {
        PlagueMeasureSheet form = open();
        takePhoto(form);

        ViewGroup photos = form.findViewById(R.id.measure_photos);
        assertEquals(1, photos.getChildCount());
        // Tapping the thumbnail opens PhotoViewer; building it shows it stays open for that
        // intent.
        photos.getChildAt(0).findViewById(R.id.measure_photo).performClick();
        Intent viewer = shadowOf(form).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(PhotoViewer.class, viewer).setup().get().isFinishing());

        // Deleting asks for confirmation, then removes both the thumbnail and the photo row.
        photos.getChildAt(0).findViewById(R.id.measure_photo_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, photos.getChildCount());
        ApplicationBase.getDataContext().measurementPhotoSet.fill();
        assertTrue(ApplicationBase.getDataContext().measurementPhotoSet.isEmpty());

        takePhoto(form);
        ((EditText) photos.getChildAt(0).findViewById(R.id.measure_photo_tag)).setText("Leaf damage");
        fill(form, "5");
        form.findViewById(R.id.measurement_save_button).performClick();
        runCheck(form);
        assertTrue(stored().get(0).getHasPhotos());
        ApplicationBase.getDataContext().measurementPhotoSet.fill();
        MeasurementPhoto photo = ApplicationBase.getDataContext().measurementPhotoSet.get(0);
        assertEquals("Leaf damage", photo.getDescription());
        // Saving marks the photo SAVED and sets hasPhotos on the measurement.
        assertEquals(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal(), photo.getPhotoStatus());
    }

    @Test
    public void addsTheCurrentPositionToTheObservations() {
        PlagueMeasureSheet form = open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-0.88);
        fix.setLatitude(41.65);
        // The simulated fix is delivered on the main looper, which is why it is idled before
        // checking the button.
        shadowOf(form.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        View button = row(form, 5).findViewById(R.id.measure_field_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Each press appends a numbered line "GPS n: longitude, latitude", so two presses give two
        // lines joined by a newline.
        button.performClick();
        button.performClick();
        assertEquals("GPS 1: -0.88, 41.65\nGPS 2: -0.88, 41.65", input(form, 4).getText().toString());
    }

    @Test
    public void backLeavesWithResult1AndChangesGoThroughTheDiscardDialog() throws Exception {
        PlagueMeasureSheet form = open();
        // An untouched sheet leaves at once with RESULT_FIRST_USER, which is 1.
        form.onBackPressed();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        PlagueMeasureSheet edited = open();
        input(edited, 0).setText("3");
        takePhoto(edited);
        // With changes and a photo, back asks first; confirming discards both, deleting the photo
        // file and its row.
        edited.onBackPressed();
        assertFalse(edited.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(edited).getResultCode());
        assertTrue(edited.isFinishing());
        assertFalse(new java.io.File(edited.photoPath).exists());
        ApplicationBase.getDataContext().measurementPhotoSet.fill();
        assertTrue(ApplicationBase.getDataContext().measurementPhotoSet.isEmpty());
    }

    @Test
    public void typedValuesPhotosAndEachVectorMeanSurviveRecreation() throws Exception {
        // Adds a fifth field, Eggs, a LongVector of length 2, which takes row 4 and moves
        // Observations down.
        MeasureData.field(5, 105L, "eggs", "Eggs", "LongVector", 2, null);
        ActivityController<PlagueMeasureSheet> controller =
                Robolectric.buildActivity(PlagueMeasureSheet.class, MeasureData.form()).setup();
        takePhoto(controller.get());
        ViewGroup photos = controller.get().findViewById(R.id.measure_photos);
        ((EditText) photos.getChildAt(0).findViewById(R.id.measure_photo_tag)).setText("Trampa llena");
        input(controller.get(), 0).setText("8");
        // Counts cells 1.5, empty and 3 give a mean of (1.5 + 3) / 2 = 2.25; the Eggs cells 1 and
        // 9 give 5.
        cell(controller.get(), 0).setText("1.5");
        cell(controller.get(), 2).setText("3");
        TableLayout eggs = row(controller.get(), 4).findViewById(R.id.measure_field_values_table);
        ((EditText) eggs.getChildAt(0).findViewById(R.id.measure_field_value)).setText("1");
        ((EditText) eggs.getChildAt(1).findViewById(R.id.measure_field_value)).setText("9");
        // Recreation has to keep the typed values, both means, pendingChanges and the tagged
        // photo.
        controller.recreate();
        assertEquals("8", input(controller.get(), 0).getText().toString());
        assertEquals("3", cell(controller.get(), 2).getText().toString());
        assertEquals("2.25", mean(controller.get(), 1));
        assertEquals("5", mean(controller.get(), 4));
        assertTrue(controller.get().pendingChanges);
        photos = controller.get().findViewById(R.id.measure_photos);
        assertEquals(1, photos.getChildCount());
        assertEquals("Trampa llena", ((EditText) photos.getChildAt(0).findViewById(R.id.measure_photo_tag)).getText().toString());

        // fill overwrites the restored values before saving, so this checks that the restored
        // photo is still saved.
        fill(controller.get(), "5");
        controller.get().findViewById(R.id.measurement_save_button).performClick();
        runCheck(controller.get());
        assertTrue(stored().get(0).getHasPhotos());
        ApplicationBase.getDataContext().measurementPhotoSet.fill();
        assertEquals(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal(),
                ApplicationBase.getDataContext().measurementPhotoSet.get(0).getPhotoStatus());
    }

    @Test
    public void withReadRefusedARecreatedFormShowsNoPhotos() throws Exception {
        // Only read access is refused; the callback below reports it denied and the rest granted,
        // so a photo can still be taken.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PlagueMeasureSheet> controller =
                Robolectric.buildActivity(PlagueMeasureSheet.class, MeasureData.form()).setup();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = Manifest.permission.READ_EXTERNAL_STORAGE.equals(asked[i])
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        controller.get().onRequestPermissionsResult(9999, asked, results);
        takePhoto(controller.get());
        // After recreation no thumbnail is restored while read access is refused.
        controller.recreate();
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.measure_photos)).getChildCount());
    }
}
