/*
 * Runs a form for measuring one plague on one plot. onCreate loads the plot and plague from the
 * plotID and plagueID extras, builds a row for each enabled field, then adds plot comments,
 * observations and save-location rows. Every field row carries its Field as view tag, and the
 * save, clear, enable and state passes all walk fieldContainer's children by that tag. The header
 * click checks the numeric inputs, then saveLocation and saveMeasurement write the measurement and
 * its typed measures through the shared data context. Camera photos are stored as rows at once and
 * tracked until saved or discarded.
 */
package com.sylerio.plaguemanagement;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.util.LongSparseArray;

import common.core.base.CancelClickListener;
import common.app.utils.ConnectivityUtils;
import common.core.base.DeletePhotoClickListener;
import common.core.base.LocationListener;
import common.core.base.PermissionDeniedListener;
import common.core.base.PermissionGrantedListener;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;
import app.common.util.NumberParser;
import com.mobandme.ada.q.Delete;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.Field.FieldType;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity passes itself to the permission, photo-delete and cancel listeners, and all of its
 * state is in public fields, so any code holding the activity can read and change the form.
 * Subclasses can adjust behaviour through the empty hooks bindFieldView, unbindFieldView,
 * bindFieldListener, clearState and onMeasuresFilled. They can also override checks such as
 * showsPlotComments and isFieldMissing, which the save, fill and build passes consult for every
 * row.
 */
