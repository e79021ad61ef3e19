package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import b.e.e_2;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Delete;
import com.mobandme.ada.q.Update;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for measure screens. It holds the field and photo views and the shared logic for
 * enabling fields, showing and removing photo thumbnails, and writing measures with status 3.
 */
@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {
    public ViewGroup fieldContainer;
    public ViewGroup photoContainer;
    public ImageButton photoButton;
    public LinearLayout headerLayout;
    public Plot plot;
    public String[] customParamFieldNames;
    public boolean addButtonVisible;
    public int availableCommentChars;
    public boolean photosLoaded;
    public e_2<FieldNameList> entries = new e_2<>();
    public String photoPath = "";

    // Saved photos removed from the photo container.
    public ArrayList<MeasurementPhoto> newPhotos = new ArrayList<>();

    // Views of photos that are not saved yet.
    public ArrayList<View> fieldViews = new ArrayList<>();

    // Set when a photo that is not saved yet is shown.
    public boolean pendingChanges = false;

    public ArrayList<String> highlightedFields = new ArrayList<>();

    // Adds the notification status flag to the result intent when set.
    public boolean hasUnsavedState = false;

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


    public class FieldNameList{
        public ArrayList<String> values = new ArrayList<>();
        public int selectedPosition;


        public FieldNameList(Long fieldId, ArrayList<String> value, int selectedPosition) {
            // The values are copied, so later changes to the passed list don't reach this entry.
            for(String str: value){
                values.add(str);
            }
            this.selectedPosition = selectedPosition;
        }
    }

    /**
     * These hooks have empty bodies here, so calling them has no effect unless a subclass
     * overrides them.
     */
    public void bindFieldView(Field field, View view){}

    public void unbindFieldView(Field field, View view){}

    public void bindFieldListener(Field field, View.OnClickListener listener){}

    public void addNotificationExtra(Intent intentConfirm){
        if(hasUnsavedState){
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
        // A null or empty name list, or a field without a name, is never found. Names match
        // ignoring case.
        if(customParamFieldNames != null && customParamFieldNames.length>0 && field != null &&
                field.getName() != null){
            for (String parameterName : customParamFieldNames) {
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
        // Only null counts as missing. A field with empty values does not.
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
        // A null list or field means nothing to remove, which counts as success.
        if(measures == null || field == null) {
            return true;
        }

        boolean success = true;
        Measure eraseMeasure = null;

        for (Measure measure : measures) {
            // Every measure in the list must carry a field id, since equals is called on it.
            if (measure.getFieldId().equals(field.getId())) {
                try {
                    ObjectSet<Measure> measureSet = ApplicationBase.getDataContext().measureSet;
                    // The shared set is emptied first so that save(measure) writes this one
                    // measure only.
                    measureSet.clear();
                    measure.setStatus(3);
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
        // If the save fails, eraseMeasure stays null, so the list is left unchanged and the caller
        // gets false. Only the first measure whose field id matches is touched.
        measures.remove(eraseMeasure);
        return success;
    }

    /**
     * Marks each measure and its typed value with status 3 and stores them in their sets.
     *
     * @param measures to be stored
     */
    public void saveMeasures(List<Measure> measures) {
        // A null or empty list saves nothing.
        if(measures != null && !measures.isEmpty()){
            List doubleMeasures = null;
            List boolMeasures = null;
            List longMeasures = null;
            List stringMeasures = null;
            List vectorMeasures = null;
            // Each measure contributes at most one typed value, checked in the order double,
            // boolean, vector, long, string. A measure with none still gets status 3 and is saved
            // below.
            for (Measure measure : measures) {
                if (measure.getDoubleMeasure() != null) {
                    if (doubleMeasures == null) {
                        doubleMeasures = new ArrayList<>();
                    }
                    Entity d = measure.getDoubleMeasure();
                    d.setStatus(3);
                    doubleMeasures.add(d);
                } else if (measure.getBooleanMeasure() != null) {
                    if (boolMeasures == null) {
                        boolMeasures = new ArrayList<>();
                    }
                    Entity b = measure.getBooleanMeasure();
                    b.setStatus(3);
                    boolMeasures.add(b);
                } else if (measure.getVectorMeasure() != null) {
                    if (vectorMeasures == null) {
                        vectorMeasures = new ArrayList<>();
                    }
                    Entity vm = measure.getVectorMeasure();
                    vm.setStatus(3);
                    vectorMeasures.add(vm);
                } else if (measure.getLongMeasure() != null) {
                    if (longMeasures == null) {
                        longMeasures = new ArrayList<>();
                    }
                    Entity l = measure.getLongMeasure();
                    l.setStatus(3);
                    longMeasures.add(l);
                } else if (measure.getStringMeasure() != null) {
                    if (stringMeasures == null) {
                        stringMeasures = new ArrayList<>();
                    }
                    Entity s = measure.getStringMeasure();
                    s.setStatus(3);
                    stringMeasures.add(s);
                }
                measure.setStatus(3);
            }

            // The typed values are written before the measures that own them. Each shared set is
            // cleared before use so only this batch is saved, and cleared again afterwards so the
            // entities are not left in it.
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

    public void updateFields( List<Entity> plagueFields, List<Long> fieldExceptions){
        // Only the listed field ids are added when a list is given.
        for(Object obj: plagueFields){
            // Every entity in plagueFields must be a PlagueField, or the cast fails. A null
            // exception list adds every field.
            PlagueField plagueField = (PlagueField) obj;
            Field field = plagueField.getField();
            if(fieldExceptions == null || fieldExceptions.contains(field.getId())) {
                addField(field);
            }
        }
    }

    public void clearPhotos(){
        photoContainer.removeAllViews();
    }

    public void addPhotoView(MeasurementPhoto newPhoto, boolean allowDeletions) {
        /* Decode bitmap with sub-sampling to avoid extra memory allocation. */
        final BitmapFactory.Options options =  new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(newPhoto.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Target length in pixels for the shorter side of the thumbnail.
        final int photoSize = 150;

        // Calculate inSampleSize for a minimum of photoSize.
        final int inSampleSize = Math.min(options.outWidth, options.outHeight)/photoSize;

        // Decode bitmap with inSampleSize.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        final Bitmap photo;
        try {
            photo = BitmapFactory.decodeFile(newPhoto.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // An unreadable file decodes to null, and no view is added for it.
        if (photo == null) {
            return;
        }

        MeasurementPhoto mPhoto = newPhoto;

        // Compose new element view from added photo.
        View table = getLayoutInflater().inflate(R.layout.measure_photo, null);

        // removePhotoView and savePhotos read the photo back from this tag, so every child of
        // photoContainer must carry a MeasurementPhoto.
        table.setTag(mPhoto);
        ImageView image = table.findViewById(R.id.measure_photo);
        image.setImageBitmap(photo);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelToast();

                // Clicks are ignored until photosLoaded is set.
                if (!photosLoaded) {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(PlagueMeasureBase.this, PhotoViewer.class);
                intent.putExtra("path", newPhoto.getPath());

                startActivity(intent);

            }
        });

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String strPhotoDate = dateFormatter.format(mPhoto.getDate());
        TextView timestampText = table.findViewById(R.id.measure_photo_timestamp);
        timestampText.setText(strPhotoDate);

        EditText editText = table.findViewById(R.id.measure_photo_tag);
        editText.setText(mPhoto.getDescription());

        ImageButton deleteButton = table.findViewById(R.id.measure_photo_delete);

        if (!allowDeletions) {
            editText.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Photos not saved yet go through the confirmation dialog. Saved ones are
                    // removed from the view straight away, and removePhotoView then keeps them in
                    // newPhotos instead of deleting them.
                    if (mPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal()) {
                        PlagueMeasureBase.showDeletePhotoDialog(PlagueMeasureBase.this, (View) v.getParent());
                    } else {
                        removePhotoView((View) v.getParent(), false);
                    }
                }
            });
        }

        photoContainer.addView(table);

        // Only unsaved photos set pendingChanges and are tracked in fieldViews.
        if (mPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal()) {
            pendingChanges = true;
            fieldViews.add(table);
        }

    }

    public void removePhotoView(View photoView, boolean forceDeletion) {
        MeasurementPhoto mPhoto = (MeasurementPhoto) photoView.getTag();
        boolean isRemovalCandidate = (mPhoto.getPhotoStatus() == MeasurementPhoto.PHOTO_STATES.NOT_SAVED.ordinal());
        // Unsaved photos, or any photo when forced, lose both their bitmap file and their database
        // row. A failed delete is only logged, and the view is removed regardless.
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
            newPhotos.add(mPhoto);
        }

        // The view is dropped from both the container and the unsaved list, whichever branch ran.
        photoContainer.removeView(photoView);
        fieldViews.remove(photoView);
    }

    public void savePhotos(Measurement newMeasurement) {

        newMeasurement.setPhotos(new ArrayList<MeasurementPhoto>());

        ArrayList<Entity> photosSet = new ArrayList<Entity>();

        for (int i = 0; i < photoContainer.getChildCount(); i++) {
            View refView = photoContainer.getChildAt(i);
            MeasurementPhoto newPhoto = (MeasurementPhoto) refView.getTag();

            /* Photo tag input, take only user text. */
            EditText eTag = (EditText) refView.findViewById(R.id.measure_photo_tag);
            String eTagString = eTag.getText().toString();
            // Text equal to the hint string is stored as an empty description.
            if (eTagString.compareTo(getString(R.string.measure_photo_tag_hint)) == 0) {
                eTagString = "";
            }

            newPhoto.setDescription(eTagString);
            // Every photo still in the container is marked saved and attached to this measurement.
            // hasPhotos is true only if at least one remains.
            newPhoto.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal());
            newPhoto.setPlague(getPlagueId());
            newPhoto.setStatus(2);
            photosSet.add(newPhoto);
            newMeasurement.getPhotos().add(newPhoto);

        }
        // The update is issued even when the container is empty.
        newMeasurement.setHasPhotos(!photosSet.isEmpty());
        new Update(MeasurementPhoto.class).set(photosSet).execute(ApplicationBase.getDataContext().measurementPhotoSet);
    }

    public void updateAddButtonState(String measureCommentText) {
        if (photoButton == null) {
            return;
        }

        int commentLength = 0;
        if (measureCommentText != null) {
            commentLength = measureCommentText.length();
        }

        // Visibility follows addButtonVisible regardless of whether the button is enabled.
        photoButton.setVisibility(!addButtonVisible ? View.GONE : View.VISIBLE);
        // The button is enabled only while the comment is strictly shorter than
        // availableCommentChars. With 100 available chars, a 100-char comment disables it. A null
        // comment counts as length 0.
        photoButton.setEnabled((commentLength < availableCommentChars) ? true : false);
    }

    public final void setFieldsEnabled(boolean enable) {

        // Highlighted fields are reset on every call, whether enabling or disabling.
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

            // Observations fields keep the normal label color and are neither enabled nor disabled
            // here.
            if (isObservationsField(field)) {
                c.b.a.a.a_2.a(this, R.color.measure_key_text_color_normal, labelItem);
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
                    if (entries != null && entries.d() > 0) {
                        // The selection must be stored before the adapter is cleared below, since
                        // after clearing the spinner no longer holds it.
                        FieldNameList findContent = entries.b(field.getId());

                        // Store current field content.
                        if (findContent != null) {
                            findContent.selectedPosition = field_values.getSelectedItemPosition();
                        }
                    }

                    // Disabling empties the spinner. On enabling, its items come back only if
                    // entries holds a list for this field id.
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) field_values.getAdapter();
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                } else {

                    if (entries != null && entries.d() > 0) {
                        FieldNameList findContent = entries.b(field.getId());

                        // Restore field content.
                        if (findContent != null) {
                            // A fresh copy of the stored values backs the new adapter, so a later
                            // clear() on the adapter leaves the stored list intact.
                            ArrayList<String> nameList = new ArrayList<>();

                            for (String str : findContent.values) {
                                nameList.add(str);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, nameList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            field_values.setAdapter(adapter);
                            // The stored position must fall within the restored list.
                            field_values.setSelection(findContent.selectedPosition);
                        }
                    }
                }
            } else if (field.getVectorLength() != null && field.getVectorLength() > 0) {

                TableLayout fieldValuesTables = (TableLayout) attribute.findViewById(R.id.measure_field_values_table);

                // Vector fields whose table has fewer rows than the vector length are left
                // untouched.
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

                    // The mean label is looked up in the whole field view and updated once for
                    // every row.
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

                            // Disabling also discards entered values: checkboxes are unchecked and
                            // text inputs emptied, so re-enabling starts blank.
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

                // Only double and long vectors have a mean input.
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
}
