package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.common.utils.ConnectivityUtils;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {

    public ViewGroup fieldContainer;
    public ViewGroup photoContainer;
    public View commentsRow;
    public View footerView;
    public EditText valueEditText;
    public LinearLayout headerLayout;
    public Plague plague;
    public ArrayList<Field> fields;
    public Measurement currentMeasurement = null;
    public List<String> fieldNames;
    public String[] skippedFieldNames;
    public Toast toast;

    /**
     * Starts empty rather than null. photoDate stays null until a photo is recorded.
     */
    public String photoPath = "";

    public Plot plot;

    public String[] customParamFieldNames;

    /**
     * Read from the config_fill_unmeasured_value resource on each call.
     */
    public int getFillUnmeasuredValue() {
        return getResources()
                .getInteger(R.integer
                        .config_fill_unmeasured_value);
    }

    public Long photoDate = null;

    public Integer coordsCommentNumber;

    /**
     * Returns true by default. Subclasses return false to keep plot comments out of the measure
     * rows.
     */
    public boolean showsPlotComments() {
        return true;
    }

    /**
     * True only when the name equals the configured observations name, ignoring case. A null name
     * never matches.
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

        // Field names are lowercased but the keywords are not, so keywords only match when written
        // in lowercase. A keyword matches anywhere inside the name, not only the whole name.
        if (fieldNames == null)
            return false;

        String fieldNameToLower = field.getName();
        if (fieldNameToLower == null)
            return false;
        fieldNameToLower = fieldNameToLower.toLowerCase();

        for (String name : fieldNames) {
            if (fieldNameToLower.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as isObservationsField, using the configured plot comments name.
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
        return plague.getId();
    }

    /**
     * The list is created on first use, so fields stays null until a field is added.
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
     * Expects the launching intent to carry a plotID extra and uses the first plot whose swofi_id
     * equals it.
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

    public void clearState() {

    }

    public void cancelToast() {
        // Only a toast whose view is currently visible is cancelled.
        if (toast != null && toast.getView().getVisibility() ==
                View.VISIBLE) {
            toast.cancel();
        }
    }

    public void initPhotosContainer() {
        photoContainer = findViewById(R.id.measure_photos);
    }

    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    public final boolean hasCamera() {

        // Check if this device has a camera
        PackageManager pm = getPackageManager();

        // FEATURE_CAMERA_ANY exists only from API 17. Older releases can only report
        // FEATURE_CAMERA.
        if (Build.VERSION.SDK_INT < 17) {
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
        // A camera alone is not enough. Some activity must also handle ACTION_IMAGE_CAPTURE.
        List<ResolveInfo> list = pm.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    @SuppressWarnings("ConstantConditions")
    public void loadCustomParamFieldNames() {
        // When the array cannot be loaded, customParamFieldNames stays null, so callers must check
        // for null.
        try {
            customParamFieldNames = getResources()
                    .getStringArray(R.array.custom_behaviour_param_field_name_list);
        } catch (Exception e) {
            e.printStackTrace();
            customParamFieldNames = null;
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public void fillMeasurementViews(
            boolean populateInput
    ) {
        try {
            // Get measurement and fill field totalValues
            ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;
            // Only rows with a negative swofi_id for this plague and plot are read back, and the
            // first match becomes currentMeasurement. When populateInput is false, no view is
            // touched; only currentMeasurement and coordsCommentNumber are updated.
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
                    // A not-measurable measurement only restores the checkbox and both comment
                    // fields. Its measure rows are left empty and onMeasuresFilled is not called.
                    if (currentMeasurement.getNotMeasurable()) {
                        final CheckBox checkBox = findViewById(
                                R.id.measure_check_value);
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
                        if (footerView != null) {
                            final EditText commentEditText = footerView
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
                if (intent.hasExtra("elementComments")) {
                    final String measurementComments = intent.getStringExtra("elementComments");
                    if (footerView != null) {
                        EditText commentEditText = (EditText) footerView.findViewById(R.id.measure_field_value);
                        if (commentEditText != null && measurementComments != null) {
                            commentEditText.setText(measurementComments.trim());
                        }
                    }
                }
            }
            if (fillMeasures) {
                String stringMeasure = "";
                for (int i = 0; i < fieldContainer.getChildCount(); ++i) {
                    View measureRow = fieldContainer.getChildAt(i);
                    final Field iField = (Field) measureRow.getTag();
                    // Rows without a Field tag, such as headers, are ignored.
                    if (iField == null) {
                        // No field associated to row. Skip it
                        continue;
                    }
                    // Observations and plot comments rows are filled from the measurement's
                    // comment fields, not from Measure objects.
                    if (isObservationsField(iField)) {
                        // Fill observations field if there are comments
                        final EditText commentEditText = measureRow.findViewById(R.id.measure_field_value);
                        if (currentMeasurement.getComments() != null) {
                            commentEditText.setText(currentMeasurement.getComments().trim());
                        }
                        continue;
                    }
                    // Subclasses that return false from showsPlotComments leave a plot comments
                    // row to the measure matching below.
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
                            // Field ids are compared as primitive longs because == on two Long
                            // objects compares identity.
                            if (savedMeasures.get(m).getFieldId().longValue() == iField.getId().longValue()) {
                                measure = savedMeasures.get(m);
                                break;
                            }
                        }
                    }
                    // Fields with no saved measure keep whatever the view already shows.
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
                        String[] valuesTemp = new String[vL];
                        // String.split drops trailing empty strings and the stored string may hold
                        // more or fewer parts than vL. The loop below pads with "" and drops
                        // extras, so a value splitting into [a, b] with vL 4 becomes [a, b, "",
                        // ""].
                        String[] splitString = stringMeasure.split(VectorMeasure
                                .STRING_SEPARATOR);
                        int length = vL;
                        for (int v = 0; v < length; ++v) {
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
                        if (vL == vL && vectorTable != null) {
                            // We can load values
                            // NOTE must be careful when filling values: rows order is important because
                            //  of filling tableRows based on position, not retrieving them by id
                            if (vectorTable.getChildCount() > 0 &&
                                    vectorTable.getChildCount() >= vL) {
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
                                        // Empty and single-space entries are still shown but kept
                                        // out of the mean. For example, 2, 4, "" gives a mean of 6
                                        // / 2 = 3.0, not 2.0.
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
                                        // This continue moves on to the next field row, not the
                                        // next vector element.
                                        continue;
                                    }
                                    // used to get mean
                                    double val;
                                    // With no numeric entries the mean shows 0.0 rather than
                                    // dividing by zero.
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
                        // A field with a value list is shown as a spinner. Its entries are matched
                        // to "true" or "false" case-insensitively, and when nothing matches, the
                        // first entry is selected.
                        if (iField.getValueList() != null) {
                            // Spinner select it
                            Spinner spinner = measureRow.findViewById(R.id.measure_spinner_field_value);
                            int size = spinner.getCount();
                            int selectedItem = 0;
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
                        // A measure with no double, long or string part leaves the row untouched.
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
                                search = measure.getDoubleMeasure().getDoubleValue().toString();
                            } else if (iType == Field.FieldType.Long) {
                                //noinspection ConstantConditions
                                search = measure.getLongMeasure().getLongValue().toString();
                            } else {
                                search = measure.getStringMeasure().getStringValue();
                            }
                            int size = spinner.getCount();
                            // When no spinner entry matches the saved value case-insensitively,
                            // position 0 is selected.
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
                // Runs only after saved measures were copied into the rows.
                onMeasuresFilled();
            }

            // Save coordinates number comment if available
            if (currentMeasurement == null ||
                    currentMeasurement.getComments() == null ||
                    currentMeasurement.getComments().isEmpty()) {
                // No comments available, so no need to set number
                return;
            }

            final String measurementComments = currentMeasurement.getComments();
            // The trailing space is part of the header, so a header without the following space is
            // not found.
            final String savedCoordinatesHeader = getString(
                    R.string.save_gps_coordinates_to_comments_text_header) +
                    " ";

            if (measurementComments.indexOf(savedCoordinatesHeader) == -1) {
                // No coordinates comments available, so no need to set number
                return;
            }

            // Split the comments by the coordinates header and read the number
            // written before ':' in the last entry
            String[] coordsCommentEntries = measurementComments.split(savedCoordinatesHeader);
            // The number before ':' in the last header-delimited entry is taken as the latest
            // saved coordinates entry. For example, "... header 3: x" sets coordsCommentNumber to
            // 4. Zero, negative or unparsable numbers leave it unchanged.
            if (coordsCommentEntries.length > 0) {
                try {
                    // The current value is kept so a failed parse, including an entry with no ':',
                    // restores it.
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
     * Exact name match ignoring case. An empty or null skip list skips nothing.
     */
    public boolean isSkippedField(Field field) {
        if (skippedFieldNames != null && skippedFieldNames.length > 0 &&
                field != null && field.getName() != null) {
            for (String skip : skippedFieldNames) {
                if (skip.equalsIgnoreCase(field.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveLocation(boolean skipped) {
        final Location location = ApplicationBase.getCurrentLocation();
        Point point = null;
        // Coordinates are attached only when the measurement is skipped and a location is known.
        // Otherwise the measurement is saved with a null point.
        if (location != null && skipped) {
            point = new Point();
            point.setCoordinates(new double[]{location.getLongitude(), location.getLatitude()});
        }
        saveMeasurement(point);
        // The screen closes right after saving.
        finish();
    }
}