@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {
    // Requested above API 16.
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            // Storage is used for photos.
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Requested on API 16 and below.
    private static final String[] REQUIRED_PERMISSIONS_LEGACY = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Keeps a value-list spinner's complete list and the position to restore. When fields are
     * disabled, setFieldsEnabled stores the spinner's position here and empties its adapter. When
     * they are enabled again, it rebuilds the adapter from these values. While the spinner is
     * empty, onSaveInstanceState and restoreState read and write selectedPosition here instead of
     * on the spinner.
     */
    public class FieldNameList {

        public ArrayList<String> values = new ArrayList<>();
        public int selectedPosition;

        /**
         * Values are copied one by one into this object's own list. Later changes to the caller's
         * list therefore do not reach the stored copy. Such changes include clearing a spinner
         * adapter built on that list, or onCreate replacing the list with a trimmed sublist.
         */
        public FieldNameList(Long fieldId, ArrayList<String> values, int selectedPosition) {
            for (String value : values) {
                this.values.add(value);
            }
            this.selectedPosition = selectedPosition;
        }
    }

    /**
     * Set as the tag of a field's history button and read back by the history click listener built
     * in onCreate, which copies these ids and the plague name into the History intent. The input
     * whose current value is sent along is stored under the separate tag key R.id.field_text_tag
     * on the same button.
     */
    public static class HistoryTag {
        public Long plotId;
        public Long plagueId;
        public Long fieldId;
        public String plagueName;

        public HistoryTag(Long plotId, Long fieldId, Long plagueId, String plagueName) {
            this.fieldId = fieldId;
            this.plotId = plotId;
            this.plagueId = plagueId;
            this.plagueName = plagueName;
        }
    }

    /**
     * Request codes are these ordinals. startActivityForResult is called with ordinal(), and
     * onActivityResult maps the code back with values()[requestCode]. Every request this activity
     * starts for a result must therefore use one of these constants, because the code indexes the
     * values array directly.
     */
    public enum RequestCode {
        LOCATOR,
        ACTION_IMAGE_CAPTURE,
        REQUEST_ENABLE_LOCATION
    }

    /**
     * Number given to the next coordinates entry appended to the observations. onCreate starts it
     * at 1, and the save-location button uses it and raises it. fillMeasurementViews and
     * restoreState move it to one past the last number already present in the comments.
     * onSaveInstanceState writes it, defaulting to 1 when it is null.
     */
    public Integer coordsCommentNumber;
    // Menu item for the measurement history
    public MenuItem historyItem;
    /**
     * Last toast shown for a truncated field label. cancelToast hides it before dialogs,
     * navigation or new activities so it does not stay over them.
     */
    public Toast toast;
    public TextView infoText;
    /**
     * Keywords from R.array.custom_param_field_name_list, or null when that array cannot be read.
     * matchesNameKeyword lowercases the field name but not the keywords, so only keywords written
     * in lower case can ever match.
     */
    public List<String> fieldNames;
    /**
     * Longest observations text for which the save-location button stays enabled. onCreate sets it
     * from the maximum text length minus the size of one coordinates entry, so one more entry
     * still fits.
     */
    public int availableCommentChars;
    /**
     * False until refreshFields first runs. While it is false, onResume requests all permissions
     * through ConnectivityUtils. Once it is true, onResume only re-checks the permissions one by
     * one and updates the feature flags.
     */
    public boolean fieldsRefreshed;
    public boolean permissionRequestPending;
    /**
     * FileProvider authority from R.string.config_provider_authority. The camera click builds the
     * output URI for the photo file with it, so it must match a provider that can serve the app's
     * external pictures directory.
     */
    public String authority;
    /**
     * Names from R.array.custom_behaviour_param_field_name_list, or null if that array cannot be
     * read. isInFieldNames compares them with field names ignoring case, and onCreate passes each
     * matching row to bindFieldView.
     */
    public String[] customParamFieldNames;
    /**
     * Current plot being measured.
     */
    public Plot plot;
    /**
     * Set by loadPlague from the plagueID extra. getPlagueId, the history tags and every query
     * that filters by plague read it, so none of them works before loadPlague has run.
     */
    public Plague plague;
    /**
     * Fields shown on the form, in PlagueField sort_order, added through updateFields and
     * addField. It stays null until the first field is added, so onCreate's loop over getFields
     * needs loadPlague to have added at least one.
     */
    public ArrayList<Field> fields;
    /**
     * Clickable save header taken from R.id.measurement_save_button. Its click listener, set in
     * onCreate, checks the form for missing values and then saves with the current location.
     */
    public LinearLayout headerLayout;
    /**
     * Photo button. onCreate disables it when hasCamera is false, and refreshFields then sets its
     * enabled state from cameraEnabled on each refresh.
     */
    public ImageButton cameraButton;
    /**
     * Dynamic field container.
     */
    public ViewGroup fieldContainer;
    /**
     * Holds one inflated measure_photo view per photo, each tagged with its MeasurementPhoto.
     * savePhotos, onSaveInstanceState and the removal paths read photos from these views, not from
     * the database, so a photo removed from here is left out of the next save.
     */
    public ViewGroup photoContainer;
    /**
     * Row that holds the save-location button. It is added without a Field tag, so every loop that
     * reads row tags treats it as a missing field and skips it.
     */
    public View saveLocationRow;
    /**
     * Observations row built in onCreate. It is tagged with a synthetic Field named like the
     * observations field, which lets isObservationsField find it; its input is commentsEditText.
     */
    public View commentsRow;
    /**
     * First input to receive focus: the first cell of the first numeric or text vector, or else
     * the first spinner or text field. It falls back to the observations edit text. Boolean rows
     * never set it.
     */
    public View firstFocusView;
    /**
     * True when stored photos may be shown: set from the storage read permission, or forced on API
     * 16 and below. restoreState builds photo views only while it is true, and tapping a photo
     * opens the viewer only while it is true.
     */
    public boolean photosLoaded;
    /**
     * True only when both the camera and the storage write permissions were granted. While it is
     * false, the camera button click does nothing beyond cancelling the toast.
     */
    public boolean cameraEnabled;
    /**
     * Tracks whether fine location permission is granted. It decides whether the save-location
     * button is shown, and whether onResume starts and onPause stops the shared locator.
     */
    public boolean addButtonVisible;
    // Value list spinners have their values and preselected option stored here with id as key.
    public LongSparseArray<FieldNameList> entries = new LongSparseArray<>();
    /**
     * Current measurement that is being modified/added.
     */
    public Measurement currentMeasurement = null;
    /**
     * Path of the file handed to the camera. onActivityResult decodes and stores that path, and
     * the instance state keeps it so a result arriving after recreation still finds the file. An
     * empty string means no photo was started.
     */
    public String photoPath = "";
    /**
     * Time in milliseconds when the camera was launched, used as the photo's date. A null value
     * makes onActivityResult use the current time instead.
     */
    public Long photoDate = null;
    /**
     * Saved photos removed from the photo container, whose files and records are deleted when the
     * measurement is saved.
     */
    public ArrayList<MeasurementPhoto> photosToDelete = new ArrayList<>();
    // Views of photos that are not saved yet.
    public ArrayList<View> unsavedPhotoViews = new ArrayList<>();
    public ArrayList<Long> newPhotoIds = new ArrayList<>();
    // Set when a photo that is not saved yet is shown.
    public boolean pendingChanges = false;
    // for unsaved data
    public boolean hasUnsavedState = false;
    /**
     * Mirrors the not-measurable checkbox through its listener and is saved and restored with the
     * instance state. saveMeasurement reads the checkbox itself, while the header check,
     * onSaveInstanceState and onMeasurementSaved read this field.
     */
    public boolean notMeasurable = false;
    /**
     * Set by loadPlague when the plague has stored measurements on this plot. onCreateOptionsMenu
     * uses it to decide whether the history item gets an active icon and a click listener.
     */
    public boolean hasMeasurements = false;
    /**
     * Labels the header check marked as missing. A plain field adds its label; a vector cell adds
     * the field label, a hyphen and the cell label. The list is saved as its toString form so
     * restoreState can colour the same labels again.
     */
    public ArrayList<String> highlightedFields = new ArrayList<>();
    // Adds the notification status flag to the result intent when set.
    public boolean notificationsStatusChanged = false;
    // The save-location button, shown with the location permission.
    public ImageButton saveLocationButton;
    /**
     * Names from R.array.phenologic_state_name_list. Fields whose name matches one of them,
     * ignoring case, get no row and are only passed to bindFieldListener.
     */
    public List<String> skippedFieldNames;
    /**
     * Edit text of the plot comments row, set up as a text input. It exists only when
     * showsPlotComments is true.
     */
    public EditText bottomEditText;
    /**
     * Edit text of the observations row. Its watcher keeps the save-location button state in step
     * with the text length, and the not-measurable checkbox moves focus to it.
     */
    public EditText commentsEditText;
    /**
     * Plot comments row, or null when showsPlotComments is false. fillMeasurementViews writes the
     * stored plot comments or the elementComments extra into it.
     */
    public View plotCommentsRow;
    /**
     * Read from the isPhenologicState intent extra. When it is true, value-list spinners whose
     * field name matches a keyword are trimmed to start at the last recorded value.
     */
    public boolean isPhenologicState = false;
    /**
     * Read from R.integer.config_fill_unmeasured_value in onCreate.
     */
    public int fillUnmeasuredValue = 0;

    /**
     * Asks before deleting one photo view. OK goes to DeletePhotoClickListener with that view, and
     * cancel goes to CancelClickListener. Only photos still in the not-saved state go through this
     * dialog; the delete button removes saved ones directly.
     */
    public static void showDeletePhotoDialog(PlagueMeasureBase base, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                base,
                ConnectivityUtils.getAlertDialogThemeResource().intValue());
        builder.setTitle(R.string.alert_dialog_title_delete_photo);
        builder.setMessage(R.string.alert_dialog_msg_delete_photo);
        builder.setPositiveButton(android.R.string.ok, new DeletePhotoClickListener(base, view));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(base));
        builder.create().show();
    }

    /**
     * Empties every row's inputs and re-enables them, then removes every photo view. Spinner
     * selections are never changed. In vector tables only the first vectorLength cells are
     * visited, so a numeric vector's mean cell keeps its text.
     */
    public void clearMeasureFields() {
        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
            View fieldLayout = fieldContainer.getChildAt(i);
            Field measureField = (Field) fieldLayout.getTag();
            Integer vectorLength = null;
            Field.FieldType fieldType;
            // Rows without a Field tag, such as the save-location row, get no type and fall
            // through to the plain edit text or checkbox branch.
            if (measureField != null) {
                fieldType = measureField.getFieldType();
                vectorLength = measureField.getVectorLength();
            } else {
                fieldType = null;
            }
            if (vectorLength != null && vectorLength > 0) {
                TableLayout table = fieldLayout.findViewById(R.id.measure_field_values_table);
                // Cells are found by position, so the table must hold at least vectorLength
                // children. A numeric vector's mean row sits at index vectorLength and is never
                // reached by this loop.
                if (table != null && table.getChildCount() > 0 && table.getChildCount() >= vectorLength) {
                    int length = vectorLength;
                    for (int tableChildIndex = 0; tableChildIndex < length; tableChildIndex++) {
                        View tableChild = table.getChildAt(tableChildIndex);
                        if (tableChild != null) {
                            if (fieldType != Field.FieldType.BooleanVector) {
                                View valueEdit = tableChild.findViewById(R.id.measure_field_value);
                                if (valueEdit != null) {
                                    ((EditText) valueEdit).setText("");
                                    valueEdit.setEnabled(true);
                                }
                            } else {
                                CheckBox cb = tableChild.findViewById(R.id.measure_bool_field_value);
                                if (cb != null) {
                                    cb.setChecked(false);
                                    cb.setEnabled(true);
                                }
                            }
                        }
                    }
                }
            } else {
                // A plain row has either an edit text or a checkbox, so the checkbox is only
                // looked up when no edit text was found.
                View valueEdit = fieldLayout.findViewById(R.id.measure_field_value);
                if (valueEdit != null) {
                    ((EditText) valueEdit).setText("");
                    valueEdit.setEnabled(true);
                } else {
                    View cb = fieldLayout.findViewById(R.id.measure_bool_field_value);
                    if (cb != null) {
                        ((CheckBox) cb).setChecked(false);
                        cb.setEnabled(true);
                    }
                }
            }
        }
        // Only the views go. The photo rows and image files stay as they are, and photosToDelete
        // and unsavedPhotoViews are not touched here.
        photoContainer.removeAllViews();
    }

    /**
     * Returns the plague name used as the screen title, or an empty string for a null plague. The
     * plot must be loaded first, because the enabled fields come from the plot's plague order and
     * enabled field groups. An empty plague result makes get(0) throw, and onCreate's outer
     * handler turns that into an error result.
     */
    public String loadPlague() {
        String title;
        String plagueName;
        ObjectSet<Plague> plagueSet = ApplicationBase.getDataContext().plagueSet;
        Plague loadedPlague = (Plague) new Select().from(Plague.class).where(
                "swofi_id = " + (Long) getIntent().getExtras().get("plagueID")).execute(plagueSet).get(0);
        this.plague = loadedPlague;
        if (loadedPlague != null) {
            plagueName = loadedPlague.getName();
        } else {
            plagueName = "";
        }
        title = plagueName;

        // Load fields for selected plague in this plot.
        List<Entity> fields = new Select()
                .from(PlagueField.class)
                .where("plague_id = " + this.plague.getId())
                .orderBy("sort_order ASC")
                .execute(ApplicationBase.getDataContext().plagueFieldSet);
        // With no PlagueField rows, updateFields is not called and the fields list is left as it
        // was.
        if (fields != null && fields.size() > 0) {
            int index = -1;
            ArrayList<Long> enabledFieldIds = null;
            // If enabled field ids or plague indexes empty, there is no point.
            if ((plot.getPlagueOrder() != null && !plot.getPlagueOrder().isEmpty()) &&
                    (plot.getEnabledPlagueFields() != null && !plot.getEnabledPlagueFields().isEmpty())) {
                // The plague order is a comma list of plague ids, and this plague's position in it
                // picks which enabled-field group applies. For an order of 12, 7, 30 and plague 7
                // the index is 1. An id that fails to parse is logged and skipped. A plague
                // missing from the list leaves the index at -1.
                String[] plagueIds = plot.getPlagueOrder().split(",");
                for (int plagueIndex = 0; plagueIndex < plagueIds.length; plagueIndex++) {
                    try {
                        long orderedPlagueId = Long.parseLong(plagueIds[plagueIndex].trim());
                        // Get index of plague in this plot.
                        if (orderedPlagueId == this.plague.getId().longValue()) {
                            index = plagueIndex;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If plague found in the plague order list.
            if (index >= 0) {
                // Enabled fields are stored as "[id,id],[id,id]", one bracketed group per plague.
                String[] enabledIndexes = plot.getEnabledPlagueFields().split("],");
                // If there is info for this plague.
                if (index < enabledIndexes.length) {
                    String enabledIndexesStringWithBrackets = enabledIndexes[index].trim();
                    if (!enabledIndexesStringWithBrackets.isEmpty()) {
                        // Splitting on "]," leaves a leading bracket on every group and a trailing
                        // one only on the last. For [1,2],[3,4] the parts are "[1,2" and "[3,4]".
                        // Index 0 drops one character to give "1,2", while index 1, the last,
                        // drops both ends to give "3,4". Each result is then split on commas.
                        String[] enabledIndexesString = (index < enabledIndexes.length - 1 ?
                                enabledIndexesStringWithBrackets.substring(1) :
                                enabledIndexesStringWithBrackets.substring(1,
                                        enabledIndexesStringWithBrackets.length() - 1)).split(",");
                        // Once a group is found, the list exists even if none of its ids parse,
                        // and updateFields then adds no field at all. When no group applies, the
                        // list stays null and every field is added.
                        enabledFieldIds = new ArrayList<>();
                        for (String enabledIndex : enabledIndexesString) {
                            try {
                                enabledFieldIds.add(Long.valueOf(Long.parseLong(enabledIndex.trim())));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            updateFields(fields, enabledFieldIds);
        }

        // Check for measurements available.
        List<Entity> resultMeasurements = findMeasurements(this.plague.getId().longValue());
        if (resultMeasurements != null && resultMeasurements.size() > 0) {
            this.hasMeasurements = true;
        } else {
            this.hasMeasurements = false;
        }

        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the location settings re-enables the shared location listener, if there
        // is one. A camera result with RESULT_OK stores and shows the photo at photoPath. Any
        // other result code stores nothing, and the file path is simply left behind in photoPath.
        switch (RequestCode.values()[requestCode]) {
            case LOCATOR:
                LocationListener locationListener = ApplicationBase.locationListener;
                if (locationListener != null) {
                    locationListener.setEnabled(true);
                }
                break;
            case ACTION_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    MeasurementPhoto mp = new MeasurementPhoto();
                    // Takes the next id from the data context's sequence and lowers the sequence
                    // by one. saveMeasurement uses the same scheme for new measurements, so ids
                    // issued here and there differ.
                    Long sequenceId = ApplicationBase.getDataContext().getSequenceId();
                    mp.setId(sequenceId);
                    ApplicationBase.getDataContext().setSequenceId(sequenceId - 1L);
                    mp.setPlot(plot.getId());
                    mp.setPlague(getPlagueId());
                    mp.setPath(photoPath);
                    // Decoding with inJustDecodeBounds reads only the image size without loading
                    // pixels. When the file is missing or unreadable, the decoder reports both
                    // sizes as -1. A size above 1 in both directions is required, so such a photo
                    // is neither stored nor shown.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoPath, options);
                    int width = options.outWidth;
                    if (width > 1 && options.outHeight > 1) {
                        mp.setWidth(width);
                        mp.setHeight(options.outHeight);

                        Date actualPhotoDate = new Date();
                        if (photoDate != null) {
                            actualPhotoDate.setTime(photoDate);
                        }
                        mp.setDate(actualPhotoDate);

                        try {
                            // Both counts are taken over every MeasurementPhoto row, not only this
                            // plot's. A database error is logged and shows the same toast as a
                            // count mismatch.
                            List<Entity> measurementPhotos = new Select().from(MeasurementPhoto.class).execute(
                                    ApplicationBase.getDataContext().measurementPhotoSet);
                            int initialPhotoCount = measurementPhotos != null ? measurementPhotos.size() : 0;
                            new Insert().into(MeasurementPhoto.class).values(mp).execute(
                                    ApplicationBase.getDataContext().measurementPhotoSet);
                            measurementPhotos = new Select().from(MeasurementPhoto.class).execute(
                                    ApplicationBase.getDataContext().measurementPhotoSet);
                            int finalPhotoCount = measurementPhotos != null ? measurementPhotos.size() : 0;
                            // The photo counts as stored only if exactly one row was added.
                            if (initialPhotoCount + 1 != finalPhotoCount) {
                                Toast.makeText(
                                        this,
                                        getString(R.string.measure_photo_db_store),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The view is added only after the row is confirmed. addPhotoView
                                // raises pendingChanges and tracks the view when the photo is in
                                // the not-saved state.
                                addPhotoView(mp, true);
                            }
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.measure_photo_db_store), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        cancelToast();
        // With pending changes, the discard dialog decides what happens. Otherwise the caller
        // receives RESULT_FIRST_USER, plus the notifications flag when set, and the dispatcher
        // carries out the default back handling.
        if (this.pendingChanges) {
            showDiscardDialog();
        } else {
            Intent result = new Intent();
            if (this.notificationsStatusChanged) {
                result.putExtra("field_notifications_status_changed", true);
            }
            setResult(RESULT_FIRST_USER, result);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow follows the same rule as back but finishes directly. Every item,
        // including home, still goes through the superclass for the returned value.
        if (itemId == android.R.id.home) {
            cancelToast();
            if (this.pendingChanges) {
                showDiscardDialog();
            } else {
                Intent result = new Intent();
                if (this.notificationsStatusChanged) {
                    result.putExtra("field_notifications_status_changed", true);
                }
                setResult(RESULT_FIRST_USER, result);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Runs only when location permission was held. locatorListeners is a count kept in
        // ApplicationBase; it is lowered here but never below zero. The shared listener is stopped
        // whatever the count.
        if (addButtonVisible && ApplicationBase.locationListener != null) {
            int listeners = ApplicationBase.locatorListeners;
            if (listeners > 0) {
                listeners--;
                ApplicationBase.locatorListeners = listeners;
            }
            ApplicationBase.locationListener.stop();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9999 is the code onResume passes to ConnectivityUtils.requestPermissions; results for
        // any other code are ignored.
        if (requestCode == 9999) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
            // Captured before the loop below overwrites addButtonVisible. The location manager is
            // therefore created only when location was not already held and no manager exists yet.
            boolean locationPermittedBefore = this.addButtonVisible;

            boolean cameraPermitted = false;
            boolean writePermitted = false;
            int permissionIndex = 0;
            // permissions and grantResults are parallel arrays, so the index advances with each
            // result. Location sets addButtonVisible directly, read sets photosLoaded, and camera
            // and write are combined below. Any permission not listed is ignored.
            for (int result : grantResults) {
                String permission = permissions[permissionIndex++];
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        this.addButtonVisible = result == PackageManager.PERMISSION_GRANTED;
                        break;
                    case Manifest.permission.CAMERA:
                        cameraPermitted = result == PackageManager.PERMISSION_GRANTED;
                        break;
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        this.photosLoaded = result == PackageManager.PERMISSION_GRANTED;
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        writePermitted = result == PackageManager.PERMISSION_GRANTED;
                        break;
                    default:
                        break;
                }
            }
            // Read permission is only requested above API 16.
            this.photosLoaded = this.photosLoaded || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
            // Write storage permission also required to take Camera photos.
            this.cameraEnabled = cameraPermitted && writePermitted;

            if (!locationPermittedBefore && ApplicationBase.getLocationManager() == null) {
                ApplicationBase.initLocationManager(this);
            }
            // startLocator runs only when ApplicationBase's listener count is zero.
            if (ApplicationBase.getLocatorListeners() == 0) {
                ApplicationBase.startLocator();
            }
            // Photos of the measurement loaded by fillMeasurementViews get views here, with
            // deletion allowed, once the permission results are known.
            if (this.currentMeasurement != null && this.currentMeasurement.getPhotos() != null
                    && this.currentMeasurement.getPhotos().size() > 0) {
                for (MeasurementPhoto mp : this.currentMeasurement.getPhotos()) {
                    addPhotoView(mp, true);
                }
            }
            // refreshFields sets fieldsRefreshed, so later onResume calls skip the request and
            // only re-check the permissions.
            refreshFields();
            // Clearing permissionRequestPending lets the next onResume run its checks again.
            this.permissionRequestPending = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a permission request is pending, onResume does not ask a second time.
        if (!this.permissionRequestPending) {
            // On a first resume all permissions are asked for together, and the granted and denied
            // listeners receive the activity. API 16 and below use the legacy list, which has no
            // storage read permission.
            if (!fieldsRefreshed) {
                this.permissionRequestPending = true;
                ConnectivityUtils.requestPermissions(
                        this,
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ?
                                REQUIRED_PERMISSIONS : REQUIRED_PERMISSIONS_LEGACY,
                        9999,
                        getString(R.string.dialog_permission_needed_title),
                        getString(R.string.dialog_plague_measure_permission_needed_message),
                        new PermissionGrantedListener(this),
                        new PermissionDeniedListener(this));
            } else {
                // Later resumes turn camera and location off when their permission was revoked in
                // the system settings. A newly granted permission does not turn them back on here.
                // photosLoaded is the one flag forced true, on API 16 and below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    if (!ConnectivityUtils.hasPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE })) {
                        this.photosLoaded = false;
                    }
                } else {
                    this.photosLoaded = true;
                }

                if (!ConnectivityUtils.hasPermissions(this, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                    this.cameraEnabled = false;
                }
                if (!ConnectivityUtils.hasPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION })) {
                    this.addButtonVisible = false;
                }

                // With location permission, the location manager is created when missing and the
                // locator is started when no listener is counted. This undoes the stop done in
                // onPause.
                if (this.addButtonVisible) {
                    if (ApplicationBase.getLocationManager() == null) {
                        ApplicationBase.initLocationManager(this);
                    }
                    if (ApplicationBase.getLocatorListeners() == 0) {
                        ApplicationBase.startLocator();
                    }
                }

                refreshFields();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Field values are keyed by the field id as a string. A spinner stores its position, a
        // vector one joined string, a checkbox a boolean and a text row its text. While not
        // measurable the spinners are empty, so the position remembered in entries is saved
        // instead; a field without an entry saves 0.
        if (savedState != null) {
            savedState.putInt(
                    "coordsCommentNumber",
                    coordsCommentNumber != null ? coordsCommentNumber : 1);
            for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                View fieldLayout = fieldContainer.getChildAt(i);
                Field measureField = (Field) fieldLayout.getTag();
                if (measureField != null) {
                    Field.FieldType fieldType = measureField.getFieldType();
                    String value = "";
                    String measureKey = "" + measureField.getId();
                    if (measureField.getValueList() != null) {
                        Spinner spinner = fieldLayout.findViewById(R.id.measure_spinner_field_value);
                        int position;
                        if (notMeasurable && entries != null && entries.size() > 0) {
                            FieldNameList fieldMap = entries.get(measureField.getId().longValue());
                            position = fieldMap != null ? fieldMap.selectedPosition : 0;
                        } else {
                            position = spinner.getSelectedItemPosition();
                        }
                        savedState.putInt(measureKey, position);
                    } else {
                        Integer vectorLength = measureField.getVectorLength();
                        if (vectorLength != null && vectorLength > 0) {
                            TableLayout table = fieldLayout.findViewById(R.id.measure_field_values_table);
                            if (table != null && table.getChildCount() > 0 && table.getChildCount() >= vectorLength) {
                                int tableChildIndex = 0;
                                while (tableChildIndex < vectorLength) {
                                    View tableChild = table.getChildAt(tableChildIndex);
                                    if (tableChild != null) {
                                        if (fieldType != Field.FieldType.BooleanVector) {
                                            String tableChildValueString = ((EditText) tableChild
                                                    .findViewById(R.id.measure_field_value)).getText().toString();
                                            // A blank cell is saved as one space because
                                            // String.split drops trailing empty strings. Cells 4,
                                            // blank and 7 become 4, space and 7 joined by the
                                            // separator, and a trailing blank still keeps its
                                            // place. restoreState turns the space back into empty
                                            // text.
                                            if (tableChildValueString.isEmpty()) {
                                                tableChildValueString = " ";
                                            }
                                            value = value + tableChildValueString;
                                        } else {
                                            CheckBox cb = tableChild.findViewById(R.id.measure_bool_field_value);
                                            // A row without a checkbox still contributes false, so
                                            // the saved string keeps one value per cell.
                                            if (cb == null) {
                                                value = value + "false";
                                            } else {
                                                value = value + cb.isChecked();
                                            }
                                        }
                                        // The separator goes only between cells, so n cells give
                                        // n-1 separators.
                                        if (tableChildIndex < vectorLength - 1) {
                                            value = value + VectorMeasure.STRING_SEPARATOR;
                                        }
                                    }
                                    tableChildIndex++;
                                }
                                savedState.putString(measureKey, value);
                            }
                        } else if (fieldType == Field.FieldType.Boolean) {
                            savedState.putBoolean(
                                    measureKey,
                                    ((CheckBox) fieldLayout.findViewById(R.id.measure_bool_field_value)).isChecked());
                        } else {
                            savedState.putString(
                                    measureKey,
                                    ((EditText) fieldLayout.findViewById(R.id.measure_field_value)).getText().toString());
                        }
                    }
                }
            }
            // The list's toString form is bracketed and comma-space separated, as in [A, B].
            // restoreState drops the brackets before splitting.
            savedState.putString("highlightedFields", highlightedFields.toString());
            // Descriptions typed under each photo are written to their rows now, because the
            // bundle keeps no photo text. A database error here is only logged.
            ArrayList<Entity> photos = new ArrayList<>();
            for (int i = 0; i < photoContainer.getChildCount(); i++) {
                View photoLayout = photoContainer.getChildAt(i);
                MeasurementPhoto photo = (MeasurementPhoto) photoLayout.getTag();
                photo.setDescription(((EditText) photoLayout.findViewById(R.id.measure_photo_tag)).getText().toString());
                photo.setStatus(Entity.STATUS_UPDATED);
                photos.add(photo);
            }
            try {
                new Update(MeasurementPhoto.class).set(photos).execute(
                        ApplicationBase.getDataContext().measurementPhotoSet);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
            // The camera path and start time are kept so that a camera result delivered after
            // recreation can still find and date the file.
            if (photoPath != null) {
                savedState.putString("photo_name", photoPath);
            }
            if (photoDate != null) {
                savedState.putLong("photo_date", photoDate);
            }
            // Ids of photo views not yet saved. A view without a tag leaves 0 in its slot.
            if (unsavedPhotoViews.size() > 0) {
                long[] ids = new long[unsavedPhotoViews.size()];
                int i = 0;
                for (View photoView : unsavedPhotoViews) {
                    MeasurementPhoto mp = (MeasurementPhoto) photoView.getTag();
                    if (mp != null) {
                        ids[i] = mp.getID();
                    }
                    i++;
                }
                savedState.putLongArray("newPhotoIds", ids);
            }
            if (photosToDelete.size() > 0) {
                // A null entry leaves 0 at its position, so the array length always equals
                // photosToDelete.size().
                long[] idsToDelete = new long[photosToDelete.size()];
                int i = 0;
                for (MeasurementPhoto mp : photosToDelete) {
                    if (mp != null) {
                        idsToDelete[i] = mp.getID();
                    }
                    i++;
                }
                savedState.putLongArray("photoPendingDeletionIds", idsToDelete);
            }
            // pendingChanges is written only when true, and restoreState reads it only when the
            // key exists. A false value therefore leaves the field as it was on restore.
            savedState.putBoolean("unableToMeasureChecked", notMeasurable);
            savedState.putBoolean("photosLoaded", photosLoaded);

            if (pendingChanges) {
                savedState.putBoolean("pendingChanges", pendingChanges);
            }
        }
    }

    /**
     * Limits each field label to a share of the screen width, and lets a tap on a cut-off label
     * show its full text as a toast at the label. The share comes from a config string, one for
     * plain fields and another for vectors. A 1080-pixel screen and a share of 0.5 give a
     * 540-pixel limit. It also sets fieldsRefreshed and updates the save-location and camera
     * buttons.
     */
    public void refreshFields(){
        fieldsRefreshed = true;
        double screenWidth = getResources().getDisplayMetrics().widthPixels;

        if (fieldContainer != null && fieldContainer.getChildCount() > 0) {
            for (int i = 0, count = fieldContainer.getChildCount(); i < count; i++) {
                View currentView = fieldContainer.getChildAt(i);
                Field currentField = (Field) currentView.getTag();

                if (currentField != null) {
                    TextView textView = (TextView) currentView.findViewById(R.id.measure_field_key);
                    if (textView != null) {
                        String xmlValue = (currentField.getVectorLength() == null || currentField.getVectorLength() <= 0) ?
                                getString(R.string.config_name_parameter_text_ellipsis_max_length):
                                getString(R.string.config_name_parameter_vector_text_ellipsis_max_length);

                        double maxWidth = Double.parseDouble(xmlValue);
                        textView.setMaxWidth((int) (screenWidth * maxWidth));
                    }

                    // The toast is anchored at the label's top-left position on screen and kept in
                    // toast so cancelToast can hide it. Any error while showing it is swallowed.
                    textView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                TextView textView = (TextView) v;

                                if (ConnectivityUtils.isTextCut(textView)) {
                                    int[] loc = new int[]{0, 0};

                                    textView.getLocationOnScreen(loc);
                                    toast = Toast.makeText(ApplicationBase.getAppContext(), textView.getText(), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], loc[1]);
                                    toast.show();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }
        }
        // A missing observations edit text passes null, which updateAddButtonState treats as an
        // empty comment.
        String text = commentsEditText != null ? commentsEditText.getText().toString() : null;

        updateAddButtonState(text);

        if(cameraButton != null)
            cameraButton.setEnabled(cameraEnabled);
    }

    /**
     * Returns this plague's measurements on the current plot with a positive swofi_id, newest
     * first. The plot must already be loaded.
     */
    public List<Entity> findMeasurements(long plagueId) {
        ObjectSet<Measurement> measurements = ApplicationBase.getDataContext().measurementSet;
        List<Entity> entityList = null;

        entityList = new Select().from(Measurement.class)
                .where("swofi_id > 0 AND plague = " + plagueId + " AND swofi_plot_id = " + plot.getId()).orderBy("date DESC")
                .execute(measurements);

        return entityList;
    }

    /**
     * Shows the generic save error with the detail on a second line and sets result code 2, plus
     * the notifications flag. The activity stays open, but saveLocation finishes right after
     * saveMeasurement, so this result reaches the caller unless a later call sets another.
     */
    public void showSaveError(String error){
        Toast.makeText(this, getString(R.string.measure_form_error_save) + "\n" + error, Toast.LENGTH_LONG).show();

        Intent data = new Intent();

        if(notificationsStatusChanged){
            data.putExtra("field_notifications_status_changed", true);
        }

        setResult(2, data);
    }

    /**
     * Sets result code 3 with the plague id and the not-measurable flag, then resets the form.
     * pendingChanges is cleared so leaving does not prompt. unsavedPhotoViews is emptied so a
     * later discard no longer deletes those photos. clearMeasureFields empties the inputs and
     * photo views.
     */
    public void onMeasurementSaved(Measurement measurement){
        Intent data = new Intent();
        data.putExtra("plagueID", getPlagueId());
        data.putExtra("unableToMeasure", notMeasurable);

        if(notificationsStatusChanged){
            data.putExtra("field_notifications_status_changed", true);
        }

        setResult(3, data);

        //reset pendingChanges
        pendingChanges = false;
        unsavedPhotoViews.clear();
        clearMeasureFields();

        Toast.makeText(this, getString(R.string.measure_form_success_save), Toast.LENGTH_LONG).show();
    }

    /**
     * Puts the form back from a saved bundle, or only clears the inputs when given null; either
     * way it then rebuilds the photo views from the database. onCreate calls it with null before
     * fillMeasurementViews, and onRestoreInstanceState calls it with the bundle written by
     * onSaveInstanceState. Values are matched to rows by the field id key.
     */
    public void restoreState(Bundle savedInstanceState) {
        newPhotoIds.clear();
        photosToDelete.clear();

        long[] photoPendingDeletionsArray;
        ArrayList<Long> photoPendingDeletions = new ArrayList<>();

        if(savedInstanceState != null){
            for(int i = 0, count = fieldContainer.getChildCount(); i < count; i++){
                View fieldView = fieldContainer.getChildAt(i);
                Field field = (Field) fieldView.getTag();
                View fieldInputView = null;

                if(field != null) {
                    String tag = "" + field.getId();
                    Integer fieldVectorLength = field.getVectorLength();
                    Field.FieldType fieldType = field.getFieldType();

                    if(field.getValueList() != null) {
                        fieldInputView = fieldView.findViewById(R.id.measure_spinner_field_value);

                        ((Spinner) fieldInputView).setSelection(savedInstanceState.getInt(tag));

                        if(entries != null && entries.size() > 0) {
                            FieldNameList list = entries.get(field.getId());

                            if(list != null) {
                                list.selectedPosition = savedInstanceState.getInt(tag);
                            }
                        }
                    }else {
                        if (fieldVectorLength != null && fieldVectorLength > 0) {
                            String values = savedInstanceState.getString(tag);

                            if (values != null) {
                                // Cells are filled by position from the split string, and the
                                // one-space placeholder becomes empty text again. Boolean cells
                                // are true only for the text true ignoring case, and false
                                // otherwise.
                                String[] vectorStrValues = values.split(VectorMeasure.STRING_SEPARATOR);
                                TableLayout valuesTableLayout = (TableLayout) fieldView.findViewById(R.id.measure_field_values_table);
                                EditText editText = null;

                                if (valuesTableLayout != null && valuesTableLayout.getChildCount() > 0
                                        && valuesTableLayout.getChildCount() >= fieldVectorLength) {
                                    for (int j = 0; j < fieldVectorLength; j++) {
                                        View tableRow = valuesTableLayout.getChildAt(j);

                                        if (tableRow != null) {
                                            if (fieldType != Field.FieldType.BooleanVector) {
                                                editText = (EditText) tableRow.findViewById(R.id.measure_field_value);

                                                if (editText != null) {
                                                    editText.setText(vectorStrValues[j].compareTo(" ") == 0 ? "" : vectorStrValues[j]);
                                                    editText.setEnabled(true);
                                                }
                                            } else {
                                                CheckBox checkBox = (CheckBox) tableRow.findViewById(R.id.measure_bool_field_value);

                                                if (checkBox != null) {
                                                    checkBox.setChecked(Boolean.parseBoolean(vectorStrValues[j]));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (fieldType == Field.FieldType.Boolean) {
                                fieldInputView = fieldView.findViewById(R.id.measure_bool_field_value);
                                ((CheckBox) fieldInputView).setChecked(savedInstanceState.getBoolean(tag, false));

                            } else {
                                fieldInputView = fieldView.findViewById(R.id.measure_field_value);

                                String str = savedInstanceState.getString(tag);
                                ((EditText) fieldInputView).setText(str != null ? str : "");
                            }
                        }
                    }
                    // Runs after the observations text was restored above. A coordinates entry
                    // starts with the header and a space, then a number and a colon, so the part
                    // after the last header gives the last number used. A part starting with 2:
                    // sets the next number to 3. A part without a colon or digits throws, and the
                    // previous number is kept.
                    if(isObservationsField(field)){
                        fieldInputView = fieldView.findViewById(R.id.measure_field_value);
                        String comments = ((EditText) fieldInputView).getText().toString();
                        String coordsCommentPrefix = getString(R.string.save_gps_coordinates_to_comments_text_header) + " ";

                        boolean containsCoordinates = comments.indexOf(coordsCommentPrefix) != -1;

                        if(containsCoordinates) {
                            String[] commentParts = comments.split(coordsCommentPrefix);
                            if(commentParts.length > 0) {
                                int currentCoordsCommentNumber = coordsCommentNumber;

                                try {
                                    Integer commentNumber = Integer.parseInt(commentParts[commentParts.length - 1].substring(0, commentParts[commentParts.length - 1].indexOf(":")));
                                    if (commentNumber != null && commentNumber > 0)
                                        coordsCommentNumber = commentNumber + 1;
                                }catch(Exception ex){
                                    coordsCommentNumber = currentCoordsCommentNumber;
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    // Plain, boolean and spinner inputs are re-enabled here; vector edit cells
                    // were already enabled while they were filled.
                    if(fieldInputView != null)
                        fieldInputView.setEnabled(true);
                }
            }

            if(savedInstanceState.containsKey("newPhotoIds")) {
                long[] newPhotoIds = savedInstanceState.getLongArray("newPhotoIds");

                if(newPhotoIds != null && newPhotoIds.length > 0) {
                    for (long id : newPhotoIds) {
                        this.newPhotoIds.add(id);
                    }
                }
            }

            if(savedInstanceState.containsKey("pendingChanges")) {
                pendingChanges = savedInstanceState.getBoolean("pendingChanges");
            }

            // Ids of saved photos the user had removed. Their rows get no view below and go back
            // into photosToDelete, so the next save still deletes them.
            if(savedInstanceState.containsKey("photoPendingDeletionIds")) {
                photoPendingDeletionsArray = savedInstanceState.getLongArray("photoPendingDeletionIds");

                if(photoPendingDeletionsArray != null && photoPendingDeletionsArray.length > 0) {
                    for (long id : photoPendingDeletionsArray) {
                        photoPendingDeletions.add(id);
                    }
                }
            }

            // getString gives null and getLong gives 0 for missing keys. photoPath therefore falls
            // back to an empty string, and photoDate to 0 rather than null.
            photoPath = savedInstanceState.getString("photo_name");
            photoPath = photoPath != null ? photoPath : "";

            photoDate = savedInstanceState.getLong("photo_date");
            notMeasurable = savedInstanceState.getBoolean("unableToMeasureChecked");
            // Permission results arrive only in onResume, so a recreated form takes the saved value.
            photosLoaded = savedInstanceState.getBoolean("photosLoaded");

            // setFieldsEnabled clears highlightedFields, so it has to run before the saved
            // highlights are read back below.
            if(notMeasurable){
                setFieldsEnabled(false);
            }

            if(savedInstanceState.containsKey("highlightedFields")) {
                String checkedFields = savedInstanceState.getString("highlightedFields");
                // The saved form is the list's toString, so its first and last characters are the
                // brackets. [A, B] becomes "A, B" before it is split and each name is trimmed.
                checkedFields = checkedFields.substring(1, checkedFields.length() - 1);

                if(!checkedFields.isEmpty()){
                    String[] sepFields = checkedFields.split(VectorMeasure.STRING_SEPARATOR);
                    String key, vectorKey, fullyQualifiedVectorKey;
                    TableLayout vectorTable;
                    TextView textView, vectorKeyView;

                    for(String field : sepFields)
                        highlightedFields.add(field.trim());

                    //highlight fields
                    for(int i = 0, count = fieldContainer.getChildCount(); i < count; i++){
                        View view = fieldContainer.getChildAt(i);
                        Field field = (Field) view.getTag();

                        if(field != null) {
                            Field.FieldType type = field.getFieldType();
                            textView = (TextView) view.findViewById(R.id.measure_field_key);
                            Integer vectorLength = field.getVectorLength();
                            key = textView.getText().toString();

                            if(highlightedFields.contains(key)) {
                                textView.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
                            }

                            //process vector keys
                            if(field.getValueList() == null) {
                                // Vector cell labels are checked only for numeric vectors, the
                                // same fields the header check marks. The key is the same: field
                                // label, hyphen, cell label.
                                if(type != Field.FieldType.Boolean && type != Field.FieldType.String
                                        && type != Field.FieldType.BooleanVector && type != Field.FieldType.StringVector) {
                                    if (vectorLength != null && vectorLength > 0) {
                                        vectorTable = (TableLayout) view.findViewById(R.id.measure_field_values_table);
                                        View tableRow;

                                        if (vectorTable != null && vectorTable.getChildCount() > 0
                                                && vectorTable.getChildCount() >= vectorLength) {
                                            for (int j = 0; j < vectorLength; j++) {
                                                tableRow = vectorTable.getChildAt(j);

                                                if (tableRow != null) {
                                                    vectorKeyView = (TextView) tableRow.findViewById(R.id.measure_field_key);
                                                    vectorKey = vectorKeyView.getText().toString();
                                                    fullyQualifiedVectorKey = key + "-" + vectorKey;

                                                    if (highlightedFields.contains(fullyQualifiedVectorKey)) {
                                                        vectorKeyView.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The observations label is highlighted when a not-measurable save was blocked
                    // by empty observations.
                    if(commentsRow != null){
                        TextView commentsKeyView = (TextView) commentsRow.findViewById(R.id.measure_field_key);

                        if(highlightedFields.contains(commentsKeyView.getText().toString())){
                            commentsKeyView.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
                        }
                    }
                }
            }
            // The saved number overrides the one derived from the observations text above.
            if (savedInstanceState.containsKey("coordsCommentNumber")) {
                coordsCommentNumber = savedInstanceState.getInt("coordsCommentNumber");
            }
        }else
            clearMeasureFields();

        // Photo views are rebuilt from the database for this plot and plague, oldest first,
        // leaving out rows whose photo_status is 2.
        photoContainer.removeAllViews();

        try {
            List<Entity> photos;
            photos = new Select().from(MeasurementPhoto.class)
                    .where("swofi_plot_id = " + plot.getId() + " AND plague = " + getPlagueId() + " AND NOT photo_status = 2")
                    .orderBy("date ASC")
                    .execute(ApplicationBase.getDataContext().measurementPhotoSet);

            // Without storage access, no photo view is built and no pending deletion is restored
            // into photosToDelete.
            if(photosLoaded) {
                for (Entity entity : photos) {
                    MeasurementPhoto photo = (MeasurementPhoto) entity;

                    // Photos saved as pending deletion get no view and are gathered in photosToDelete
                    // instead.
                    if (!photoPendingDeletions.contains(photo.getID())) {
                        addPhotoView(photo, true);
                    } else {
                        photosToDelete.add(photo);
                    }
                }
            }

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        newPhotoIds.clear();
    }

    /**
     * Reads one row's input, inserts the typed value row and then a Measure linking the field to
     * measurementId, and returns that Measure. It returns null only when a plain Double or Long
     * text does not parse. A vector whose table is unusable, or that holds an unparsable number,
     * still gets a Measure with no vector value attached.
     */
    public final Measure createMeasure(Field field, View layout, Long measurementId) {
        Field.FieldType fieldType = field.getFieldType();
        Measure measure = null;

        measure = new Measure();
        measure.setFieldId(field.getId());
        measure.setMeasurementId(measurementId);

        if (field.getVectorLength() != null && field.getVectorLength() > 0) {
            Integer vectorLength = field.getVectorLength();
            TableLayout valuesTableLayout = null;
            VectorMeasure vectorMeasure = new VectorMeasure();
            String vectorValue = "";

            valuesTableLayout = (TableLayout) layout.findViewById(R.id.measure_field_values_table);

            if (valuesTableLayout != null && valuesTableLayout.getChildCount() > 0
                    && valuesTableLayout.getChildCount() >= vectorLength) {
                View tableRow;

                for (int i = 0; i < vectorLength; i++) {
                    tableRow = valuesTableLayout.getChildAt(i);

                    if (tableRow != null) {
                        if (fieldType != Field.FieldType.BooleanVector) {
                            EditText valueEditText = (EditText) tableRow.findViewById(R.id.measure_field_value);
                            String value = valueEditText.getText().toString();

                            // Numeric cells are parsed only to check them; the stored text stays
                            // as typed. An empty numeric cell is stored as 0, so a LongVector with
                            // cells 5, blank and 2 becomes 5, 0 and 2 joined by the separator.
                            // String cells are stored as typed, blanks included.
                            if (fieldType != Field.FieldType.StringVector) {
                                if (!value.isEmpty()) {
                                    try {
                                        if (fieldType == Field.FieldType.DoubleVector) {
                                            Double.parseDouble(value);
                                        } else {
                                            Long.parseLong(value);
                                        }
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                        vectorValue = null;
                                        break;
                                    }
                                } else {
                                    value = "0";
                                }
                            }
                            vectorValue = vectorValue + value;
                        } else {
                            // A missing checkbox counts as false, so the string keeps one value
                            // per cell.
                            CheckBox checkBox = (CheckBox) tableRow.findViewById(R.id.measure_bool_field_value);

                            if (checkBox == null) {
                                vectorValue += "false";
                            } else {
                                vectorValue += checkBox.isChecked();
                            }
                        }

                        if (i < vectorLength - 1) {
                            vectorValue += VectorMeasure.STRING_SEPARATOR;
                        }
                    }
                }
            } else {
                // no usable values table: nothing is stored for this vector
                vectorValue = null;
            }

            if (vectorValue != null) {
                vectorMeasure.setVectorValue(vectorValue);

                //set type of values in table row
                switch (fieldType) {
                    case StringVector:
                        vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                        break;
                    case BooleanVector:
                        vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                        break;
                    case LongVector:
                        vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                        break;
                    case DoubleVector:
                        vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                }

                Insert insert = new Insert().into(VectorMeasure.class).values(vectorMeasure);
                insert.execute(ApplicationBase.getDataContext().vectorMeasureSet);
                measure.setVectorMeasure(vectorMeasure);
            }
        }else {
            if (fieldType == Field.FieldType.Boolean) {
                BooleanMeasure booleanMeasure = new BooleanMeasure();
                // A boolean value-list spinner yields true only when the selected text is true,
                // ignoring case. A checkbox gives its checked state.
                boolean checked = field.getValueList() != null ?
                        Boolean.valueOf(((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).getSelectedItem().toString()) :
                        Boolean.valueOf(((CheckBox) layout.findViewById(R.id.measure_bool_field_value)).isChecked());

                booleanMeasure.setBooleanValue(checked);
                Insert insert = new Insert().into(BooleanMeasure.class).values(booleanMeasure);
                insert.execute(ApplicationBase.getDataContext().booleanMeasureSet);
                measure.setBooleanMeasure(booleanMeasure);
            } else {
                View editText = layout.findViewById(R.id.measure_field_value);
                // A disabled spinner, as when the form is not measurable, gives an empty value.
                // Typed text is trimmed.
                String value = field.getValueList() != null ? 
                    ((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).isEnabled() ? 
                    ((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).getSelectedItem().toString() : ""
                :((EditText)editText).getText().toString().trim();

                if (fieldType == Field.FieldType.Double) {
                    DoubleMeasure doubleMeasure = new DoubleMeasure();

                    try {
                        // An empty value stores null. Other text passes through
                        // NumberParser.normalize before parsing, while Long values below are
                        // parsed as typed.
                        doubleMeasure.setDoubleValue("".equals(value) ? null : Double.valueOf(NumberParser.normalize(value)));
                    } catch (NumberFormatException ex) {
                        // Returning null here leaves no Measure for this field, and
                        // saveMeasurement turns the null into a format error naming the field.
                        return null;
                    }

                    Insert insert = new Insert().into(DoubleMeasure.class).values(doubleMeasure);
                    insert.execute(ApplicationBase.getDataContext().doubleMeasureSet);
                    measure.setDoubleMeasure(doubleMeasure);
                } else if (fieldType == Field.FieldType.Long) {
                    LongMeasure longMeasure = new LongMeasure();
                    try {
                        longMeasure.setLongValue("".equals(value) ? null : Long.valueOf(value));
                    } catch (NumberFormatException ex) {
                        return null;
                    }

                    Insert insert = new Insert().into(LongMeasure.class).values(longMeasure);
                    insert.execute(ApplicationBase.getDataContext().longMeasureSet);
                    measure.setLongMeasure(longMeasure);
                } else {
                    StringMeasure stringMeasure = new StringMeasure();
                    stringMeasure.setStringValue(value);
                    Insert insert = new Insert().into(StringMeasure.class).values(stringMeasure);
                    insert.execute(ApplicationBase.getDataContext().stringMeasureSet);
                    measure.setStringMeasure(stringMeasure);
                }
            }
        }

        // The Measure row is inserted last, after the typed value row it points to.
        Insert insert = new Insert().into(Measure.class).values(measure);
        insert.execute(ApplicationBase.getDataContext().measureSet);

        return measure;
    }

    /**
     * Saves the form as a new measurement when currentMeasurement is null, otherwise updates that
     * same object in place. It returns null when a field fails validation or the database fails,
     * and returns the measurement in every other case, including some where an error was shown.
     */
    public Measurement saveMeasurement(Point location) {

        /** Delete the photos removed from the current measurement */
        if(photosToDelete.size()>0) {
            // Removed saved photos lose their image file and their row first, before any field is
            // checked. These removals therefore take effect even when the save later returns null.
            // A delete error is only logged, and the loop goes on with the next photo.
            for (MeasurementPhoto mPhoto : photosToDelete) {
                mPhoto.deleteBitmapFile(); /** Remove the bitmap from the file system */
                try {
                    new Delete().from(MeasurementPhoto.class).where(mPhoto).execute(ApplicationBase.getDataContext().measurementPhotoSet);
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            }
        }

        Measurement measurement = null;

        try {
            // A null currentMeasurement means fillMeasurementViews found no local measurement for
            // this plague and plot.
            boolean isNew = currentMeasurement == null;

            // The not-measurable state is read from the checkbox itself, not from the
            // notMeasurable field.
            CheckBox notMeasurableCheck = findViewById(R.id.measure_check_value);
            boolean isMeasurementNotAvailable = notMeasurableCheck.isChecked();

            if (isNew) {
                measurement = new Measurement();

                //update the sequence id
                Long id = ApplicationBase.getDataContext().getSequenceId();
                Long nextId = id - 1L;
                measurement.setId(id);
                ApplicationBase.getDataContext().setSequenceId(nextId);

                measurement.setPlot(getPlot().getId());
                measurement.setCrop(getPlot().getCropId());
                measurement.setDate(new Date());
                measurement.setPlague(getPlagueId());

                // Without a point the measurement is saved with no location; saveLocation passes
                // null when no location is known.
                if (location != null) measurement.setLocation(location);

                //region Meditons no disponible activar o desactivar
                String plotComments = null;
                String observations = null;
                if(!isMeasurementNotAvailable) {
                    // Create a measure for each field in the container.
                    ArrayList<Measure> mMeasures = new ArrayList<Measure>();

                    // Rows without a Field are skipped. Observations and plot comments become text
                    // on the measurement, and every other row goes through createMeasure. The
                    // first row createMeasure rejects shows a type-specific error, and the save
                    // returns null.
                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        Field mField = (Field) fieldItem.getTag();

                        boolean isFieldMissing = isFieldMissing(mField);

                        if (!isFieldMissing) {
                            if (isObservationsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    observations = editTextValue.getText().toString();
                                }
                            } else if (showsPlotComments() && isPlotCommentsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    plotComments = editTextValue.getText().toString();
                                }
                            } else {
                                Measure measure = createMeasure(mField, fieldItem, measurement.getId());

                                if (measure != null)
                                    mMeasures.add(measure);
                                else {
                                    // Doubles and double vectors get the decimal format message,
                                    // and longs and long vectors the integer one, each naming the
                                    // field's label. Every other type gets the generic error.
                                    if (mField.getFieldType() == Field.FieldType.Double || mField.getFieldType() == Field.FieldType.DoubleVector) {
                                        showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                    } else if (mField.getFieldType() == Field.FieldType.Long || mField.getFieldType() == Field.FieldType.LongVector) {
                                        showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                    } else {
                                        showSaveError("");
                                    }

                                    return null;
                                }
                            }
                        }
                    }

                    // Assign the measures list to the measurement.
                    measurement.setMeasures(mMeasures);
                }else {
                    // A not-measurable measurement has no measures; this loop only picks up the
                    // observations and plot comments texts.
                    measurement.setMeasures(null);
                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        Field mField = (Field) fieldItem.getTag();

                        if (!isFieldMissing(mField)) {

                            if (isObservationsField(mField)) {
                                EditText editTextValue = (EditText) fieldItem.findViewById(R.id.measure_field_value);
                                if (editTextValue != null) {
                                    observations = editTextValue.getText().toString();
                                }
                            } else if (showsPlotComments() && isPlotCommentsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    plotComments = editTextValue.getText().toString();
                                }
                            }

                            // Stops once the observations are found, and the plot comments too
                            // when that row is shown.
                            if (observations != null && (!showsPlotComments() || plotComments != null)) {
                                break;
                            }
                        }
                    }
                }
                //endregion

                savePhotos(measurement);

                if (observations != null) {
                    measurement.setComments(observations);
                }

                if (plotComments != null) {
                    measurement.setPlotComments(plotComments);
                }

                measurement.setNotMeasurable(isMeasurementNotAvailable);

                // Insert the measurement and check that the plot's measurement count grew by one
                List<Entity> measurements = new Select().from(Measurement.class).where("swofi_plot_id="+ measurement.getPlot()).execute(ApplicationBase.getDataContext().measurementSet);

                // Counts this plot's measurements before and after the insert, because success is
                // judged by the count growing by exactly one.
                int oldCount = measurements != null ? measurements.size() : 0;

                new Insert().into(Measurement.class).values(measurement).execute(ApplicationBase.getDataContext().measurementSet);

                measurements = new Select().from(Measurement.class).where("swofi_plot_id="+ measurement.getPlot()).execute(ApplicationBase.getDataContext().measurementSet);

                int newCount = measurements != null ? measurements.size() : 0;

                // On a count mismatch, the error is shown and the measurement is returned without
                // onMeasurementSaved, so pendingChanges stays as it was.
                if ((oldCount+1) != newCount) {
                    showSaveError("");
                    return measurement;
                }

                //register measurement saved
                onMeasurementSaved(measurement);
            } else {
                // Assign measure values.
                measurement = currentMeasurement;
                // Editing keeps the same measurement and id but moves its date to now.
                measurement.setDate(new Date());

                String plotComments = null;
                String observations = null;

                // Switching an existing measurement to not measurable marks all its measures and
                // their typed values deleted through saveMeasures, and drops the list. The loop
                // below only reads the two texts, as in the new case.
                if(isMeasurementNotAvailable) {
                    List<Measure> toDelete = measurement.getMeasures();
                    saveMeasures(toDelete);
                    measurement.setMeasures(null);

                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        Field mField = (Field) fieldItem.getTag();

                        boolean isFieldMissing = isFieldMissing(mField);

                        if (!isFieldMissing) {
                            if (isObservationsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    observations = editTextValue.getText().toString();
                                }
                            } else if (showsPlotComments() && isPlotCommentsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    plotComments = editTextValue.getText().toString();
                                }
                            }

                            if (observations != null && (!showsPlotComments() || plotComments != null)) {
                                break;
                            }
                        }
                    }
                }else{
                    // Each field row is matched to an existing measure by field id. A match has
                    // its typed value updated, or inserted when it has none. A field without a
                    // match gets a new measure from createMeasure. A format error shows the type's
                    // message and returns null.
                    List<Measure> toUpdate = measurement.getMeasures();
                    List<Measure> newMeasures = null;

                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        Field mField = (Field) fieldItem.getTag();

                        boolean isFieldMissing = isFieldMissing(mField);

                        if (!isFieldMissing) {
                            if (isObservationsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    observations = editTextValue.getText().toString();
                                }
                            } else if (showsPlotComments() && isPlotCommentsField(mField)) {
                                EditText editTextValue = ((EditText) fieldItem.findViewById(R.id.measure_field_value));
                                if (editTextValue != null) {
                                    plotComments = editTextValue.getText().toString();
                                }
                            } else {
                                Measure measure = null;

                                // Linear search; the first measure with the same field id is used.
                                if(toUpdate!=null) {
                                    for (int j = 0, s = toUpdate.size(); j < s; j++) {
                                        if (toUpdate.get(j).getFieldId().longValue() == mField.getId().longValue()) {
                                            measure = toUpdate.get(j);
                                            break;
                                        }
                                    }
                                }

                                if (measure != null) {
                                    Field.FieldType fieldType = mField.getFieldType();

                                    if (mField.getVectorLength() != null && mField.getVectorLength() > 0) {
                                        //Update measure and vector measure
                                        VectorMeasure vectorMeasure = measure.getVectorMeasure();

                                        TableLayout fieldValues = (TableLayout) fieldItem.findViewById(R.id.measure_field_values_table);

                                        String vectorValue = null;
                                        // An unusable table leaves vectorValue null, which takes
                                        // the error branch below. Empty numeric cells become 0, as
                                        // in createMeasure.
                                        if (fieldValues != null && fieldValues.getChildCount() > 0 && fieldValues.getChildCount() >= mField.getVectorLength()) {
                                            vectorValue = "";
                                            for (int v = 0, vl = mField.getVectorLength(); v < vl; v++) {
                                                View fieldVectorItem = fieldValues.getChildAt(v);
                                                if (fieldVectorItem != null) {
                                                    if (fieldType == Field.FieldType.BooleanVector) {
                                                        CheckBox valueCheck = (CheckBox) fieldVectorItem.findViewById(R.id.measure_bool_field_value);
                                                        if (valueCheck != null) {
                                                            vectorValue += valueCheck.isChecked();
                                                        } else {
                                                            vectorValue += "false";
                                                        }
                                                    } else {
                                                        String tempFieldValue = ((EditText) fieldVectorItem.findViewById(R.id.measure_field_value)).getText().toString();

                                                        if (fieldType != Field.FieldType.StringVector) {
                                                            if (tempFieldValue.isEmpty()) {
                                                                tempFieldValue = "0";
                                                            } else {
                                                                try {
                                                                    if (fieldType == Field.FieldType.DoubleVector) {
                                                                        Double.parseDouble(tempFieldValue);
                                                                    } else {
                                                                        Long.parseLong(tempFieldValue);
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    e.printStackTrace();
                                                                    vectorValue = null;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        vectorValue += tempFieldValue;
                                                    }

                                                    if (v < (vl - 1)) {
                                                        vectorValue += VectorMeasure.STRING_SEPARATOR;
                                                    }
                                                }
                                            }
                                        }

                                        // A missing vector value row is inserted, and an existing
                                        // one is marked updated and written back. The typed values
                                        // are refreshed the same way as in createMeasure.
                                        if (vectorValue != null) {
                                            boolean isNewVectorMeasure = vectorMeasure == null;

                                            if (isNewVectorMeasure) {
                                                vectorMeasure = new VectorMeasure();
                                            }

                                            vectorMeasure.setVectorValue(vectorValue);

                                            // Refresh the typed vector values according to the field type
                                            switch (fieldType) {
                                                case DoubleVector:
                                                    vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                                                    break;

                                                case StringVector:
                                                    vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                                                    break;

                                                case BooleanVector:
                                                    vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                                                    break;

                                                case LongVector:
                                                    vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                                                    break;
                                            }

                                            if (isNewVectorMeasure) {
                                                new Insert().into(VectorMeasure.class).values(vectorMeasure).execute(ApplicationBase.getDataContext().vectorMeasureSet);
                                            } else {
                                                vectorMeasure.setStatus(Entity.STATUS_UPDATED);
                                                new Update(VectorMeasure.class).set(vectorMeasure).execute(ApplicationBase.getDataContext().vectorMeasureSet);
                                            }

                                        } else {
                                            // String and boolean vectors cannot fail to parse, so
                                            // they reach this branch only when their table is
                                            // unusable, and they get the generic message.
                                            if (fieldType == Field.FieldType.DoubleVector) {
                                                showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                            } else if (fieldType == Field.FieldType.LongVector) {
                                                showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                            } else {
                                                showSaveError("");
                                            }

                                            return null;
                                        }

                                        measure.setVectorMeasure(vectorMeasure);
                                    } else {
                                        if (fieldType == Field.FieldType.Boolean) {
                                            Boolean booleanValue;
                                            BooleanMeasure booleanMeasure = measure.getBooleanMeasure();
                                            boolean isNewBooleanMeasure = booleanMeasure == null;

                                            View fieldValue= fieldItem.findViewById(R.id.measure_bool_field_value);
                                            Spinner valuesSpinner = (Spinner) fieldItem.findViewById(R.id.measure_spinner_field_value);

                                            // Same rule as createMeasure: a value-list spinner
                                            // gives true only for the text true, ignoring case.
                                            if (mField.getValueList() != null) {
                                                booleanValue = Boolean.valueOf(valuesSpinner.getSelectedItem().toString());
                                            } else {
                                                booleanValue = ((CheckBox) fieldValue).isChecked();
                                            }

                                            if (isNewBooleanMeasure) {
                                                booleanMeasure = new BooleanMeasure();
                                            }

                                            booleanMeasure.setBooleanValue(booleanValue);

                                            if (isNewBooleanMeasure) {
                                                new Insert().into(BooleanMeasure.class).values(booleanMeasure).execute(ApplicationBase.getDataContext().booleanMeasureSet);
                                            } else {
                                                booleanMeasure.setStatus(Entity.STATUS_UPDATED);
                                                new Update(BooleanMeasure.class).set(booleanMeasure).execute(ApplicationBase.getDataContext().booleanMeasureSet);
                                            }

                                            measure.setBooleanMeasure(booleanMeasure);
                                        } else {
                                            View fieldValue = fieldItem.findViewById(R.id.measure_field_value);
                                            Spinner valuesSpinner = (Spinner) fieldItem.findViewById(R.id.measure_spinner_field_value);

                                            String stringValue;
                                            if (mField.getValueList() != null) {
                                                // A disabled spinner stores an empty string, which
                                                // becomes null for numeric types.
                                                if (valuesSpinner.isEnabled()) {
                                                    stringValue = valuesSpinner.getSelectedItem().toString();
                                                } else {
                                                    stringValue = "";
                                                }
                                            } else {
                                                stringValue = ((EditText) fieldValue).getText().toString().trim();
                                            }

                                            if (fieldType == Field.FieldType.Double) {
                                                DoubleMeasure doubleMeasure = measure.getDoubleMeasure();
                                                boolean isNewDoubleMeasure = (doubleMeasure == null);

                                                if (isNewDoubleMeasure) {
                                                    doubleMeasure = new DoubleMeasure();
                                                }

                                                try {
                                                    Double doubleValue = ("".equals(stringValue) ? null : Double.valueOf(NumberParser.normalize(stringValue)));
                                                    doubleMeasure.setDoubleValue(doubleValue);
                                                } catch (NumberFormatException e) {
                                                    showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                                    return null;
                                                }

                                                if (isNewDoubleMeasure) {
                                                    new Insert().into(DoubleMeasure.class).values(doubleMeasure).execute(ApplicationBase.getDataContext().doubleMeasureSet);
                                                } else {
                                                    doubleMeasure.setStatus(Entity.STATUS_UPDATED);
                                                    new Update(DoubleMeasure.class).set(doubleMeasure).execute(ApplicationBase.getDataContext().doubleMeasureSet);
                                                }

                                                measure.setDoubleMeasure(doubleMeasure);
                                            } else if (fieldType == Field.FieldType.Long) {
                                                LongMeasure longMeasure = measure.getLongMeasure();
                                                boolean isNewLongMeasure = (longMeasure == null);

                                                if (isNewLongMeasure) {
                                                    longMeasure = new LongMeasure();
                                                }

                                                try {
                                                    Long longValue = ("".equals(stringValue) ? null : Long.valueOf(stringValue));
                                                    longMeasure.setLongValue(longValue);
                                                } catch (NumberFormatException e) {
                                                    showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                                    return null;
                                                }

                                                if (isNewLongMeasure) {
                                                    new Insert().into(LongMeasure.class).values(longMeasure).execute(ApplicationBase.getDataContext().longMeasureSet);
                                                } else {
                                                    longMeasure.setStatus(Entity.STATUS_UPDATED);
                                                    new Update(LongMeasure.class).set(longMeasure).execute(ApplicationBase.getDataContext().longMeasureSet);
                                                }

                                                measure.setLongMeasure(longMeasure);
                                            } else {
                                                StringMeasure stringMeasure = measure.getStringMeasure();
                                                boolean isNewStringMeasure = (stringMeasure == null);

                                                if (isNewStringMeasure) {
                                                    stringMeasure = new StringMeasure();
                                                }

                                                stringMeasure.setStringValue(stringValue);

                                                if (isNewStringMeasure) {
                                                    new Insert().into(StringMeasure.class).values(stringMeasure).execute(ApplicationBase.getDataContext().stringMeasureSet);
                                                } else {
                                                    stringMeasure.setStatus(Entity.STATUS_UPDATED);
                                                    new Update(StringMeasure.class).set(stringMeasure).execute(ApplicationBase.getDataContext().stringMeasureSet);
                                                }

                                                measure.setStringMeasure(stringMeasure);
                                            }
                                        }
                                    }

                                    // The measure is relinked to this measurement and written
                                    // after its typed value.
                                    measure.setMeasurementId(measurement.getId());
                                    measure.setStatus(Entity.STATUS_UPDATED);
                                    new Update(Measure.class).set(measure).execute(ApplicationBase.getDataContext().measureSet);
                                }

                                if (measure == null) {
                                    // New measure
                                    Measure mMeasure = createMeasure(mField, fieldItem, measurement.getId());

                                    if (mMeasure != null) {
                                        if (newMeasures == null) {
                                            newMeasures = new ArrayList<Measure>();
                                        }

                                        newMeasures.add(mMeasure);
                                    } else {
                                        if (mField.getFieldType() == Field.FieldType.Double || mField.getFieldType() == Field.FieldType.DoubleVector) {
                                            showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                        } else if (mField.getFieldType() == Field.FieldType.Long || mField.getFieldType() == Field.FieldType.LongVector) {
                                            showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                        } else {
                                            showSaveError("");
                                        }

                                        return null;
                                    }
                                }
                            }
                        } else if (!removeMeasure(toUpdate, mField)) {
                            showSaveError(null);
                            return null;
                        }
                    }

                    // New measures are merged in. For each new measure not already in the list,
                    // the first existing measure with its field id is marked deleted and dropped,
                    // and then all new ones are appended. Deletion errors are only logged.
                    if (toUpdate != null && newMeasures != null) {
                        ArrayList<Measure> replacedMeasures = new ArrayList<Measure>();

                        for (Measure newMeasure : newMeasures) {
                            if (!toUpdate.contains(newMeasure)) {
                                for (Measure existingMeasure : toUpdate) {
                                    if (existingMeasure.getFieldId().equals(newMeasure.getFieldId())) {
                                        replacedMeasures.add(existingMeasure);
                                        break;
                                    }
                                }
                            }
                        }

                        toUpdate.removeAll(replacedMeasures);

                        try {
                            saveMeasures(replacedMeasures);
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }

                        toUpdate.addAll(newMeasures);
                    }

                    // With no earlier list, the new measures become the list; they may be null.
                    measurement.setMeasures(toUpdate != null ? toUpdate : newMeasures);
                }

                savePhotos(measurement);

                if (observations != null) {
                    measurement.setComments(observations);
                }

                if (plotComments != null) {
                    measurement.setPlotComments(plotComments);
                }

                // The measurement row is written as updated after its measures, photos and texts.
                measurement.setNotMeasurable(isMeasurementNotAvailable);
                measurement.setStatus(Entity.STATUS_UPDATED);
                new Update(Measurement.class).set(measurement).execute(ApplicationBase.getDataContext().measurementSet);

                //register measurement saved
                onMeasurementSaved(measurement);
            }
        } catch (AdaFrameworkException e) {
            // A framework error shows the generic error, and null is returned as for an invalid
            // field.
            e.printStackTrace();
            showSaveError("");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            showSaveError("");
        }

        return measurement;
    }

    /**
     * Hook called in onCreate for fields named in customParamFieldNames, before the row gets its
     * tag and is added; empty here.
     */
    public void bindFieldView(Field field, View view){}

    /**
     * Hook called after every field row is added to fieldContainer; empty here.
     */
    public void unbindFieldView(Field field, View view){}

    /**
     * Hook called with the history click listener for skipped phenologic fields, which get no row;
     * empty here.
     */
    public void bindFieldListener(Field field, View.OnClickListener listener){}

    /**
     * Adds the notifications flag to an intent when it is set, as the other result paths do
     * inline.
     */
    public void addNotificationExtra(Intent intentConfirm){
        if(notificationsStatusChanged){
            intentConfirm.putExtra("field_notifications_status_changed", true);
        }
    }

    /**
     * Returns true if a field is in the custom parameters list, otherwise returns false.
     *
     * @param field The field to search for in the custom parameters list.
     * @return      true if the field is in the custom parameters list, otherwise false.
     */
    public boolean isInFieldNames(Field field){
        boolean isFieldFound = false;
        if(customParamFieldNames != null && customParamFieldNames.length>0 && field != null &&
                field.getName() != null){
            for (String parameterName : customParamFieldNames) {
                // Names match ignoring case. A null list, field or name gives false.
                if (parameterName.equalsIgnoreCase(field.getName())) {
                    isFieldFound = true;
                    break;
                }
            }
        }
        return isFieldFound;
    }

    /**
     * Defines if the field is missing.
     *
     * @param field that will be verified
     * @return true if the field is null, else false
     */
    public boolean isFieldMissing(Field field) {
        // Rows without a Field tag, such as the save-location row, read as missing, and that is
        // how the save loops skip them. Subclasses can widen the rule.
        return field == null;
    }

    /**
     * Marks the measure of the given field with status 3, saves it and removes it from the list.
     *
     * @param measures to search in.
     * @param field whose measure is removed.
     * @return false if saving the measure failed, otherwise true.
     */
    public boolean removeMeasure(List<Measure> measures, Field field) {
        // A null list or field counts as success and changes nothing.
        if(measures == null || field == null) {
            return true;
        }

        boolean success = true;
        Measure eraseMeasure = null;

        for (Measure measure : measures) {
            if (measure.getFieldId().equals(field.getId())) {
                try {
                    ObjectSet<Measure> measureSet = ApplicationBase.getDataContext().measureSet;
                    // The shared measure set is emptied before this one measure is saved through
                    // it.
                    measureSet.clear();
                    measure.setStatus(Entity.STATUS_DELETED);
                    measureSet.save(measure);
                    eraseMeasure = measure;
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                    showSaveError(null);
                    success = false;
                }
                break;
            }
        }
        // When no measure matched, or saving failed, eraseMeasure is null, and removing null
        // leaves the list unchanged.
        measures.remove(eraseMeasure);
        return success;
    }

    /**
     * Marks each measure and its typed value with status 3 and stores them in their sets.
     *
     * @param measures to be stored
     */
    public void saveMeasures(List<Measure> measures) {
        // Each measure's typed value comes from the first non-null getter, in the order double,
        // boolean, vector, long, string, and only that one is marked. Each set is cleared, filled
        // with the marked entities, saved and cleared again, so only they go through the save and
        // the shared sets end empty. A null or empty list does nothing.
        if(measures != null && !measures.isEmpty()){
            List doubleMeasures = null;
            List boolMeasures = null;
            List longMeasures = null;
            List stringMeasures = null;
            List vectorMeasures = null;
            for (Measure measure : measures) {
                if (measure.getDoubleMeasure() != null) {
                    if (doubleMeasures == null) {
                        doubleMeasures = new ArrayList<>();
                    }
                    Entity d = measure.getDoubleMeasure();
                    d.setStatus(Entity.STATUS_DELETED);
                    doubleMeasures.add(d);
                } else if (measure.getBooleanMeasure() != null) {
                    if (boolMeasures == null) {
                        boolMeasures = new ArrayList<>();
                    }
                    Entity b = measure.getBooleanMeasure();
                    b.setStatus(Entity.STATUS_DELETED);
                    boolMeasures.add(b);
                } else if (measure.getVectorMeasure() != null) {
                    if (vectorMeasures == null) {
                        vectorMeasures = new ArrayList<>();
                    }
                    Entity vm = measure.getVectorMeasure();
                    vm.setStatus(Entity.STATUS_DELETED);
                    vectorMeasures.add(vm);
                } else if (measure.getLongMeasure() != null) {
                    if (longMeasures == null) {
                        longMeasures = new ArrayList<>();
                    }
                    Entity l = measure.getLongMeasure();
                    l.setStatus(Entity.STATUS_DELETED);
                    longMeasures.add(l);
                } else if (measure.getStringMeasure() != null) {
                    if (stringMeasures == null) {
                        stringMeasures = new ArrayList<>();
                    }
                    Entity s = measure.getStringMeasure();
                    s.setStatus(Entity.STATUS_DELETED);
                    stringMeasures.add(s);
                }
                // The Measure itself is marked too, and its set is saved after the typed value
                // sets.
                measure.setStatus(Entity.STATUS_DELETED);
            }

            if(doubleMeasures != null){
                ApplicationBase.getDataContext().doubleMeasureSet.clear();
                ApplicationBase.getDataContext().doubleMeasureSet.addAll(doubleMeasures);
                ApplicationBase.getDataContext().doubleMeasureSet.save();
                ApplicationBase.getDataContext().doubleMeasureSet.clear();
            }

            if(longMeasures != null){
                ApplicationBase.getDataContext().longMeasureSet.clear();
                ApplicationBase.getDataContext().longMeasureSet.addAll(longMeasures);
                ApplicationBase.getDataContext().longMeasureSet.save();
                ApplicationBase.getDataContext().longMeasureSet.clear();
            }

            if(stringMeasures != null){
                ApplicationBase.getDataContext().stringMeasureSet.clear();
                ApplicationBase.getDataContext().stringMeasureSet.addAll(stringMeasures);
                ApplicationBase.getDataContext().stringMeasureSet.save();
                ApplicationBase.getDataContext().stringMeasureSet.clear();
            }
            if(boolMeasures != null){
                ApplicationBase.getDataContext().booleanMeasureSet.clear();
                ApplicationBase.getDataContext().booleanMeasureSet.addAll(boolMeasures);
                ApplicationBase.getDataContext().booleanMeasureSet.save();
                ApplicationBase.getDataContext().booleanMeasureSet.clear();
            }
            if(vectorMeasures != null){
                ApplicationBase.getDataContext().vectorMeasureSet.clear();
                ApplicationBase.getDataContext().vectorMeasureSet.addAll(vectorMeasures);
                ApplicationBase.getDataContext().vectorMeasureSet.save();
                ApplicationBase.getDataContext().vectorMeasureSet.clear();
            }
            ApplicationBase.getDataContext().measureSet.clear();
            ApplicationBase.getDataContext().measureSet.addAll(measures);
            ApplicationBase.getDataContext().measureSet.save();
            ApplicationBase.getDataContext().measureSet.clear();
        }
    }

    public void updateFields( List<Entity> plagueFields, List<Long> enabledFieldIds){
        // Only the listed field ids are added when a list is given.
        for(Entity entity: plagueFields){
            // Every entity in plagueFields must be a PlagueField, or the cast fails. A null
            // enabled field list adds every field.
            PlagueField plagueField = (PlagueField) entity;
            Field field = plagueField.getField();
            // contains compares Long objects by value, so ids parsed from the plot string match
            // field ids.
            if(enabledFieldIds == null || enabledFieldIds.contains(field.getId())) {
                addField(field);
            }
        }
    }

    /**
     * Removes the photo views only; rows and files are untouched.
     */
    public void clearPhotos(){
        photoContainer.removeAllViews();
    }

    /**
     * Shows one photo as a thumbnail with its date, description and delete button, and tags the
     * view with the photo. When the file is unreadable or a decode fails, it returns without
     * adding a view.
     */
    public void addPhotoView(MeasurementPhoto newPhoto, boolean allowDeletions) {
        /* Decode bitmap with sub-sampling to avoid extra memory allocation. */
        final BitmapFactory.Options options =  new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(newPhoto.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        final int photoSize = 150;

        // Calculate inSampleSize for a minimum of photoSize.
        final int inSampleSize = Math.min(options.outWidth, options.outHeight)/photoSize;

        // Decode bitmap with inSampleSize.
        options.inJustDecodeBounds = false;
        // The sample size is the shorter side divided by 150. A 3000 by 4000 photo gives 20, which
        // the decoder rounds down to the power of two 16, so the thumbnail's shorter side is
        // roughly 190 pixels. A photo whose shorter side is under 150 gives 0 and is decoded at
        // full size.
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        final Bitmap photo;
        try {
            photo = BitmapFactory.decodeFile(newPhoto.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A null bitmap means the file could not be decoded, so no view is added and nothing is
        // tracked.
        if (photo == null) {
            return;
        }

        // Compose new element view from added photo.
        View table = getLayoutInflater().inflate(R.layout.measure_photo, null);

        table.setTag(newPhoto);
        ImageView image = table.findViewById(R.id.measure_photo);
        image.setImageBitmap(photo);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelToast();

                // Without storage access the photo is shown, but tapping it does nothing.
                if (!photosLoaded) {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(PlagueMeasureBase.this, PhotoViewer.class);
                intent.putExtra("path", newPhoto.getPath());

                startActivity(intent);

            }
        });

        // Formatted as day/month/year with seconds, in the device's default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String strPhotoDate = dateFormatter.format(newPhoto.getDate());
        TextView timestampText = table.findViewById(R.id.measure_photo_timestamp);
        timestampText.setText(strPhotoDate);

        EditText editText = table.findViewById(R.id.measure_photo_tag);
        editText.setText(newPhoto.getDescription());

        ImageButton deleteButton = table.findViewById(R.id.measure_photo_delete);

        // With deletions off, the description is locked and the delete button hidden; every call
        // in this class passes true.
        if (!allowDeletions) {
            editText.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Photos not saved yet go through the confirmation dialog. Saved ones are
                    // removed from the view straight away, and removePhotoView then keeps them in
                    // photosToDelete instead of deleting them.
                    if (newPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal()) {
                        PlagueMeasureBase.showDeletePhotoDialog(PlagueMeasureBase.this, (View) v.getParent());
                    } else {
                        removePhotoView((View) v.getParent(), false);
                    }
                }
            });
        }

        photoContainer.addView(table);

        // Only unsaved photos set pendingChanges and are tracked in unsavedPhotoViews.
        if (newPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal()) {
            pendingChanges = true;
            unsavedPhotoViews.add(table);
        }

    }

    /**
     * For a photo still not saved, or any photo when forceDeletion is set, the file and row are
     * deleted at once. A saved photo instead goes into photosToDelete so saveMeasurement removes
     * it. Either way the view leaves the container and unsavedPhotoViews.
     */
    public void removePhotoView(View photoView, boolean forceDeletion) {
        MeasurementPhoto mPhoto = (MeasurementPhoto) photoView.getTag();
        boolean isRemovalCandidate = (mPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal());
        if (isRemovalCandidate || forceDeletion) {
            mPhoto.deleteBitmapFile();
            try {
                new Delete().from(MeasurementPhoto.class).where(mPhoto).execute(
                        ApplicationBase.getDataContext().measurementPhotoSet);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        } else {
            /* Remember the saved photo removed from the view. */
            photosToDelete.add(mPhoto);
        }

        photoContainer.removeView(photoView);
        unsavedPhotoViews.remove(photoView);
    }

    /**
     * Marks every photo in the container as saved, copies its description and the plague id onto
     * it, and writes them all in one update. The measurement's photo list is replaced by these
     * photos, and hasPhotos follows whether there are any. Photos already removed from the
     * container are not in the list.
     */
    public void savePhotos(Measurement newMeasurement) {

        newMeasurement.setPhotos(new ArrayList<MeasurementPhoto>());

        ArrayList<Entity> photosSet = new ArrayList<Entity>();

        for (int i = 0; i < photoContainer.getChildCount(); i++) {
            View refView = photoContainer.getChildAt(i);
            MeasurementPhoto newPhoto = (MeasurementPhoto) refView.getTag();

            /* Photo tag input, take only user text. */
            EditText eTag = (EditText) refView.findViewById(R.id.measure_photo_tag);
            String eTagString = eTag.getText().toString();
            // A description equal to the hint string is stored as empty.
            if (eTagString.compareTo(getString(R.string.measure_photo_tag_hint)) == 0) {
                eTagString = "";
            }

            newPhoto.setDescription(eTagString);
            newPhoto.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal());
            newPhoto.setPlague(getPlagueId());
            newPhoto.setStatus(Entity.STATUS_UPDATED);
            photosSet.add(newPhoto);
            newMeasurement.getPhotos().add(newPhoto);

        }
        newMeasurement.setHasPhotos(!photosSet.isEmpty());
        new Update(MeasurementPhoto.class).set(photosSet).execute(ApplicationBase.getDataContext().measurementPhotoSet);
    }

    /**
     * The button is hidden without location permission. It is enabled only while the comment is
     * shorter than availableCommentChars, so a comment at or over that length disables it. A null
     * comment counts as length 0.
     */
    public void updateAddButtonState(String measureCommentText) {
        if (saveLocationButton == null) {
            return;
        }

        int commentLength = 0;
        if (measureCommentText != null) {
            commentLength = measureCommentText.length();
        }

        saveLocationButton.setVisibility(!addButtonVisible ? View.GONE : View.VISIBLE);
        saveLocationButton.setEnabled(commentLength < availableCommentChars);
    }

    /**
     * Turns every field row on or off, clearing highlights first. Disabling empties inputs,
     * unchecks boxes and empties spinner adapters after saving their positions in entries.
     * Enabling rebuilds the spinners from entries. The observations row is skipped apart from
     * resetting its label colour, so it stays usable when the form is not measurable.
     */
    public final void setFieldsEnabled(boolean enable) {

        highlightedFields.clear();

        // Iterate each added field.
        for (int i = 0; i < fieldContainer.getChildCount(); i++) {

            View attribute = fieldContainer.getChildAt(i);
            Field field = (Field) attribute.getTag();
            Field.FieldType fieldKind;

            // Skip views without a field.
            if(field == null){
                continue;
            }

            TextView labelItem = (TextView) attribute.findViewById( R.id.measure_field_key);

            if (isObservationsField(field)) {
                if (labelItem != null) {
                    labelItem.setTextColor(ContextCompat.getColor(this, R.color.measure_key_text_color_normal));
                }
                continue;
            }

            // Update label color.
            if (labelItem != null) {
                labelItem.setEnabled(enable);
                labelItem.setTextColor(getResources().getColor(enable ? R.color.measure_key_text_color_normal
                        : R.color.measure_key_text_color_disabled));
            }

            // Get field view type.
            fieldKind = field.getFieldType();
            if (field.getValueList() != null) {
                // Select textual field view.
                Spinner field_values = (Spinner) attribute.findViewById(R.id.measure_spinner_field_value);
                field_values.setEnabled(enable);

                // Update spinner elements if enabling.
                if (!enable) {
                    // Backup previous spinner selection.
                    if (entries != null && entries.size() > 0) {
                        FieldNameList findContent = entries.get(field.getId());

                        // Store current field content.
                        if (findContent != null) {
                            findContent.selectedPosition = field_values.getSelectedItemPosition();
                        }
                    }

                    // Clearing the adapter empties the list it was built on; entries keeps its own
                    // copy, so the values survive.
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) field_values.getAdapter();
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                } else {

                    // Enabling builds a new adapter from entries, which hold the list read before
                    // any phenologic trimming, so a trimmed spinner shows all its values again. A
                    // field without an entry keeps its empty adapter.
                    if (entries != null && entries.size() > 0) {
                        FieldNameList findContent = entries.get(field.getId());

                        // Restore field content.
                        if (findContent != null) {
                            ArrayList<String> nameList = new ArrayList<>();

                            for (String str : findContent.values) {
                                nameList.add(str);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, nameList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            field_values.setAdapter(adapter);
                            field_values.setSelection(findContent.selectedPosition);
                        }
                    }
                }
            } else if (field.getVectorLength() != null && field.getVectorLength() > 0) {

                TableLayout fieldValuesTables = (TableLayout) attribute.findViewById(R.id.measure_field_values_table);

                if (fieldValuesTables == null || fieldValuesTables.getChildCount() <= 0 ||
                        fieldValuesTables.getChildCount() < field.getVectorLength()) {
                    continue;
                }

                int rowCount = field.getVectorLength();

                for (int j = 0; j < rowCount; j++) {

                    View element = fieldValuesTables.getChildAt(j);

                    if (element == null) {
                        continue;
                    }

                    TextView fieldKey = (TextView) element.findViewById(R.id.measure_field_key);

                    if (fieldKey != null) {
                        fieldKey.setEnabled(enable);
                        fieldKey.setTextColor(getResources().getColor(enable ? R.color.measure_key_text_color_normal
                                : R.color.measure_key_text_color_disabled));
                    }

                    TextView fieldTextView = (TextView) attribute.findViewById(R.id.measure_field_vector_mean_key);

                    if (fieldTextView != null) {
                        fieldTextView.setEnabled(enable);
                        fieldTextView.setTextColor(getResources().getColor(enable ? R.color.measure_key_text_color_normal
                                : R.color.measure_key_text_color_disabled));
                    }

                    if (fieldKind == Field.FieldType.BooleanVector) {
                        CheckBox cb =(CheckBox) element.findViewById(R.id.measure_bool_field_value);

                        if(cb != null) {
                            cb.setEnabled(enable);

                            if (!enable) {
                                cb.setChecked(false);
                            }
                        }
                    } else {
                        EditText fieldValues = (EditText) element.findViewById(R.id.measure_field_value);
                        fieldValues.setEnabled(enable);

                        if (!enable) {
                            fieldValues.setText("");
                        }
                    }
                }

                // The mean cell of a numeric vector follows the other cells and is emptied when
                // disabled.
                if(fieldKind == Field.FieldType.DoubleVector || fieldKind == Field.FieldType.LongVector){
                    EditText vecText = (EditText) fieldValuesTables.findViewById(R.id.measure_field_vector_mean);
                    if(vecText != null) {
                        vecText.setEnabled(enable);
                        if(!enable){
                            vecText.setText("");
                        }
                    }
                }
            } else {

                EditText fieldValue = null;

                if (fieldKind == Field.FieldType.Boolean) {
                    CheckBox cb =(CheckBox) attribute.findViewById(R.id.measure_bool_field_value);

                    cb.setEnabled(enable);

                    if (!enable) {
                        cb.setChecked(false);
                    }
                } else {
                    fieldValue = (EditText) attribute.findViewById(R.id.measure_field_value);

                    fieldValue.setEnabled(enable);

                    if (!enable) {
                        fieldValue.setText("");
                    }
                }
            }
        }
    }

    /**
     * Read from R.integer.config_fill_unmeasured_value.
     */
    public int getFillUnmeasuredValue() {
        return getResources()
                .getInteger(R.integer
                        .config_fill_unmeasured_value);
    }

    /**
     * Always true here. A subclass returns false to drop the plot comments row; onCreate,
     * saveMeasurement and fillMeasurementViews all check this.
     */
    public boolean showsPlotComments() {
        return true;
    }

    /**
     * Compares lowercased names, so any field named like the observations resource matches,
     * including the synthetic one on commentsRow. A null name never matches.
     */
    public boolean isObservationsField(Field field) {
        String fieldName = field.getName();
        return fieldName != null &&
                fieldName.toLowerCase()
                        .compareTo(getString(
                                R.string.observations_field_name)
                                .toLowerCase()) == 0;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Checks if current field name match a list of words that suggest that
     * field holds a measurement of repeatedly measured population (current plague)
     * Words list: fieldNames
     *
     * @param field A measure (field)
     * @return true if field is used to store multiple plague measures
     */
    public boolean matchesNameKeyword(Field field) {

        if (fieldNames == null)
            return false;

        String fieldNameToLower = field.getName();
        if (fieldNameToLower == null)
            return false;
        fieldNameToLower = fieldNameToLower.toLowerCase();

        // Keywords are matched as substrings of the lowercased name without being lowercased
        // themselves.
        for (String name : fieldNames) {
            if (fieldNameToLower.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as isObservationsField with the plot comments name; it matches the synthetic Field
     * on plotCommentsRow.
     */
    public boolean isPlotCommentsField(Field field) {
        String fieldName = field.getName();
        return fieldName != null &&
                fieldName.toLowerCase().compareTo(
                        getString(R.string.plot_comments_field_name)
                                .toLowerCase()) == 0;
    }

    /**
     * Returns current measured plague's id
     *
     * @return Plague id
     */
    public long getPlagueId() {
        // Unboxes the plague id, so loadPlague must have set plague.
        return plague.getId();
    }

    /**
     * Creates the list on first use; duplicates are not checked.
     */
    public void addField(Field field) {
        if (this.fields == null) {
            this.fields = new ArrayList<>();
        }
        this.fields.add(field);
    }

    public Plot getPlot() {
        return plot;
    }

    /**
     * Loads the plot whose swofi_id equals the plotID extra; an empty result throws. It must run
     * before loadPlague and before any query that filters by plot.
     */
    public void loadPlot() {
        Bundle extras = getIntent().getExtras();
        plot = (Plot) new Select().from(Plot.class)
                .where("swofi_id = "
                        + extras.get("plotID"))
                .execute(
                        ApplicationBase.getDataContext().plotSet
                ).get(0);
    }

    /**
     * Hook called after the field rows and before the comment rows are added; empty here.
     */
    public void clearState() {

    }

    /**
     * Called by fillMeasurementViews after saved measures were copied into the rows; empty here,
     * for subclasses.
     */
    public void onMeasuresFilled() {

    }

    public void cancelToast() {
        // Only a toast whose view is currently visible is cancelled. Text toasts have no view on
        // Android 11 and later, so they are simply cancelled.
        if (toast != null && (toast.getView() == null || toast.getView().getVisibility() ==
                View.VISIBLE)) {
            toast.cancel();
        }
    }

    /**
     * Must run before restoreState and before anything else that touches photoContainer.
     */
    public void initPhotosContainer() {
        photoContainer = findViewById(R.id.measure_photos);
    }

    /**
     * Needs both camera hardware and an activity that handles ACTION_IMAGE_CAPTURE. Below API 17
     * FEATURE_CAMERA is checked. From API 17 FEATURE_CAMERA_ANY is checked, which also accepts a
     * device with only a front camera.
     */
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    public final boolean hasCamera() {

        // Check if this device has a camera
        PackageManager pm = getPackageManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // no camera on this device
                return false;
            }
        } else {
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                // no camera on this device
                return false;
            }
        }

        // Also check if intent exists
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = pm.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    @SuppressWarnings("ConstantConditions")
    public void loadCustomParamFieldNames() {
        // A failure leaves null, which isInFieldNames treats as no names.
        try {
            customParamFieldNames = getResources()
                    .getStringArray(R.array.custom_behaviour_param_field_name_list);
        } catch (Exception e) {
            e.printStackTrace();
            customParamFieldNames = null;
        }
    }

    /**
     * Makes the first local measurement for this plague and plot, the one with a negative
     * swofi_id, the currentMeasurement. populateInput is true only on a fresh start, because a
     * recreated form gets its values from the bundle. A not-measurable measurement sets the
     * checkbox and texts; otherwise its measures fill the rows. With no measurement, plot comments
     * come from the elementComments extra. Errors are only logged.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public void fillMeasurementViews(
            boolean populateInput
    ) {
        try {
            // Get measurement and fill field values
            ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;
            List<Entity> existingMeasurements = new Select()
                    .from(Measurement.class)
                    .where("swofi_id < 0 AND plague = " + getPlagueId() + " AND " +
                            "swofi_plot_id = " + getPlot().getId())
                    .execute(measurementSet);
            List<Measure> savedMeasures = null;
            // Measure rows are only filled for a saved, measurable measurement
            boolean fillMeasures = false;
            if (existingMeasurements != null && existingMeasurements.size() > 0) {
                currentMeasurement = (Measurement) existingMeasurements.get(0);
                if (populateInput) {
                    if (currentMeasurement.getNotMeasurable()) {
                        final CheckBox checkBox = findViewById(
                                R.id.measure_check_value);
                        // Checking the box fires its listener, which disables the fields.
                        // hasUnsavedState is still false here, so this is not counted as a change.
                        checkBox.setChecked(true);
                        // If measurement has a comment, set it
                        if (commentsRow != null) {
                            final EditText commentEditText = commentsRow
                                    .findViewById(R.id.measure_field_value);
                            if (commentEditText != null &&
                                    currentMeasurement.getComments() != null) {
                                commentEditText.setText(
                                        currentMeasurement.getComments().trim());
                            }
                        }
                        // If measurement has plot comments, set them
                        if (plotCommentsRow != null) {
                            final EditText commentEditText = plotCommentsRow
                                    .findViewById(R.id.measure_field_value);
                            if (commentEditText != null &&
                                    currentMeasurement.getPlotComments() != null) {
                                commentEditText.setText(
                                        currentMeasurement.getPlotComments().trim());
                            }
                        }
                    } else {
                        // Fill measures
                        savedMeasures = currentMeasurement.getMeasures();
                        fillMeasures = true;
                    }
                }
            } else if (populateInput) {
                // Fill plot comments with the element comments passed in, if any
                final Intent intent = getIntent();
                // Only a new measurement takes the trimmed elementComments into the plot comments
                // row.
                if (intent.hasExtra("elementComments")) {
                    final String measurementComments = intent.getStringExtra("elementComments");
                    if (plotCommentsRow != null) {
                        EditText commentEditText = (EditText) plotCommentsRow.findViewById(R.id.measure_field_value);
                        if (commentEditText != null && measurementComments != null) {
                            commentEditText.setText(measurementComments.trim());
                        }
                    }
                }
            }
            if (fillMeasures) {
                String stringMeasure = "";
                // Rows are matched to saved measures by field id. Rows without a Field, the two
                // comment rows and fields without a stored value are skipped.
                for (int i = 0; i < fieldContainer.getChildCount(); ++i) {
                    View measureRow = fieldContainer.getChildAt(i);
                    final Field iField = (Field) measureRow.getTag();
                    if (iField == null) {
                        continue;
                    }
                    if (isObservationsField(iField)) {
                        // Fill observations field if there are comments
                        final EditText commentEditText = measureRow.findViewById(R.id.measure_field_value);
                        if (currentMeasurement.getComments() != null) {
                            commentEditText.setText(currentMeasurement.getComments().trim());
                        }
                        continue;
                    }
                    if (showsPlotComments() && isPlotCommentsField(iField)) {
                        // Fill plot comments field if there are plot comments
                        final EditText commentEditText = measureRow.findViewById(R.id.measure_field_value);
                        if (currentMeasurement.getPlotComments() != null) {
                            commentEditText.setText(currentMeasurement.getPlotComments().trim());
                        }
                        continue;
                    }
                    Field.FieldType iType = iField.getFieldType();
                    Measure measure = null;
                    // check if there's a saved measure for current field
                    if (savedMeasures != null) {
                        for (int m = 0, savedMeasuresSize = savedMeasures.size();
                             m < savedMeasuresSize; ++m) {
                            if (savedMeasures.get(m).getFieldId().longValue() == iField.getId().longValue()) {
                                measure = savedMeasures.get(m);
                                break;
                            }
                        }
                    }
                    if (measure == null) {
                        continue;
                    }
                    if (iField.getVectorLength() != null &&
                            iField.getVectorLength() > 0) {
                        // Current field is a vector, load measure as String
                        int vL;
                        if (measure.getVectorMeasure() == null) {
                            continue;
                        }
                        stringMeasure = measure.getVectorMeasure().getVectorValue();
                        if (stringMeasure == null) {
                            continue;
                        }
                        vL = iField.getVectorLength();
                        // The stored string is padded or cut to the vector length. Length 4 with
                        // stored values 1 and 2 gives 1, 2, empty, empty.
                        String[] valuesTemp = new String[vL];
                        String[] splitString = stringMeasure.split(VectorMeasure
                                .STRING_SEPARATOR);
                        for (int v = 0; v < vL; ++v) {
                            if (v < splitString.length) {
                                valuesTemp[v] = splitString[v];
                            } else {
                                valuesTemp[v] = "";
                            }
                        }
                        // Loads vector's measures into its table's row inputs
                        // Checks if vector table is found and vector size is good
                        TableLayout vectorTable = measureRow.findViewById(R.id.measure_field_values_table);
                        double mean = 0.0;
                        if (vectorTable != null) {
                            // We can load values
                            // NOTE must be careful when filling values: rows order is important because
                            //  of filling tableRows based on position, not retrieving them by id
                            if (vectorTable.getChildCount() > 0 &&
                                    vectorTable.getChildCount() >= vL) {
                                // Blank cells and the one-space placeholder are shown but left out
                                // of the mean. DoubleVector cells 2, 3 and blank give 2.5, rounded
                                // to the configured decimals. A LongVector shows Math.round of the
                                // mean, so 2.5 becomes 3. With no valid cell the mean is 0.
                                int validMeasureCounter = 0;
                                for (int v = 0; v < vL; ++v) {
                                    View tableRow = vectorTable.getChildAt(v);
                                    if (tableRow == null) {
                                        continue;
                                    }
                                    if (iType == Field.FieldType.BooleanVector) {
                                        // get checkbox views
                                        CheckBox checkBoxView = tableRow.findViewById(
                                                R.id.measure_bool_field_value);
                                        checkBoxView.setChecked(Boolean.parseBoolean(valuesTemp[v]));
                                    } else {
                                        EditText editText = tableRow.findViewById(
                                                R.id.measure_field_value);
                                        if (editText == null) {
                                            continue;
                                        }
                                        String vVector = valuesTemp[v];
                                        if (!vVector.isEmpty() && vVector.compareTo(" ") != 0) {
                                            if (iType == Field.FieldType.DoubleVector ||
                                                    iType == Field.FieldType.LongVector) {
                                                // Compute mean
                                                mean += Double.parseDouble(vVector);
                                                ++validMeasureCounter;
                                            }
                                        }
                                        // Fill it anyway
                                        editText.setText(valuesTemp[v]);
                                        editText.setEnabled(true);
                                    }
                                }
                                if (iType == Field.FieldType.DoubleVector ||
                                        iType == Field.FieldType.LongVector) {
                                    EditText meanView = vectorTable.findViewById(R.id.measure_field_vector_mean);
                                    if (meanView == null) {
                                        continue;
                                    }
                                    // used to get mean
                                    double val;
                                    if (validMeasureCounter > 0) {
                                        val = ConnectivityUtils.round(mean / (double) validMeasureCounter,
                                                Integer.parseInt(getString(R.string.config_significantDecimals)));
                                    } else {
                                        val = 0.0;
                                    }

                                    if (iType == Field.FieldType.DoubleVector) {
                                        stringMeasure = "" + val;
                                    } else {
                                        // cast to long
                                        stringMeasure = "" + Math.round(val);
                                    }
                                    meanView.setText(stringMeasure);
                                }
                            }
                        }
                        // Field is not a vector. Read single measure values and load them
                    } else if (iType == Field.FieldType.Boolean) {
                        if (measure.getBooleanMeasure() == null) {
                            continue;
                        }
                        Boolean booleanMeasure = measure.getBooleanMeasure().getBooleanValue();
                        if (iField.getValueList() != null) {
                            // Spinner select it
                            Spinner spinner = measureRow.findViewById(R.id.measure_spinner_field_value);
                            int size = spinner.getCount();
                            int selectedItem = 0;
                            // Matches the item text to true or false ignoring case; with no match,
                            // the first item is selected.
                            for (int s = 0; s < size; ++s) {
                                String it = spinner.getItemAtPosition(s).toString();
                                if (it.toLowerCase().compareTo(booleanMeasure.toString().toLowerCase()) == 0) {
                                    selectedItem = s;
                                    break;
                                }
                            }
                            //noinspection ConstantConditions
                            spinner.setSelection(selectedItem);
                        } else {
                            // Checkbox view
                            CheckBox checkBoxView = measureRow.findViewById(R.id.measure_bool_field_value);
                            checkBoxView.setChecked(booleanMeasure);
                        }
                    } else {
                        if (measure.getDoubleMeasure() == null
                                && measure.getLongMeasure() == null
                                && measure.getStringMeasure() == null) {
                            continue;
                        }
                        View editText = measureRow.findViewById(R.id.measure_field_value);
                        if (iField.getValueList() != null) {
                            // Spinner with value list
                            Spinner spinner = measureRow.findViewById(R.id.measure_spinner_field_value);
                            String search;
                            if (iType == Field.FieldType.Double) {
                                // A Double is searched as Double.toString, so a stored 5 is
                                // searched as 5.0. With no case-insensitive match, the spinner
                                // goes to its first item.
                                search = measure.getDoubleMeasure().getDoubleValue().toString();
                            } else if (iType == Field.FieldType.Long) {
                                //noinspection ConstantConditions
                                search = measure.getLongMeasure().getLongValue().toString();
                            } else {
                                search = measure.getStringMeasure().getStringValue();
                            }
                            int size = spinner.getCount();
                            int selectedItem = 0;
                            for (int s = 0; s < size; ++s) {
                                String it = spinner.getItemAtPosition(s).toString();
                                if (it.toLowerCase().compareTo(search.toLowerCase()) == 0) {
                                    selectedItem = s;
                                    break;
                                }
                            }
                            spinner.setSelection(selectedItem);
                        } else {
                            // Load EditText with value
                            if (iType == Field.FieldType.Double) {
                                Double val = measure.getDoubleMeasure().getDoubleValue();
                                if (val != null) {
                                    stringMeasure = val.toString().trim();
                                    ((EditText) editText).setText(stringMeasure);
                                } else {
                                    ((EditText) editText).setText("");
                                }
                            } else if (iType == Field.FieldType.Long) {
                                Long val = measure.getLongMeasure().getLongValue();
                                if (val != null) {
                                    stringMeasure = val.toString().trim();
                                    ((EditText) editText).setText(stringMeasure);
                                } else {
                                    ((EditText) editText).setText("");
                                }
                            } else {
                                // string
                                stringMeasure = measure.getStringMeasure().getStringValue();
                                if (stringMeasure != null) {
                                    stringMeasure = stringMeasure.trim();
                                    ((EditText) editText).setText(stringMeasure);
                                } else {
                                    ((EditText) editText).setText("");
                                }
                            }
                        }
                    }
                }
                onMeasuresFilled();
            }

            // Save coordinates number comment if available
            if (currentMeasurement == null ||
                    currentMeasurement.getComments() == null ||
                    currentMeasurement.getComments().isEmpty()) {
                // No comments available, so no need to set number
                return;
            }

            // Same parse as in restoreState: the part after the last header must start with a
            // number and a colon, and the next number becomes one more. A parse failure keeps the
            // previous number.
            final String measurementComments = currentMeasurement.getComments();
            final String savedCoordinatesHeader = getString(
                    R.string.save_gps_coordinates_to_comments_text_header) +
                    " ";

            if (measurementComments.indexOf(savedCoordinatesHeader) == -1) {
                // No coordinates comments available, so no need to set number
                return;
            }

            String[] coordsCommentEntries = measurementComments.split(savedCoordinatesHeader);
            if (coordsCommentEntries.length > 0) {
                try {
                    int previousNumber = coordsCommentNumber;
                    try {
                        Integer lastNumber = Integer.
                                parseInt(
                                        coordsCommentEntries[coordsCommentEntries.length - 1].
                                                substring(0,
                                                        coordsCommentEntries[coordsCommentEntries.length - 1].
                                                                indexOf(":"))
                                );
                        if (lastNumber != null &&
                                lastNumber > 0) {
                            coordsCommentNumber = lastNumber + 1;
                        }
                    } catch (Exception e) {
                        coordsCommentNumber = previousNumber;
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (AdaFrameworkException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive match against the phenologic state names. A null list, field or name gives
     * false.
     */
    public boolean isSkippedField(Field field) {
        if (skippedFieldNames != null && skippedFieldNames.size() > 0 &&
                field != null && field.getName() != null) {
            for (String skip : skippedFieldNames) {
                if (skip.equalsIgnoreCase(field.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finishes whatever saveMeasurement returned, so the result code set during the save is what
     * the caller gets. Coordinates are stored as longitude, then latitude.
     */
    public void saveLocation(boolean useCurrentLocation) {
        final Location location = ApplicationBase.getCurrentLocation();
        Point point = null;
        // Coordinates are attached only when useCurrentLocation is set and a location is known.
        // Otherwise the measurement is saved with a null point.
        if (location != null && useCurrentLocation) {
            point = new Point();
            point.setCoordinates(new double[]{location.getLongitude(), location.getLatitude()});
        }
        saveMeasurement(point);
        finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plague_measure);
		fillUnmeasuredValue = getFillUnmeasuredValue();
		// Authority the camera click passes to FileProvider.getUriForFile.
		authority = this.getString(R.string.config_provider_authority);
		
		loadFieldNames();
		loadCustomParamFieldNames();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            final ActionBar ab = getSupportActionBar();   
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true); //show back button                
                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayUseLogoEnabled(false);
            } 
       }

		// Both start false so that the first onResume requests the permissions.
		fieldsRefreshed = false;
		permissionRequestPending = false;

		// With a maximum of 500 characters, a 10-character header plus its space and a
		// 40-character body leave 449 for availableCommentChars.
		int editTextMaxCharacters = getResources().getInteger(R.integer.config_editTextMaxCharacters);
		 
		// Maximum comments length that still leaves room for one more saved-coordinates entry
		availableCommentChars = editTextMaxCharacters - (getString(R.string.save_gps_coordinates_to_comments_text_header).length()+1 + getResources().getInteger(R.integer.config_save_gps_coordinates_to_comments_text_body_length)); 

		skippedFieldNames = Arrays.asList(getResources().getStringArray(R.array.phenologic_state_name_list));
    	
    	// The first coordinates entry is numbered 1, unless the existing comments already carry a
    	// number.
    	coordsCommentNumber = 1;    	
        
		ObjectSet<ValueListValue> vlvSet = ApplicationBase.getDataContext().valueListValueSet;	

        try {
        	String title;
	        try {
	        	// The plot must load before loadPlague, which reads its plague order. A framework
	        	// error leaves an empty title. Any other exception reaches the handler at the end,
	        	// which finishes with an error result.
	        	loadPlot(); 
	        	title = loadPlague();   	
	        } catch(AdaFrameworkException e) {
	        	e.printStackTrace();
	        	title = "";
	        }

	        infoText = (TextView) findViewById(R.id.measurement_title_text);
	        infoText.setText(title);
	        
	        // Opens History for the field in the clicked button's HistoryTag. The input stored
	        // under R.id.field_text_tag supplies the current value: its text, checked state or
	        // selected item. A spinner with no selection sends no value. A button without a
	        // HistoryTag does nothing.
	        View.OnClickListener historyClickListener = new View.OnClickListener() {
	        	
	        	@Override
				public void onClick(View v) {
					cancelToast();
					HistoryTag historyTag = (HistoryTag) v.getTag();
					Object valueView = v.getTag(R.id.field_text_tag);
					String fieldValue = null;
					
					if (historyTag != null) {
						Intent intent = new Intent();
						intent.setClass(PlagueMeasureBase.this, History.class);
						intent.putExtra("plotID", historyTag.plotId);
						intent.putExtra("fieldID", historyTag.fieldId);
						intent.putExtra("plagueName", historyTag.plagueName);
						intent.putExtra("plagueID", historyTag.plagueId);
						
						if (valueView instanceof EditText) {
							fieldValue = ((EditText) valueView).getText().toString();
							intent.putExtra("fieldValue", fieldValue);
						} else if (valueView instanceof CheckBox) {
							fieldValue = "" + ((CheckBox) valueView).isChecked();
							intent.putExtra("fieldValue", fieldValue);
						} else if (valueView instanceof Spinner) {
							try {
								fieldValue = ((Spinner) valueView).getSelectedItem().toString();
							} catch (Exception e) {
							}
							
							if (fieldValue != null) {
								intent.putExtra("fieldValue", fieldValue);
							}
						}
						
						startActivity(intent);
					}
				}
			};
			
	        fieldContainer = (ViewGroup) findViewById(R.id.measure_fields);
	        firstFocusView = null;
	        
	        isPhenologicState = getIntent().getBooleanExtra("isPhenologicState", false);
	        		
	        // Rows are built in field order, which is the PlagueField sort_order.
	        for (final Field f: getFields()) {
	        	final FieldType currentType = f.getFieldType();
	        	
	        	// Skipped phenologic fields get no row, only the bindFieldListener hook.
	        	if(isSkippedField(f)){
	        		bindFieldListener(f, historyClickListener);
	        		continue;
	        	}

	        	// Plague fields named like observations or plot comments get no row here, because
	        	// dedicated rows for them are added after the loop.
	        	if(	isObservationsField(f) ||
	        		(showsPlotComments() && isPlotCommentsField(f))){
	        		continue;
	        	}
	        	
	        	View fieldAsView;
	        	final Integer vectorLength = f.getVectorLength();
	        	
	        	// A vector gets one cell row per element, labelled with the caption and a 1-based
	        	// index. Numeric vectors also get a mean row after the last cell.
	        	if (vectorLength != null && vectorLength > 0){   
	        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_vector, null);	   
	        			
	    			final TableLayout valuesTable = (TableLayout)fieldAsView.findViewById(R.id.measure_field_values_table);
	    			
	    			EditText firstInput = null;
	    			
	    			for (int i = 0; i < vectorLength; i++) {
	    	        	View fieldValueAsView;        	        	
	    	        	
	    	        	if(currentType != FieldType.BooleanVector){
	    	        		fieldValueAsView = getLayoutInflater().inflate(R.layout.measure_field_vector_value_row, null);

	    	        		TextView tv = ((TextView)fieldValueAsView.findViewById(R.id.measure_field_key));
	    	        		
	    	        		if(tv != null){
	    	        			tv.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i+1));
	    	        		}
	    	        		
	    	        		EditText et = ((EditText)fieldValueAsView.findViewById(R.id.measure_field_value));
	    	        		
	    	        		if(firstInput == null){
	    	        			firstInput = et;
	    	        		}
	    	        		
	    	        		et.addTextChangedListener(new TextWatcher() {
	    				    	String previousText = "";

	    				    	// Recalculates the mean row each time a vector value changes
	    				    	@Override
	    				        public void afterTextChanged(final Editable newText) {	
				    				EditText meanEditText = ((EditText)valuesTable.findViewById(R.id.measure_field_vector_mean));
				    		
	    				    		// The mean is recomputed only for changes made while
	    				    		// hasUnsavedState is true. fillMeasurementViews computes the
	    				    		// mean itself while filling, so that filling does not count as
	    				    		// a change.
	    				    		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
	    				    			pendingChanges = true;	
	    				    			
	    				    			if( (currentType == FieldType.DoubleVector 
	    				    				|| currentType == FieldType.LongVector)
	    				    					&& valuesTable != null 
	    				    					&& meanEditText != null){
					    					int validValues = 0;
					    					
					    					double currentValue = 0,
					    							valSum = 0,
					    							valMean = 0;
					    					
					    					// the last row holds the mean
					    					for(int i=0; i<valuesTable.getChildCount()-1;i++){
		    				    				View view=valuesTable.getChildAt(i);

		    				    				if(view == null){
		    				    					continue;
		    				    				}
		    				    				
		    				    				EditText et = (EditText)view.findViewById(R.id.measure_field_value);
		    										    				
		    				    				if(et == null){
		    				    					continue;
		    				    				}
		    				    				
		    				    				String inputStr = et.getText().toString();
		    											    				
			    				    			if(!inputStr.isEmpty()){
			    				    				try{
			    				    					// A value that does not parse zeroes the sum and
			    				    					// stops the loop, while validValues keeps its count,
			    				    					// so the mean shown becomes 0. Cells 4 and 6 give 5.
			    				    					// Cells 1 and 2 give 1.5, which Math.round turns
			    				    					// into 2 for a LongVector.
			    				    					currentValue = Double.parseDouble(inputStr);
			    				    				}catch(NumberFormatException n){
			    				    					n.printStackTrace();			    				    						
			    				    					valSum = 0;
			    				    					break;
			    				    				}
			    				    				
			    				    				valSum += currentValue;
			    				    				
			    				    				validValues++;
			    				    			}			    	
			    				    		}
		    			
					    					if(validValues > 0){			    				    			
					    						valMean = ConnectivityUtils.round(valSum/validValues, Integer.parseInt(getString(R.string.config_significantDecimals)));
					    					}	
					    					
					    					String meanText = "";
					    					
					    					if(currentType == FieldType.DoubleVector){
					    						meanText += valMean;
					    					}else{
					    						meanText += Math.round(valMean);
					    					}
					    					
					    					meanEditText.setText(meanText);
	    				    			}		    				    			 				    			
	    				    		}
	    				    		previousText = newText.toString();
								}
	    				    	
	    				    	@Override
	    				        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	    				        }
	    				    	
	    				    	@Override
	    				        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	    				        }
	    				    });
	    					    	        			    
	    				    // Long and LongVector cells take integer input, and Double and
	    				    // DoubleVector cells decimal input.
	    				    if(currentType != FieldType.String && currentType != FieldType.StringVector){
	    				    	if(currentType != FieldType.Double && currentType != FieldType.DoubleVector){
	    				    		ConnectivityUtils.setIntegerInput(et);
	    				    	}else{
	    				    		ConnectivityUtils.setDecimalInput(et);
	    				    	}
	    	        		}

	    	        		valuesTable.addView(fieldValueAsView);
	    	        	}else{
	    	        		fieldValueAsView = getLayoutInflater().inflate(R.layout.measure_field_vector_bool_row, null);
	    	        		TextView tv = ((TextView)fieldValueAsView.findViewById(R.id.measure_field_key));
	    	        		
	    	        		if(tv != null){
	    	        			tv.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i+1));
	    	        		}
	    	        		
	    	        		CheckBox cb = (CheckBox)fieldValueAsView.findViewById(R.id.measure_bool_field_value);
	        			    
		    		    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    		    		
		    		    		@Override
		    		    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    			if (hasUnsavedState) {
		    		    				pendingChanges = true;
		    		    			}
		    		    		}
		    		    	});
		    		    	
		    		    	valuesTable.addView(fieldValueAsView);
	    	        	}	        	
	    	        }
	    			
	    			View meanRow;
	    			
	    			if(currentType != FieldType.DoubleVector && currentType != FieldType.LongVector){
	    				meanRow = null;
	    			}else{
	    				meanRow = getLayoutInflater().inflate(R.layout.measure_field_vector_value_mean_row, null);
	    	        	
	    	        	valuesTable.addView(meanRow);        	        	
	    	        }
	    			
	    			if(firstFocusView == null && firstInput != null){
	    				firstFocusView = firstInput;
	        		}	        			
	 
	    			// Setting key
	        		TextView mainTV = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));
					
	    			if (mainTV != null) {
	    				mainTV.setText(f.getLabel());
	    			}
	    			
	    			// Setting history button
	    			View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
	    			
	    			if(historyButton != null){
		    			// Only numeric vectors keep a history button. It is tagged with the mean
		    			// cell, so History receives the mean as the field value.
		    			if(currentType != FieldType.DoubleVector && currentType != FieldType.LongVector){
		    				historyButton.setVisibility(View.INVISIBLE);
		    	    	}else{	    	    		
		    				historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(), plague.getId(), plague.getName()));
		    				
		    				if(meanRow != null){
		    					historyButton.setTag(R.id.field_text_tag, (EditText)meanRow.findViewById(R.id.measure_field_vector_mean));
		    				}

		    				historyButton.setOnClickListener(historyClickListener);
		    	    	}
	    			}	
	        	}else if(f.getValueList() != null){
	        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_spinner, null);

					// Get a reference to the spinner
		   		    Spinner spinner = (Spinner) fieldAsView.findViewById(R.id.measure_spinner_field_value);

		   		    ArrayList<String> vlFieldNameList = new ArrayList<String>();

		   		    try{
		   		    	// Every ValueListValue is read and then filtered here by value list id.
		   		    	List<Entity> valueListValues = new Select().from(ValueListValue.class).execute(vlvSet);

			        	if(valueListValues != null && valueListValues.size()>0){
			        		for(Entity v:valueListValues){
			        			ValueListValue vlv = (ValueListValue)v;

		                        if(vlv.getValueList().getId().longValue() == f.getValueList().getId().longValue()){
		                        	vlFieldNameList.add(vlv.getValue());					            		
			            		}
			            	}
			        	}
			            
			            // The entry copies the full list, before any trimming below, with position
			            // 0.
			            FieldNameList valueListEntry = new FieldNameList(f.getId(), vlFieldNameList, 0);

			            entries.put(f.getId().longValue(), valueListEntry);
		   		    }catch(AdaFrameworkException e) {
			        	e.printStackTrace();
			        }

		   		    // For a phenologic form and a keyword-matching field, the list is cut to start
		   		    // at the value recorded in the latest measurable stored measurement. With
		   		    // values A, B, C, D and a last value of C, only C and D remain. A value not in
		   		    // the list, or no such measurement or value, leaves the list whole.
		   		    if(isPhenologicState && matchesNameKeyword(f)){
		   		    	List<Measurement> fms = new ArrayList<Measurement>();
		   		    	
		   		    	// The shared measurement set is filled for this query and cleared again
		   		    	// afterwards, so it ends empty.
		   		    	ApplicationBase.getDataContext().measurementSet.clear();
		   	        	ApplicationBase.getDataContext().measurementSet.fill(
		   	        		"(plague = " + plague.getId() + ") AND " +
		   	        		"(swofi_plot_id = " + getPlot().getId() + ") AND " +
		   	        		"(swofi_id > 0)", null, "date ASC");

		   	        	fms.addAll(ApplicationBase.getDataContext().measurementSet);
		   	        	
		   	        	for(Measurement fm : ApplicationBase.getDataContext().measurementSet){
		   	        		if(fm.getNotMeasurable()){
			   	        		fms.remove(fm);
			   	        	}		
		   	        	}	   	    	

		   	        	ApplicationBase.getDataContext().measurementSet.clear();
		   	        	
		   	        	if(!fms.isEmpty()){
		   	        		Measurement fm = fms.get(fms.size()-1);
		   	        
		   	        		List<Measure> currentMeasures = fm.getMeasures();
		   	   	   		    	
		   	        		String currentValue = null;
		   	   	   		    	
		   	        		if(currentMeasures != null){
		   	        			for(Measure m : currentMeasures){
		   	        				if(m.getFieldId().equals(f.getId())){
		   	        					if(m.getStringMeasure() != null){
		   	        						currentValue = m.getStringMeasure().getStringValue();
		   	        					}
		   	        					break;
								    }
						    	}
							}
		   	   	   		    	
		   	        		if(currentValue != null){
			   	        		int currentValueIndex = vlFieldNameList.indexOf(currentValue);
						    
			   	        		if(currentValueIndex >= 0){
			   	        			vlFieldNameList = new ArrayList<String>(vlFieldNameList.subList(currentValueIndex, vlFieldNameList.size()));	
								}
		   	        		}
		   	        	}
		   	        		
		   	        	fms.clear();
			        }
			        	
			        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, vlFieldNameList);

			        // Specify the layout to use when the list of choices appears
			        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			        // Apply the adapter to the spinner
			        spinner.setAdapter(adapter);

	   			    // The first callback only records the position, so the initial selection is
	   			    // not counted as a change.
	   			    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	   			    	
	   			    	Integer oldPosition = null;
		
	   			    	@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (hasUnsavedState && oldPosition != null && position != oldPosition.intValue()) {
								pendingChanges = true;
		    		    	}
							
							oldPosition = Integer.valueOf(position);
						}

	   			    	@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

	   			    TextView keyTextView = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));

	   			    //Setting key
	   			    if (keyTextView != null) {
	   			    	keyTextView.setText(f.getLabel());
	   			    }

		    		// Setting history button
		    		final View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
		    			
					// Text value-list fields hide their history button; the others send the
					// spinner's selection.
					if (currentType == FieldType.String) {
		               historyButton.setVisibility(View.GONE);
		            }else {
		            	historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(), plague.getId(), plague.getName()));
		            	historyButton.setTag(R.id.field_text_tag, spinner);
						historyButton.setOnClickListener(historyClickListener);
					}	
					
					if(firstFocusView == null){
						firstFocusView = spinner;
	        		}
	        	}else{
	        		CheckBox cb;
	        		EditText editText;
	        		
	        		if (currentType == FieldType.Boolean) {
			    		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_bool, null);    		

				    	cb = (CheckBox)fieldAsView.findViewById(R.id.measure_bool_field_value);
					    
				    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    		
				    		@Override
				    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    			if (hasUnsavedState) {
				    				pendingChanges = true;
				    			}
				    		}
				    	});
				    	
				    	editText = null;
	        		}else{            		
		        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field, null);
		        			
		        		editText = ((EditText)fieldAsView.findViewById(R.id.measure_field_value));
		        		
		        		editText.addTextChangedListener(new TextWatcher() {
				        	String previousText = "";
				        	
				        	@Override
				            public void afterTextChanged(final Editable newText) {	            		
				        		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
				        			pendingChanges = true;	    				    			
				        		}	    		
				        		
				        		previousText = newText.toString();
							}
				        	
				        	@Override
				            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				            }
				        	
				        	@Override
				            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				            }
				        });
		        			    
			    		// Double fields take decimal input and Long fields integer input, while
			    		// String fields keep the default.
			    		if (currentType != FieldType.String) {
			    			if(currentType == FieldType.Double)
			    				ConnectivityUtils.setDecimalInput(editText);
			    			else
			    				ConnectivityUtils.setIntegerInput(editText);
			    		}
			    		
			    		if(firstFocusView == null){
			    			firstFocusView = editText;
		        		}
			    		
			    		cb = null;
	        		}
		    		
		    		// Setting key
		    		TextView mainTV = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));
	    				
		    		if (mainTV != null) {
		    			mainTV.setText(f.getLabel());
		    		}
		
					// Setting history button
					final View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
		    			
					if(historyButton != null){
						if (currentType == FieldType.String) {
							historyButton.setVisibility(View.INVISIBLE);
						}else {
							historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(),plague.getId() , plague.getName()));	
			            	
							// The history button sends the edit text's value, or the checkbox
							// state for boolean rows.
							if(editText != null){
								historyButton.setTag(R.id.field_text_tag, editText);
							}else{
								historyButton.setTag(R.id.field_text_tag, cb);
							}
							
			            	historyButton.setOnClickListener(historyClickListener);
						}	
					}
		        }
	        	
	        	// bindFieldView runs before the row has its tag and is added; unbindFieldView runs
	        	// afterwards for every row.
	        	if(isInFieldNames(f)){
	        		bindFieldView(f, fieldAsView);
	            }
	    		
	    		// This tag is what every later pass uses to find the row's field.
	    		fieldAsView.setTag(f);

	    		fieldContainer.addView(fieldAsView);
	    		unbindFieldView(f, fieldAsView);
	        }    
	        
	        clearState();
	        
	        // Adding a "Plot comments" field to save them with the measure
	        if(showsPlotComments()){
	        	// The plot comments row carries a synthetic String Field named like the plot
	        	// comments field, so isPlotCommentsField finds it when saving and filling. Its
	        	// history button is hidden.
	        	plotCommentsRow = getLayoutInflater().inflate(R.layout.measure_field, null);
	        	bottomEditText = (EditText) plotCommentsRow.findViewById(R.id.measure_field_value);
	        	    
				ConnectivityUtils.setTextInput(bottomEditText, true);
					
		    	final Field commentsField = new Field();
		    	commentsField.setName(getString(R.string.plot_comments_field_name));
		    	commentsField.setType("String");
		    	commentsField.setUnitOfMeasure("");
				
		    	TextView keyTextView = ((TextView)plotCommentsRow.findViewById(R.id.measure_field_key));

				//Setting key
				if (keyTextView != null) {
					keyTextView.setText(commentsField.getLabel());
				}
				
				// Setting history button
				plotCommentsRow.findViewById(R.id.measure_field_history).setVisibility(View.GONE);

				plotCommentsRow.setTag(commentsField);

				fieldContainer.addView(plotCommentsRow);
		    }
	        
	        // Observations field
	        commentsRow = getLayoutInflater().inflate(R.layout.measure_field, null);
	        
	        commentsEditText = (EditText)commentsRow.findViewById(R.id.measure_field_value);

	        // Besides flagging changes, every edit updates the save-location button, because its
	        // enabled state depends on the comment length.
	        commentsEditText.addTextChangedListener(new TextWatcher() {
	        	String previousText = "";
	        	
	        	@Override
	            public void afterTextChanged(final Editable newText) {            		
	        		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
	        			pendingChanges = true;	    				    			
	        		}
	        		previousText = newText.toString();
	        		updateAddButtonState(previousText);
				}
	        	
	        	@Override
	            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	            }
	        	
	        	@Override
	            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	            }
	        });
	        
			// The synthetic Field makes isObservationsField match this row in the save, fill,
			// enable and restore passes.
			Field observationsField = new Field();
	    	observationsField.setName(getString(R.string.observations_field_name));
	    	observationsField.setType("String");
	    	observationsField.setUnitOfMeasure("");
			
	    	TextView keyTextView = ((TextView)commentsRow.findViewById(R.id.measure_field_key));

			//Setting key
			if (keyTextView != null) {
				keyTextView.setText(observationsField.getLabel());
			}
			
			// Setting history button
			commentsRow.findViewById(R.id.measure_field_history).setVisibility(View.GONE);

			commentsRow.setTag(observationsField);
			fieldContainer.addView(commentsRow);
			
			if(firstFocusView == null){
				firstFocusView = commentsEditText;
			}
	        
	        // Button that appends the current coordinates to the observations
			saveLocationRow = getLayoutInflater().inflate(R.layout.measure_field_button, null);
	        
	        saveLocationButton = (ImageButton)saveLocationRow.findViewById(R.id.measure_field_button);
	        
	        if(saveLocationButton != null){
	        	saveLocationButton.setImageResource(R.drawable.ic_save_location);
	        	
	        	// label caption
	        	((TextView)saveLocationRow.findViewById(R.id.measure_field_key)).setText(getString(R.string.observations_field_name));
		
	        	// Appends a coordinates entry on a new line after any existing text: the header, a
	        	// space, and the body formatted with the next number, longitude and latitude. The
	        	// entry is refused when the text is already within the entry's length of the
	        	// maximum. Without a location, a dialog offers the location settings.
	        	saveLocationButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(commentsRow == null){
							return;
						}
						
						Location currentLoc = ApplicationBase.getCurrentLocation();
						
						if(currentLoc !=null){
							TextView commentTV = (TextView) commentsRow.findViewById(R.id.measure_field_value);
							
							int editTextMaxCharacters = getResources().getInteger(R.integer.config_editTextMaxCharacters);							
							String commentHeader = getString(R.string.save_gps_coordinates_to_comments_text_header);							
							String commentBody = String.format(getString(R.string.save_gps_coordinates_to_comments_text_body), (coordsCommentNumber++) + "", currentLoc.getLongitude()+"",currentLoc.getLatitude()+"");
							
							String comment = commentHeader + " " + commentBody;
							
							int commentAddCharCount = getString(R.string.save_gps_coordinates_to_comments_text_header).length()+1  + getResources().getInteger(R.integer.config_save_gps_coordinates_to_comments_text_body_length);
							
							if(commentTV.getText().toString().length() >= editTextMaxCharacters - commentAddCharCount){
								return;
							}
							
							String commentsStr = commentTV.getText().toString();							
							
							commentTV.setText((!commentsStr.isEmpty() ? commentsStr + "\n" : commentsStr) + comment);
						}else{
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(v.getContext(), ConnectivityUtils.getAlertDialogThemeResource().intValue());
							
							// then creates the alert
							alertBuilder.setCancelable(true);
					        // Title
					        alertBuilder.setTitle(R.string.alert_save_gps_coordinates_no_coordinates_title);
					        // Message
					        alertBuilder.setMessage(R.string.alert_save_gps_coordinates_no_coordinates_msg);
					        // Button abort
					        alertBuilder.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
					        	
					        	@Override
					            public void onClick(DialogInterface dialog, int which) {
					            	dialog.dismiss();
					            }
					        });
					        
					        // Button confirm: open the location settings
					        alertBuilder.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
					        	
					        	@Override
					            public void onClick(DialogInterface dialog, int which) {
					            	cancelToast();
					            	
					            	Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    				// Started with the LOCATOR code, so returning from the
				    				// settings re-enables the location listener in
				    				// onActivityResult.
				    				startActivityForResult(i, RequestCode.LOCATOR.ordinal());
					             }
					        });
					        
					        // set on cancel
					        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					        	@Override
					            public void onCancel(DialogInterface dialog) {
					            	dialog.dismiss();
					            }
					          });
					        
					        // display box
					        alertBuilder.create();
					        alertBuilder.show();
						}						
					}
				});
	        }
	        
	        // This row has no Field tag, which the tag-reading passes treat as a missing field.
	        fieldContainer.addView(saveLocationRow);
	        
		    initPhotosContainer();
	        
	        CheckBox checkNotMeasurable = (CheckBox) findViewById(R.id.measure_check_value);

			// Switching not measurable also disables or enables every field row and moves focus
			// and the keyboard. When checked, focus goes to the observations, which are then
			// required; when cleared, it goes back to the first input.
			checkNotMeasurable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                 	
		    		notMeasurable = isChecked;
		            setFieldsEnabled(!isChecked);
		    	    	            	
		        	if (hasUnsavedState) {
		        		pendingChanges = true;
		        	}
		            
		            InputMethodManager imgr;
		            View focusView;
		            
		            if (isChecked) {
		                if (commentsRow == null){
		                	return;
		                }
		                commentsEditText.requestFocus();
		                imgr = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		                focusView = commentsEditText;
		            }else {
		                if (firstFocusView == null) {
		                	return;
		                }
		                firstFocusView.requestFocus();
		                imgr = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		                focusView = firstFocusView;
		            }
		            
		            imgr.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
		        }					
			});		
			
	        cameraButton = (ImageButton) findViewById(R.id.measurement_photo_button);
	        if (cameraButton != null) {
	            if (!hasCamera()) {
	            	cameraButton.setEnabled(false);
	            }
	            else {
	            	cameraButton.setOnClickListener(new View.OnClickListener() {
	                    
	            		@Override
	                    public void onClick(View v) {
			            	cancelToast();
			            	
			                if (cameraEnabled) {
					            try {
			                        // Launch camera activity for photo
			                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			                        // Photos go under the app's external pictures directory, in
			                        // MeasurementPhotos and then a folder per plot id. Each is
			                        // named by its launch time to the second, so two photos
			                        // started within one second share a name.
			                        File photoTemp = new File(storageDir + File.separator + "MeasurementPhotos" + File.separator + plot.getId());
			                        if (!photoTemp.exists()) {
			                            photoTemp.mkdirs();
			                        }
			                     
			                        Date date = new Date();
			                        photoDate = date.getTime();
			                        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
			                     
			                        photoPath = photoTemp + File.separator + imageFileName + ".jpg";
			                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                 		// The camera writes to a FileProvider URI for that file, and
			                 		// photoPath and photoDate stay set for onActivityResult. Any
			                 		// error shows the camera error message.
			                 		Uri outputfileUri = FileProvider.getUriForFile(PlagueMeasureBase.this, authority, new File(photoPath));
			                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputfileUri);
			                        
			                        startActivityForResult(intent, RequestCode.ACTION_IMAGE_CAPTURE.ordinal());
					            } 
				                catch (Exception e) {
				                	ConnectivityUtils.showErrorMessage(PlagueMeasureBase.this, R.string.error_msg_initializing_camera_try_again);
				                }
			                }
	                    }
	                });
	            } 
	        }
	        
	        // Clears the inputs and builds the photo views from the database.
	        restoreState(null);
	        
	        headerLayout = (LinearLayout) findViewById(R.id.measurement_save_button);
			
			headerLayout.setClickable(true);
			
			headerLayout.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View headerLayoutView) {				
					// hide keyboard after click (in case of an open keyboard)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(headerLayoutView.getWindowToken(), 0);
					
					boolean isComplete;
				
					highlightedFields.clear();
			        
					// A measurable form requires every numeric field without a value list. An
					// empty plain field or vector cell highlights the field label, and a vector
					// cell its cell label too, and blocks the save. Enabled labels are reset to
					// the normal colour first.
					if(!notMeasurable){
						isComplete = true;

						for (int i = 0; i < fieldContainer.getChildCount(); i++) {
							View fieldView = fieldContainer.getChildAt(i);
							
							TextView tv = (TextView)fieldView.findViewById(R.id.measure_field_key);
							
							if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
		            	
			            	Field f = (Field)fieldView.getTag();
			            	
			            	if(f == null || isFieldMissing(f)){
			            		continue;
			            	}
			            	
			            	FieldType currentType = f.getFieldType();
			            	
			            	// Only numeric fields are required
			            	if(f.getValueList() != null
			            			|| currentType == FieldType.Boolean
			            			|| currentType == FieldType.String 
			            			|| currentType == FieldType.BooleanVector
			            			|| currentType == FieldType.StringVector){
			            		continue;
			            	}
			            	
			            	tv = (TextView)fieldView.findViewById(R.id.measure_field_key);

				        	Integer vectorLength = f.getVectorLength();
			            		
			            	if(vectorLength != null && vectorLength > 0){
		            			TableLayout valuesTable = (TableLayout)fieldView.findViewById(R.id.measure_field_values_table);
			            			
		            			if(valuesTable != null
		            						&& valuesTable.getChildCount() > 0
		            						&& valuesTable.getChildCount() >= vectorLength){
		            							            			
			            			boolean anyValueHighlighted = false,
			            					keyRestored = false;
			            			
				            		for(int k=0; k<vectorLength; k++){
				            			View vectorView = valuesTable.getChildAt(k);
				            		
				            			if(vectorView == null){
				            				continue;
				            			}
				            		
			            				String vfInputStr = ((EditText)vectorView.findViewById(R.id.measure_field_value)).getText().toString();
				            			
					            		TextView vfHelperTV = (TextView)vectorView.findViewById(R.id.measure_field_key);
					            		
					            		if(vfInputStr.isEmpty()){
				            				if(!anyValueHighlighted){
				            					highlightedFields.add(tv.getText().toString());
				            					tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            					anyValueHighlighted = true;
				            				}
				            				
				            				highlightedFields.add(tv.getText() + "-" + vfHelperTV.getText());			            			
				            				vfHelperTV.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            				
				            				isComplete = false;
					            		}else{
					            			if(isComplete && !keyRestored){
					            				if(tv.isEnabled()){
					            					tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
					            				}
					            				keyRestored = true;
					            			}
					            			
					            			vfHelperTV.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
					            		}
					            	}
			            		}
							}else if(((EditText)fieldView.findViewById(R.id.measure_field_value)).getText().toString().isEmpty()){
								highlightedFields.add(tv.getText().toString());
				            	tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            	isComplete = false;
							}else if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
						}
						
						if(commentsRow != null){
							TextView commentsKey = ((TextView)commentsRow.findViewById(R.id.measure_field_key));
							
							commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
						}
					}else{
						// Not measurable: only the observations are required
						for (int i = 0; i < fieldContainer.getChildCount(); i++) {
							TextView tv = (TextView)fieldContainer.getChildAt(i).findViewById(R.id.measure_field_key);
							
							if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
						}
						
						if(commentsRow != null){
							EditText commentsET = (EditText)commentsRow.findViewById(R.id.measure_field_value);
							TextView commentsKey = (TextView)commentsRow.findViewById(R.id.measure_field_key);
							String commentsStr = commentsET.getText().toString();
							
							if(commentsStr == null || commentsStr.isEmpty()){
								highlightedFields.add(commentsKey.getText().toString());
								commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
								isComplete = false;
							}else{
								commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
								isComplete = true;
							}
						}else{
							isComplete = true;
						}
					}
					
					// An incomplete form shows an alert. A complete one also needs
					// ApplicationBase.canSaveMeasurement before it is saved with the current
					// location.
					if(!isComplete){
						ConnectivityUtils.showAlert(PlagueMeasureBase.this, R.string.alert_measure_form_incomplete_title, R.string.alert_measure_form_incomplete_msg);
					}else if (ApplicationBase.canSaveMeasurement(PlagueMeasureBase.this)) {
				        saveLocation(true);
		        	}
				}
			});
	        
	        // Inputs are filled from the database only on a fresh start. A recreated form gets
	        // them from onRestoreInstanceState, which runs after onCreate.
	        fillMeasurementViews(savedInstanceState == null);
	        
			// Set after filling so the stored values do not count as changes.
			if(savedInstanceState == null){
				hasUnsavedState = true;				
			}

			if(firstFocusView != null){        				
				firstFocusView.requestFocus();
				
				if(firstFocusView instanceof EditText){
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(firstFocusView, InputMethodManager.SHOW_IMPLICIT);
				}
	        }
		} catch (Exception e) {
			// Any exception while building the form shows an error toast and finishes with
			// RESULT_FIRST_USER + 1 and the notifications flag.
			e.printStackTrace();
			Toast.makeText(ApplicationBase.getAppContext(), getString(R.string.measure_form_error), Toast.LENGTH_LONG).show();
			Intent i = new Intent();
			
			addNotificationExtra(i);
			setResult(RESULT_FIRST_USER + 1, i);
			finish();
		}

	    // When the first focus is not an edit text, a dummy view takes focus so that no input
	    // starts focused.
	    if(firstFocusView == null || !(firstFocusView instanceof EditText)){
	    	View dummyView = findViewById(R.id.focusable_dummy_view);
	    	
	    	if(dummyView != null)
	    		dummyView.requestFocus();
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The history item is always shown. Without stored measurements it keeps a disabled icon
		// and gets no click listener. hasMeasurements was set by loadPlague in onCreate.
		historyItem = menu.add(R.string.alert_dialog_title_show_history);
		historyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if(!hasMeasurements) {
			historyItem.setIcon(R.drawable.ic_historical_disabled);
		} else {
			historyItem.setTitle(R.string.act_title_history);
			historyItem.setIcon(R.drawable.ic_historical);
			historyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					cancelToast();
					Intent myIntent = new Intent();
					// PlagueMeasureHistory receives the plot and plague ids from this activity's
					// own extras.
					myIntent.setClass(PlagueMeasureBase.this, PlagueMeasureHistory.class);
					myIntent.putExtra("plotID", (Long) getIntent().getExtras().get("plotID"));
					myIntent.putExtra("plagueID", (Long)getIntent().getExtras().get("plagueID"));
					startActivity(myIntent);
					return true;
				}
	    	});
		}
		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		// Anything restored from a saved instance counts as pending changes, so leaving afterwards
		// goes through the discard prompt; set first, so restored vector values recompute their means.
		hasUnsavedState = true;
		// Restore state members from saved instance
		restoreState(savedInstanceState);
		
	}

	public void loadFieldNames()
	{
		try {		
			// A failure leaves fieldNames null, so matchesNameKeyword then matches nothing.
			this.fieldNames = Arrays.asList(getResources().getStringArray(R.array.custom_param_field_name_list));
		} catch (Exception ex) {
			 ex.printStackTrace();
			this.fieldNames = null;

		}
	}

	public final void showDiscardDialog() {
		// Create confirmation dialog and finish activity
		
		Activity activityAlertDialog = this;
		
		// When hosted inside RouteMapActivity, the dialog is built on that parent activity.
		if (this.getParent() instanceof RouteMapActivity)
			activityAlertDialog = this.getParent();
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activityAlertDialog, ConnectivityUtils.getAlertDialogThemeResource());
		builder.setTitle(R.string.alert_dialog_title_pending_changes);
		builder.setMessage(R.string.alert_dialog_msg_pending_changes);
		builder.setPositiveButton(R.string.alert_dialog_msg_discard_changes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
     
						// Iterates over a copy because removePhotoView removes each view from
						// unsavedPhotoViews. Forced removal deletes the files and rows of photos
						// that were never saved.
						for (View view : new ArrayList<>(unsavedPhotoViews)) {
							removePhotoView(view, true);
						}
						
							
						unsavedPhotoViews.clear();
						
						final Intent mIntent = new Intent();
						
						if (notificationsStatusChanged) 
							mIntent.putExtra("field_notifications_status_changed", true);
						
						
						// Discarding finishes with result code 1, plus the notifications flag when
						// set.
						setResult(1, mIntent);
						finish();
					}
				});
		builder.setNegativeButton(
				android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
 
		AlertDialog ad = builder.create();
		ad.show();
	}
}
