package com.sylerio.plaguemanagement;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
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

import b.e.e_2;

import common.core.base.CancelClickListener;
import common.core.base.ConnectivityUtils;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
     * Holds one spinner's option list and preselected position. The values are copied into this
     * object's own list, so later changes to the caller's list don't reach it.
     */
    public class FieldNameList {

        public ArrayList<String> values = new ArrayList<>();
        public int selectedPosition;

        public FieldNameList(Long fieldId, ArrayList<String> values, int selectedPosition) {
            for (String value : values) {
                this.values.add(value);
            }
            this.selectedPosition = selectedPosition;
        }
    }

    public static class HistoryTag {
        public Long plotId;
        public Long plagueId;
        public Long fieldId;
        public String label;

        public HistoryTag(Long plotId, Long plagueId, Long fieldId, String label) {
            this.plotId = plotId;
            this.plagueId = plagueId;
            this.fieldId = fieldId;
            this.label = label;
        }
    }

    public enum RequestCode {
        LOCATOR,
        ACTION_IMAGE_CAPTURE,
        REQUEST_ENABLE_LOCATION
    }

    public Integer coordsCommentNumber;
    public MenuItem historyItem;
    public Toast toast;
    public TextView infoText;
    public List<String> fieldNames;
    public int availableCommentChars;
    public EditText commentEditText2;
    public boolean fieldsRefreshed;
    public boolean isEditing;
    public String authority;
    public String[] fieldNames2;
    public String[] customParamFieldNames;
    public Plot plot;
    public Plague plague;
    public ArrayList<Field> fields;
    public LinearLayout headerLayout;
    public ImageButton cameraButton;
    public ViewGroup fieldContainer;
    public ViewGroup photoContainer;
    public View detailView;
    public View commentsRow;
    public EditText commentEditText;
    public View footerView;
    public View firstFocusView;
    public ImageButton actionButton;
    public boolean photosLoaded;
    public boolean cameraEnabled;
    public boolean addButtonVisible;
    // Value list spinners have their values and preselected option stored here with id as key.
    public e_2<FieldNameList> entries = new e_2<>();
    public Measurement currentMeasurement = null;
    public String photoPath = "";
    public Long photoDate = null;
    public ArrayList<MeasurementPhoto> newPhotos = new ArrayList<>();
    public ArrayList<View> fieldViews = new ArrayList<>();
    public ArrayList<Long> newPhotoIds = new ArrayList<>();
    public boolean pendingChanges = false;
    public boolean hasUnsavedState = false;
    public boolean notMeasurable = false;
    public boolean hasMeasurements = false;
    public ArrayList<String> highlightedFields = new ArrayList<>();
    public boolean initialized = false;
    public int fieldCount = 0;
    public boolean notificationsStatusChanged = false;

    /**
     * The dialog is tied to the given photo view. OK hands that view to DeletePhotoClickListener,
     * and Cancel goes to CancelClickListener.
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

    public void clearMeasureFields() {
        // Every child of the field container is reset to empty and enabled again. A child without
        // a Field tag is treated as a scalar field.
        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
            View fieldLayout = fieldContainer.getChildAt(i);
            Field measureField = (Field) fieldLayout.getTag();
            Integer vectorLength = null;
            Field.FieldType fieldType;
            if (measureField != null) {
                fieldType = measureField.getFieldType();
                vectorLength = measureField.getVectorLength();
            } else {
                fieldType = null;
            }
            if (vectorLength != null && vectorLength > 0) {
                TableLayout table = fieldLayout.findViewById(R.id.measure_field_values_table);
                // Vector cells are cleared only if the table has at least vectorLength rows, and
                // only the first vectorLength rows are touched.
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
                // A scalar field is cleared through its text box, or through its checkbox when
                // there is no text box.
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
        // Photo views are removed from the screen only; their stored rows are not touched here.
        photoContainer.removeAllViews();
    }

    public String loadPlague() {
        String title;
        String plagueName;
        // The plague is looked up by the "plagueID" intent extra, and the first matching row is
        // used.
        ObjectSet<Plague> plagueSet = ApplicationBase.getDataContext().plagueSet;
        Plague loadedPlague = (Plague) new Select().from(Plague.class).where(
                "swofi_id = " + (Long) getIntent().getExtras().get("plagueID")).execute(plagueSet).get(0);
        this.plague = loadedPlague;
        if (loadedPlague != null) {
            plagueName = loadedPlague.getName();
        } else {
            // A null plague gives an empty title.
            plagueName = "";
        }
        title = plagueName;

        // Load fields for selected plague in this plot.
        List<Entity> fields = new Select()
                .from(PlagueField.class)
                .where("plague_id = " + this.plague.getId())
                .orderBy("sort_order ASC")
                .execute(ApplicationBase.getDataContext().plagueFieldSet);
        if (fields != null && fields.size() > 0) {
            int index = -1;
            ArrayList<Long> enabledFieldIds = null;
            // If enabled field ids or plague indexes empty, there is no point.
            if ((plot.getPlagueOrder() != null && !plot.getPlagueOrder().isEmpty()) &&
                    (plot.getEnabledPlagueFields() != null && !plot.getEnabledPlagueFields().isEmpty())) {
                // Plague order is a comma-separated id list, and a plague's position in it selects
                // its group of enabled fields. For example, "12, 7, 30" with plague 7 gives index
                // 1.
                String[] plagueIds = plot.getPlagueOrder().split(",");
                for (int plagueIndex = 0; plagueIndex < plagueIds.length; plagueIndex++) {
                    try {
                        Long plagueId2 = Long.valueOf(Long.parseLong(plagueIds[plagueIndex].trim()));
                        // Get index of plague in this plot.
                        if (plagueId2.longValue() == this.plague.getId().longValue()) {
                            index = plagueIndex;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // An entry that can't be parsed is skipped, but it still takes up its
                        // position, so later indexes don't shift.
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
                        // A group that isn't last loses only its first character. The last group
                        // loses its first and last characters, so index 1 above yields just the id
                        // 5.
                        String[] enabledIndexesString = (index < enabledIndexes.length - 1 ?
                                enabledIndexesStringWithBrackets.substring(1) :
                                enabledIndexesStringWithBrackets.substring(1,
                                        enabledIndexesStringWithBrackets.length() - 1)).split(",");
                        enabledFieldIds = new ArrayList<>();
                        for (String enabledIndex : enabledIndexesString) {
                            try {
                                // Ids that can't be parsed are left out, so the list may be
                                // shorter than the group.
                                enabledFieldIds.add(Long.valueOf(Long.parseLong(enabledIndex.trim())));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // enabledFieldIds is null when the plague is missing from the order list or has no
            // group.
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
        // Request codes are sent as RequestCode ordinals, so any code outside 0 to 2 throws here
        // before the switch runs.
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
                    // Each new photo takes the current sequence id, and the stored sequence is
                    // lowered by one so the next photo gets the id below it.
                    Long sequenceId = ApplicationBase.getDataContext().getSequenceId();
                    mp.setId(sequenceId);
                    ApplicationBase.getDataContext().setSequenceId(sequenceId - 1L);
                    mp.setPlot(plot.getId());
                    mp.setPlague(getPlagueId());
                    mp.setPath(photoPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the image header is read, so width and height are known without
                    // decoding the pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoPath, options);
                    int width = options.outWidth;
                    // A missing or unreadable file leaves the dimensions at -1, so no row is
                    // stored and no view is added for it.
                    if (width > 1 && options.outHeight > 1) {
                        mp.setWidth(width);
                        mp.setHeight(options.outHeight);

                        Date actualPhotoDate = new Date();
                        // Without a recorded capture time, the photo is dated at the moment the
                        // result arrives.
                        if (photoDate != null) {
                            actualPhotoDate.setTime(photoDate);
                        }
                        mp.setDate(actualPhotoDate);

                        try {
                            // The row count is taken before and after the insert because success
                            // is judged by the count, not by the insert call.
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
                                addPhotoView(mp, true);
                            }
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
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
        // When changes are pending, the discard dialog is shown instead of leaving.
        if (this.pendingChanges) {
            showDiscardDialog();
        } else {
            Intent result = new Intent();
            if (this.notificationsStatusChanged) {
                // The extra is added only when the notification status changed, so callers must
                // treat a missing key as false.
                result.putExtra("field_notifications_status_changed", true);
            }
            setResult(RESULT_FIRST_USER, result);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            cancelToast();
            // The toolbar home button follows the same rule as the back key, but closes the screen
            // with finish().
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
        // The locator counter never drops below zero. The listener is stopped only if location
        // permission was granted.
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
        // 9999 is the code used for the permission request made in onResume.
        if (requestCode == 9999) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
            // Captured before the results overwrite addButtonVisible, so the location manager is
            // set up only when location was not granted before.
            boolean locationPermittedBefore = this.addButtonVisible;

            boolean cameraPermitted = false;
            boolean writePermitted = false;
            int permissionIndex = 0;
            // grantResults and permissions are paired by index.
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
            // The locator is started only when nothing else is listening to it.
            if (ApplicationBase.getLocatorListeners() == 0) {
                ApplicationBase.startLocator();
            }
            // Photo views for the current measurement are added only once the permission results
            // are known.
            if (this.currentMeasurement != null && this.currentMeasurement.getPhotos() != null
                    && this.currentMeasurement.getPhotos().size() > 0) {
                for (MeasurementPhoto mp : this.currentMeasurement.getPhotos()) {
                    addPhotoView(mp, true);
                }
            }
            refreshFields();
            // Clearing isEditing lets the next onResume run its checks again.
            this.isEditing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isEditing is true while a permission request is pending, which stops onResume from
        // asking a second time.
        if (!this.isEditing) {
            if (!fieldsRefreshed) {
                // Set before the request so that a resume caused by the permission dialog does not
                // request again.
                this.isEditing = true;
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
                // Once the fields are loaded, permissions are checked again because they may have
                // been revoked while the activity was paused. These checks only switch features
                // off and never switch them on.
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

                // Location is set up only when location permission is still held.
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
                    // Each field's value is saved under its id as a string.
                    String measureKey = "" + measureField.getId();
                    if (measureField.getValueList() != null) {
                        Spinner spinner = fieldLayout.findViewById(R.id.measure_spinner_field_value);
                        int position;
                        // When the measurement is marked as not measurable, the position kept in
                        // entries is saved instead of the spinner's current one. It falls back to
                        // 0 when there is no entry for the field.
                        if (notMeasurable && entries != null && entries.d() > 0) {
                            FieldNameList fieldMap = entries.b(measureField.getId().longValue());
                            position = fieldMap != null ? fieldMap.selectedPosition : 0;
                        } else {
                            position = spinner.getSelectedItemPosition();
                        }
                        savedState.putInt(measureKey, position);
                    } else {
                        Integer vectorLength = measureField.getVectorLength();
                        if (vectorLength != null && vectorLength > 0) {
                            TableLayout table = fieldLayout.findViewById(R.id.measure_field_values_table);
                            // Vector values are saved only when the table holds at least
                            // vectorLength rows; otherwise nothing is saved for that field.
                            if (table != null && table.getChildCount() > 0 && table.getChildCount() >= vectorLength) {
                                int tableChildIndex = 0;
                                while (tableChildIndex < vectorLength) {
                                    View tableChild = table.getChildAt(tableChildIndex);
                                    if (tableChild != null) {
                                        if (fieldType != Field.FieldType.BooleanVector) {
                                            String tableChildValueString = ((EditText) tableChild
                                                    .findViewById(R.id.measure_field_value)).getText().toString();
                                            if (tableChildValueString.isEmpty()) {
                                                // An empty cell is saved as a single space, so the
                                                // joined string still holds one slot per cell. For
                                                // example, cells "1", "" and "3" become "1", then "
                                                // ", then "3", with the separator between each pair.
                                                tableChildValueString = " ";
                                            }
                                            value = value + tableChildValueString;
                                        } else {
                                            CheckBox cb = tableChild.findViewById(R.id.measure_bool_field_value);
                                            if (cb == null) {
                                                // A missing checkbox counts as unchecked.
                                                value = value + "false";
                                            } else {
                                                value = value + cb.isChecked();
                                            }
                                        }
                                        // No separator follows the last cell. A null row adds
                                        // neither a value nor a separator.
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
            // Stored as the list's toString() form, so whatever reads it back must parse that
            // format.
            savedState.putString("highlightedFields", highlightedFields.toString());
            ArrayList<Entity> photos = new ArrayList<>();
            // Each photo's tag text is copied into its description, and its status is set to 2
            // before the update.
            for (int i = 0; i < photoContainer.getChildCount(); i++) {
                View photoLayout = photoContainer.getChildAt(i);
                MeasurementPhoto photo = (MeasurementPhoto) photoLayout.getTag();
                photo.setDescription(((EditText) photoLayout.findViewById(R.id.measure_photo_tag)).getText().toString());
                photo.setStatus(2);
                photos.add(photo);
            }
            try {
                // The database update runs each time state is saved. Errors are only logged and do
                // not stop the rest of the save.
                new Update(MeasurementPhoto.class).set(photos).execute(
                        ApplicationBase.getDataContext().measurementPhotoSet);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
            if (photoPath != null) {
                savedState.putString("photo_name", photoPath);
            }
            if (photoDate != null) {
                savedState.putLong("photo_date", photoDate);
            }
            if (fieldViews.size() > 0) {
                // A view whose tag holds no photo leaves 0 at its position in the array.
                long[] ids = new long[fieldViews.size()];
                int i = 0;
                for (View fieldView : fieldViews) {
                    MeasurementPhoto mp = (MeasurementPhoto) fieldView.getTag();
                    if (mp != null) {
                        ids[i] = mp.getID();
                    }
                    i++;
                }
                savedState.putLongArray("newPhotoIds", ids);
            }
            if (newPhotos.size() > 0) {
                // A null entry leaves 0 at its position, so the array length always equals
                // newPhotos.size().
                long[] idsToDelete = new long[newPhotos.size()];
                int i = 0;
                for (MeasurementPhoto mp : newPhotos) {
                    if (mp != null) {
                        idsToDelete[i] = mp.getID();
                    }
                    i++;
                }
                savedState.putLongArray("photoPendingDeletionIds", idsToDelete);
            }
            savedState.putBoolean("unableToMeasureChecked", notMeasurable);

            // The key is written only when it is true, so a missing key means there were no
            // pending changes.
            if (pendingChanges) {
                savedState.putBoolean("pendingChanges", pendingChanges);
            }
        }
    }
}
