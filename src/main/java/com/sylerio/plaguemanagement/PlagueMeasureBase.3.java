package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import androidx.appcompat.app.AppCompatActivity;
import app.common.util.NumberParser;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Delete;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base activity for plague measures.
 */
@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {
    public ArrayList<Field> fields;

    /**
     * Current measurement that is being modified/added.
     */
    public Measurement currentMeasurement = null;

    /**
     * Photos whose files and records are deleted when the measurement is saved.
     */
    public ArrayList<MeasurementPhoto> newPhotos = new ArrayList<>();

    /**
     * Current plot being measured.
     */
    public Plot plot;
    public LinearLayout headerLayout;
    /**
     * Dynamic field container.
     */
    public ViewGroup fieldContainer;

    /**
     * Saves the form as a new measurement when currentMeasurement is null, otherwise updates that
     * same object in place. It returns null when a field fails validation, and returns the
     * measurement in every other case, including some where an error was shown.
     */
    public Measurement saveMeasurement(Point location) {

        /** Delete the new photos added to the current measurement */
        if(newPhotos.size()>0) {
            // This runs before any validation, so these photo files and records are already gone
            // even if the save later returns null.
            for (MeasurementPhoto mPhoto : newPhotos) {
                mPhoto.deleteBitmapFile(); /** Remove the bitmap from the file system */
                try {
                    // A failed delete is only logged, and the loop goes on to the next photo.
                    new Delete().from(MeasurementPhoto.class).where(mPhoto).execute(ApplicationBase.getDataContext().measurementPhotoSet);
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            }
        }

        Measurement measurement = null;

        try {
            boolean isNew = currentMeasurement == null;

            CheckBox nameMeasureNotAvailable;
            // The layout must contain this check box. If it is missing, the exception is caught at
            // the end, the generic error is shown and null is returned.
            nameMeasureNotAvailable = ((CheckBox) findViewById(R.id.measure_check_value));
            boolean isMeasurementNotAvailable;
            isMeasurementNotAvailable = nameMeasureNotAvailable.isChecked();

            if (isNew) {
                measurement = new Measurement();

                //update the sequence id
                Long id = ApplicationBase.getDataContext().getSequenceId();
                // Ids are handed out downward. If the stored sequence is 10, this measurement gets
                // 10 and 9 is stored for the next one.
                Long inextId = id - 1L;
                measurement.setId(id);
                // The sequence is advanced before validation, so a save that aborts below still
                // uses up the id.
                ApplicationBase.getDataContext().setSequenceId(inextId);

                measurement.setPlot(getPlot().getId());
                measurement.setCrop(getPlot().getCropId());
                measurement.setDate(new Date());
                measurement.setPlague(getPlagueId());

                if (location != null) measurement.setLocation(location);

                //region Meditons no disponible activar o desactivar
                String plotComments = null;
                String observations = null;
                // Every field is validated and turned into a Measure before anything is written.
                // Any invalid field returns null with no measurement inserted.
                if(!isMeasurementNotAvailable) {
                    // Create a measure for each field in the container.
                    ArrayList<Measure> mMeasures = new ArrayList<Measure>();

                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        // Each child of the container must carry its Field as the view tag. A
                        // missing tag fails at isFieldMissing or later and ends in the generic
                        // error.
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
                                    if (mField.getFieldType() == Field.FieldType.Double || mField.getFieldType() == Field.FieldType.DoubleVector) {
                                        showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                    } else if (mField.getFieldType() == Field.FieldType.Long || mField.getFieldType() == Field.FieldType.LongVector) {
                                        showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                    } else {
                                        // Types other than the numeric ones report an empty
                                        // message.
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
                    // A measurement marked not measurable keeps no measures. Only the observations
                    // and plot comments text is read from the form.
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

                            // The scan stops once every needed text is found: observations alone,
                            // or observations and plot comments when those are shown.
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

                // A null select result counts as zero rows.
                int oldCount = measurements != null ? measurements.size() : 0;

                new Insert().into(Measurement.class).values(measurement).execute(ApplicationBase.getDataContext().measurementSet);

                measurements = new Select().from(Measurement.class).where("swofi_plot_id="+ measurement.getPlot()).execute(ApplicationBase.getDataContext().measurementSet);

                int newCount = measurements != null ? measurements.size() : 0;

                // Counts are taken before and after the insert for this plot. If the count did not
                // grow by exactly one, the error is shown, onMeasurementSaved is skipped, and the
                // measurement is still returned (not null).
                if ((oldCount+1) != newCount) {
                    showSaveError("");
                    return measurement;
                }

                //register measurement saved
                onMeasurementSaved(measurement);
            } else {
                // Assign measure values.
                measurement = currentMeasurement;
                // Editing a measurement resets its date to the time of this save.
                measurement.setDate(new Date());

                String plotComments = null;
                String observations = null;

                if(isMeasurementNotAvailable) {
                    // The existing measures are passed to saveMeasures before the list is cleared.
                    // Swapping these two lines would pass null.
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
                    // Existing measures are matched to form fields by field id. A field with a
                    // match is updated in place, and a field without one gets a new Measure from
                    // createMeasure.
                    List<Measure> toUpdate = measurement.getMeasures();
                    List<Measure> newMeasures = null;

                    for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                        View fieldItem = fieldContainer.getChildAt(i);
                        Field mField = (Field) fieldItem.getTag();

                        boolean isFieldMissing = isFieldMissing(mField);

                        if (!isFieldMissing) {
                            if (isObservationsField(mField)) {
                                // Observations and plot comments are stored on the measurement,
                                // not as Measure rows.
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

                                if(toUpdate!=null) {
                                    for (int j = 0, s = toUpdate.size(); j < s; j++) {
                                        // The ids are compared as long values, not as Long
                                        // references. A null id on either side throws and ends in
                                        // the generic error.
                                        if (toUpdate.get(j).getFieldId().longValue() == mField.getId().longValue()) {
                                            measure = toUpdate.get(j);
                                            break;
                                        }
                                    }
                                }

                                if (measure != null) {
                                    Field.FieldType fieldType = mField.getFieldType();

                                    // A vector length above zero selects the vector path whatever
                                    // the scalar field type is.
                                    if (mField.getVectorLength() != null && mField.getVectorLength() > 0) {
                                        //Update measure and vector measure
                                        VectorMeasure vectorMeasure = measure.getVectorMeasure();

                                        TableLayout fieldValues = (TableLayout) fieldItem.findViewById(R.id.measure_field_values_table);

                                        String vectorValue = null;
                                        // The vector is built only when the table has at least
                                        // vectorLength rows. Otherwise vectorValue stays null and
                                        // the save aborts with the format error for the field
                                        // type.
                                        if (fieldValues != null && fieldValues.getChildCount() > 0 && fieldValues.getChildCount() >= mField.getVectorLength()) {
                                            vectorValue = "";
                                            // Entries are joined with STRING_SEPARATOR and no
                                            // trailing separator. For a length 3 DoubleVector
                                            // holding "1.5", "" and "2", the value is 1.5, 0 and 2
                                            // with separators between them.
                                            for (int v = 0, vl = mField.getVectorLength(); v < vl; v++) {
                                                View fieldVectorItem = fieldValues.getChildAt(v);
                                                // A null row adds neither a value nor a separator.
                                                if (fieldVectorItem != null) {
                                                    if (fieldType == Field.FieldType.BooleanVector) {
                                                        CheckBox valueCheck = (CheckBox) fieldVectorItem.findViewById(R.id.measure_bool_field_value);
                                                        if (valueCheck != null) {
                                                            vectorValue += valueCheck.isChecked();
                                                        } else {
                                                            // A row without its check box counts as false.
                                                            vectorValue += "false";
                                                        }
                                                    } else {
                                                        // Every non-boolean row must contain this EditText.
                                                        // If it is missing, the exception is caught at the
                                                        // end.
                                                        String tempFieldValue = ((EditText) fieldVectorItem.findViewById(R.id.measure_field_value)).getText().toString();

                                                        if (fieldType != Field.FieldType.StringVector) {
                                                            // An empty numeric entry is stored as "0". String
                                                            // vectors keep empty entries as they are.
                                                            if (tempFieldValue.isEmpty()) {
                                                                tempFieldValue = "0";
                                                            } else {
                                                                try {
                                                                    if (fieldType == Field.FieldType.DoubleVector) {
                                                                        // The parse only validates the text. What is stored
                                                                        // is the text as typed, without
                                                                        // NumberParser.normalize.
                                                                        Double.parseDouble(tempFieldValue);
                                                                    } else {
                                                                        Long.parseLong(tempFieldValue);
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    e.printStackTrace();
                                                                    // One bad entry discards the whole vector. The break
                                                                    // leaves the loop, and the null value triggers the
                                                                    // error below.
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

                                        if (vectorValue != null) {
                                            boolean isNewVectorMeasure = vectorMeasure == null;

                                            if (isNewVectorMeasure) {
                                                vectorMeasure = new VectorMeasure();
                                            }

                                            vectorMeasure.setVectorValue(vectorValue);

                                            // Refresh the typed vector values according to the field type ordinal
                                            switch (fieldType.ordinal()) {
                                                case 4:
                                                    vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                                                    break;

                                                case 7:
                                                    vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                                                    break;

                                                case 6:
                                                    vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                                                    break;

                                                case 5:
                                                    vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                                                    break;
                                            }

                                            if (isNewVectorMeasure) {
                                                new Insert().into(VectorMeasure.class).values(vectorMeasure).execute(ApplicationBase.getDataContext().vectorMeasureSet);
                                            } else {
                                                // Every row updated in this method gets status 2
                                                // just before its Update.
                                                vectorMeasure.setStatus(2);
                                                new Update(VectorMeasure.class).set(vectorMeasure).execute(ApplicationBase.getDataContext().vectorMeasureSet);
                                            }

                                        } else {
                                            if (fieldType == Field.FieldType.DoubleVector) {
                                                showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                            } else if (fieldType == Field.FieldType.LongVector) {
                                                showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                            } else {
                                                showSaveError("");
                                            }

                                            // Rows already written for earlier fields in this loop
                                            // stay as they are when the method returns here.
                                            return null;
                                        }

                                        // The vector measure is attached after its insert or
                                        // update, so the measure row below can refer to it.
                                        measure.setVectorMeasure(vectorMeasure);
                                    } else {
                                        if (fieldType == Field.FieldType.Boolean) {
                                            Boolean booleanValue;
                                            BooleanMeasure booleanMeasure = measure.getBooleanMeasure();
                                            boolean isNewBooleanMeasure = booleanMeasure == null;

                                            View fieldValue= fieldItem.findViewById(R.id.measure_bool_field_value);
                                            Spinner valuesSpinner = (Spinner) fieldItem.findViewById(R.id.measure_spinner_field_value);

                                            if (mField.getValueList() != null) {
                                                // Boolean.valueOf gives true only for "true",
                                                // ignoring case. Any other spinner text stores
                                                // false.
                                                booleanValue = Boolean.valueOf(valuesSpinner.getSelectedItem().toString());
                                            } else {
                                                // Without a value list, this view must be a
                                                // CheckBox.
                                                booleanValue = ((CheckBox) fieldValue).isChecked();
                                            }

                                            if (isNewBooleanMeasure) {
                                                booleanMeasure = new BooleanMeasure();
                                            }

                                            booleanMeasure.setBooleanValue(booleanValue);

                                            if (isNewBooleanMeasure) {
                                                new Insert().into(BooleanMeasure.class).values(booleanMeasure).execute(ApplicationBase.getDataContext().booleanMeasureSet);
                                            } else {
                                                booleanMeasure.setStatus(2);
                                                new Update(BooleanMeasure.class).set(booleanMeasure).execute(ApplicationBase.getDataContext().booleanMeasureSet);
                                            }

                                            measure.setBooleanMeasure(booleanMeasure);
                                        } else {
                                            View fieldValue = fieldItem.findViewById(R.id.measure_field_value);
                                            Spinner valuesSpinner = (Spinner) fieldItem.findViewById(R.id.measure_spinner_field_value);

                                            String stringValue;
                                            if (mField.getValueList() != null) {
                                                // A disabled spinner gives an empty string. For
                                                // Double and Long fields that clears the stored
                                                // value to null.
                                                if (valuesSpinner.isEnabled()) {
                                                    stringValue = valuesSpinner.getSelectedItem().toString();
                                                } else {
                                                    stringValue = "";
                                                }
                                            } else {
                                                // Free text is trimmed, so input that is only
                                                // whitespace counts as empty.
                                                stringValue = ((EditText) fieldValue).getText().toString().trim();
                                            }

                                            if (fieldType == Field.FieldType.Double) {
                                                DoubleMeasure doubleMeasure = measure.getDoubleMeasure();
                                                boolean isNEwDoubleMeasure = (doubleMeasure == null);

                                                if (isNEwDoubleMeasure) {
                                                    doubleMeasure = new DoubleMeasure();
                                                }

                                                try {
                                                    // An empty string clears the value to null. Other
                                                    // text is normalized by NumberParser before it is
                                                    // parsed.
                                                    Double doubleValue = ("".equals(stringValue) ? null : Double.valueOf(NumberParser.normalize(stringValue)));
                                                    doubleMeasure.setDoubleValue(doubleValue);
                                                } catch (NumberFormatException e) {
                                                    showSaveError(String.format(getString(R.string.measure_form_error_format_double), mField.getLabel()));
                                                    return null;
                                                }

                                                if (isNEwDoubleMeasure) {
                                                    new Insert().into(DoubleMeasure.class).values(doubleMeasure).execute(ApplicationBase.getDataContext().doubleMeasureSet);
                                                } else {
                                                    doubleMeasure.setStatus(2);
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
                                                    // The text is not normalized here. Long.valueOf
                                                    // rejects decimals such as "2.5" and values outside
                                                    // the long range, and either one aborts the save.
                                                    Long longValue = ("".equals(stringValue) ? null : Long.valueOf(stringValue));
                                                    longMeasure.setLongValue(longValue);
                                                } catch (NumberFormatException e) {
                                                    showSaveError(String.format(getString(R.string.measure_form_error_format_int), mField.getLabel()));
                                                    return null;
                                                }

                                                if (isNewLongMeasure) {
                                                    new Insert().into(LongMeasure.class).values(longMeasure).execute(ApplicationBase.getDataContext().longMeasureSet);
                                                } else {
                                                    longMeasure.setStatus(2);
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
                                                    stringMeasure.setStatus(2);
                                                    new Update(StringMeasure.class).set(stringMeasure).execute(ApplicationBase.getDataContext().stringMeasureSet);
                                                }

                                                measure.setStringMeasure(stringMeasure);
                                            }
                                        }
                                    }

                                    // The measure row is updated after its typed child, so it
                                    // keeps its link to this measurement.
                                    measure.setMeasurementId(measurement.getId());
                                    measure.setStatus(2);
                                    new Update(Measure.class).set(measure).execute(ApplicationBase.getDataContext().measureSet);
                                }

                                // This is reached only when no existing measure had this field's
                                // id.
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
                        } else if (!handleMissingField(toUpdate, mField)) {
                            showSaveError(null);
                            return null;
                        }
                    }

                    // Any existing measure with the same field id as a new one is taken out of the
                    // list and passed to saveMeasures. The new measures are then appended.
                    if (toUpdate != null && newMeasures != null) {
                        // Replace existing measures of the same field by the new ones
                        ArrayList<Measure> nonExisting = new ArrayList<Measure>();

                        for (Measure newMeasure : newMeasures) {
                            if (!toUpdate.contains(newMeasure)) {
                                for (Measure existingMeasure : toUpdate) {
                                    if (existingMeasure.getFieldId().equals(newMeasure.getFieldId())) {
                                        nonExisting.add(existingMeasure);
                                        break;
                                    }
                                }
                            }
                        }

                        toUpdate.removeAll(nonExisting);

                        // A failure in saveMeasures is only logged, and the update goes on with
                        // the list already changed.
                        try {
                            saveMeasures(nonExisting);
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }

                        toUpdate.addAll(newMeasures);
                    }

                    // With no earlier list, the new measures are used. This stays null if every
                    // field was missing or held text.
                    measurement.setMeasures(toUpdate != null ? toUpdate : newMeasures);
                }

                // Photos are saved after the measures are settled and before the measurement row
                // is written, in both the insert and update paths.
                savePhotos(measurement);

                if (observations != null) {
                    measurement.setComments(observations);
                }

                if (plotComments != null) {
                    measurement.setPlotComments(plotComments);
                }

                measurement.setNotMeasurable(isMeasurementNotAvailable);
                measurement.setStatus(2);
                // This single Update writes the comments, the not measurable flag, the date and
                // the measure list for an existing measurement.
                new Update(Measurement.class).set(measurement).execute(ApplicationBase.getDataContext().measurementSet);

                //register measurement saved
                onMeasurementSaved(measurement);
            }
        } catch (AdaFrameworkException e) {
            // A framework error is only logged. No message is shown, and the measurement, possibly
            // partly written, is returned.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures, such as a missing or wrongly typed view, show the generic error. The
            // method still returns whatever measurement was built so far.
            showSaveError("");
        }

        return measurement;
    }
}
