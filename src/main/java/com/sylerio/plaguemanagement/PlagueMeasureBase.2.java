package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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
import com.common.utils.ConnectivityUtils;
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
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {
    /**
     * Set true by every refreshFields call.
     */
    public boolean fieldsRefreshed;

    public boolean cameraEnabled;
    public LinearLayout headerLayout;
    public Plot plot;
    public View commentsRow;
    public EditText commentEditText;
    public Integer coordsCommentNumber;

    public ViewGroup fieldContainer;
    public ViewGroup photoContainer;

    public ImageButton cameraButton;
    public ImageButton actionButton;
    public e_2<FieldNameList> entries = new e_2<>();
    public String photoPath = "";
    public Long photoDate = null;

    public ArrayList<MeasurementPhoto> newPhotos = new ArrayList<>();
    public ArrayList<View> fieldViews = new ArrayList<>();

    public boolean pendingChanges = false;
    public boolean photosLoaded = false;

    public ArrayList<String> highlightedFields = new ArrayList<>();

    public boolean fieldNotificationsChanged = false;

    /**
     * Holds a copy of a spinner's items and its selected position. Items are copied one by one, so
     * later changes to listItems do not reach this list.
     */
    public class FieldNameList {
        public ArrayList<String> values = new ArrayList<>();
        public int selectedPosition;

        public FieldNameList(Long fieldId, ArrayList<String> listItems, int position) {
            for(String item : listItems){
                values.add(item);
            }
            selectedPosition = position;
        }
    }

    public Toast toast;

    /**
     * Re-applies the key width limit and the tap-to-show-label toast on every field row tagged
     * with a Field. Then it refreshes the add button and the camera button.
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
                        // A null or non-positive vector length means a scalar field, which uses
                        // the scalar width ratio.
                        String xmlValue = (currentField.getVectorLength() == null || currentField.getVectorLength() <= 0) ?
                                getString(R.string.config_name_parameter_text_ellipsis_max_length):
                                getString(R.string.config_name_parameter_vector_text_ellipsis_max_length);

                        // The resource holds a fraction of the screen width. For example, "0.4" on
                        // a 1080 px screen gives a maximum width of 432 px. A non-numeric resource
                        // value throws NumberFormatException.
                        double maxWidth = Double.parseDouble(xmlValue);
                        textView.setMaxWidth((int) (screenWidth * maxWidth));
                    }

                    textView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Any failure while showing the full label is swallowed, so a tap on
                            // it cannot end the activity.
                            try {
                                TextView textView = (TextView) v;

                                if (ConnectivityUtils.a(textView)) {
                                    int[] loc = new int[]{0, 0};

                                    textView.getLocationOnScreen(loc);
                                    toast = Toast.makeText(ApplicationBase.getAppContext(), textView.getText(), 0);
                                    // 51 is Gravity.TOP | Gravity.LEFT (48 | 3), so together with
                                    // the offsets the toast sits where the label is. The duration
                                    // 0 is Toast.LENGTH_SHORT.
                                    toast.setGravity(51, loc[0], loc[1]);
                                    toast.show();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }
        }
        // With no comment box, updateAddButtonState receives null.
        String text = commentEditText != null ? commentEditText.getText().toString() : null;

        updateAddButtonState(text);

        if(cameraButton != null)
            cameraButton.setEnabled(cameraEnabled);
    }

    /**
     * Returns only measurements with swofi_id above 0 for this plague and the current plot, newest
     * first. plot must be set.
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
     * Reports the failure with result code 2 and does not close the activity. The notifications
     * extra is added only when that status changed.
     */
    public void showSaveError(String error){
        Toast toast = Toast.makeText(this, getString(R.string.measure_form_error_save) + "\n" + error, Toast.LENGTH_LONG);

        toast.show();

        Intent data = new Intent();

        if(fieldNotificationsChanged){
            data.putExtra("field_notifications_status_changed", true);
        }

        setResult(2, data);
    }

    /**
     * Result code 3 carries the plague id and the unable-to-measure flag. Pending changes are
     * reset and the inputs cleared, so the form counts as unchanged afterwards.
     */
    public void onMeasurementSaved(Measurement measurement){
        Intent data = new Intent();
        data.putExtra("plagueID", getPlagueId());
        data.putExtra("unableToMeasure", notMeasurable);

        if(fieldNotificationsChanged){
            data.putExtra("field_notifications_status_changed", true);
        }

        setResult(3, data);

        //reset pendingChanges
        pendingChanges = false;
        fieldViews.clear();
        clearFields();

        new Bundle();

        Toast toast = Toast.makeText(this, getString(R.string.measure_form_success_save), Toast.LENGTH_LONG);

        toast.show();
    }


    /**
     * With a bundle, each tagged field row is refilled from saved state; without one, the fields
     * are cleared. Photo views are rebuilt from the database in both cases. Needs fieldContainer,
     * photoContainer and plot set beforehand.
     */
    public void restoreState(Bundle savedInstanceState) {
        newPhotoIds.clear();
        newPhotos.clear();

        long[] photoPendingDeletionsArray;
        ArrayList<Long> photoPendingDeletions = new ArrayList<>();

        if(savedInstanceState != null){
            for(int i = 0, count = fieldContainer.getChildCount(); i < count; i++){
                View fieldView = fieldContainer.getChildAt(i);
                Field field = (Field) fieldView.getTag();
                View fieldInputView = null;

                if(field != null) {
                    // Every field's saved state is keyed by its id as a string.
                    String tag = "" + field.getId();
                    Integer fieldVectorLength = field.getVectorLength();
                    Field.FieldType fieldType = field.getFieldType();

                    // Value-list fields are spinners restored by position. getInt returns 0 for a
                    // missing key, which selects the first item. The same position is copied into
                    // the matching entries list.
                    if(field.getValueList() != null) {
                        fieldInputView = fieldView.findViewById(R.id.measure_spinner_field_value);

                        ((Spinner) fieldInputView).setSelection(savedInstanceState.getInt(tag));

                        if(entries != null && entries.d() > 0) {
                            FieldNameList list = entries.b(field.getId());

                            if(list != null) {
                                list.selectedPosition = savedInstanceState.getInt(tag);
                            }
                        }
                    }else {
                        if (fieldVectorLength != null && fieldVectorLength > 0) {
                            String values = savedInstanceState.getString(tag);

                            if (values != null) {
                                String[] vectorStrValues = values.split(VectorMeasure.STRING_SEPARATOR);
                                TableLayout valuesTableLayout = (TableLayout) fieldView.findViewById(R.id.measure_field_values_table);
                                EditText editText = null;

                                // Vector cells are restored only when the table has at least
                                // fieldVectorLength rows. Otherwise the saved string is ignored.
                                if (valuesTableLayout != null && valuesTableLayout.getChildCount() > 0
                                        && valuesTableLayout.getChildCount() >= fieldVectorLength) {
                                    for (int j = 0; j < fieldVectorLength; j++) {
                                        View tableRow = valuesTableLayout.getChildAt(j);

                                        if (tableRow != null) {
                                            if (fieldType != Field.FieldType.BooleanVector) {
                                                editText = (EditText) tableRow.findViewById(R.id.measure_field_value);

                                                if (editText != null) {
                                                    // A single space marks an empty cell and is restored
                                                    // as empty text.
                                                    editText.setText(vectorStrValues[j].compareTo(" ") == 0 ? "" : vectorStrValues[j]);
                                                    editText.setEnabled(true);
                                                }
                                            } else {
                                                CheckBox checkBox = (CheckBox) tableRow.findViewById(R.id.measure_bool_field_value);

                                                if (checkBox != null) {
                                                    // parseBoolean is true only for "true", ignoring
                                                    // case. Anything else unchecks the box.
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
                    // Coordinate notes in the observations text look like header, space, number,
                    // colon. The next note continues from the last one: if the last part starts
                    // "3: 41.65, -0.88", coordsCommentNumber becomes 4. Without a colon, or with a
                    // non-numeric prefix, the parse throws and the previous number is kept.
                    if(isObservationsField(field)){
                        //Continue numbering after the last coordinates comment in the observations field
                        fieldInputView = fieldView.findViewById(R.id.measure_field_value);
                        String comments = ((EditText) fieldInputView).getText().toString();
                        String commaJoinedCoordsPrefix = getString(R.string.save_gps_coordinates_to_comments_text_header) + " ";

                        boolean containsCoordinates = comments.indexOf(commaJoinedCoordsPrefix) != -1;

                        if(containsCoordinates) {
                            String[] commentParts = comments.split(commaJoinedCoordsPrefix);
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

            if(savedInstanceState.containsKey("photoPendingDeletionIds")) {
                photoPendingDeletionsArray = savedInstanceState.getLongArray("photoPendingDeletionIds");

                if(photoPendingDeletionsArray != null && photoPendingDeletionsArray.length > 0) {
                    for (long id : photoPendingDeletionsArray) {
                        photoPendingDeletions.add(id);
                    }
                }
            }

            // A missing name becomes "", so photoPath is never left null here.
            photoPath = savedInstanceState.getString("photo_name");
            photoPath = photoPath != null ? photoPath : "";

            // Bundle.getLong returns 0 when the key is absent, so photoDate becomes 0 here, never
            // null.
            photoDate = savedInstanceState.getLong("photo_date");
            notMeasurable = savedInstanceState.getBoolean("unableToMeasureChecked");

            // This runs after every input was re-enabled above, so an unable-to-measure form ends
            // up disabled.
            if(notMeasurable){
                setFieldsEnabled(false);
            }

            // The first and last characters are dropped before splitting, so "[x]" yields "x" and
            // "[]" yields an empty string that highlights nothing.
            if(savedInstanceState.containsKey("highlightedFields")) {
                String checkedFields = savedInstanceState.getString("highlightedFields");
                // drop the enclosing first and last characters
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

                            // Highlighting matches on the displayed key text, not on the field id.
                            if(highlightedFields.contains(key)) {
                                textView.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
                            }

                            //process vector keys
                            if(field.getValueList() == null) {
                                // Only numeric vectors get per-element highlighting. Each element
                                // matches as key, a hyphen, then the row key: key "Count" with row
                                // key "2" matches "Count-2".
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

                    if(commentsRow != null){
                        TextView commentsKeyView = (TextView) commentsRow.findViewById(R.id.measure_field_key);

                        if(highlightedFields.contains(commentsKeyView.getText().toString())){
                            commentsKeyView.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
                        }
                    }
                }
            }
            // This runs after the field loop, so a saved coordsCommentNumber replaces the number
            // derived from the observations text.
            if (savedInstanceState.containsKey("coordsCommentNumber")) {
                coordsCommentNumber = savedInstanceState.getInt("coordsCommentNumber");
            }
        }else
            clearFields();

        // The container is emptied first. Photo views are added back only when photosLoaded is
        // already true.
        photoContainer.removeAllViews();

        try {
            List<Entity> photos;
            photos = new Select().from(MeasurementPhoto.class)
                    .where("swofi_plot_id = " + plot.getId() + " AND plague = " + getPlagueId() + " AND NOT photo_status = 2")
                    .orderBy("date ASC")
                    .execute(ApplicationBase.getDataContext().measurementPhotoSet);

            if(photosLoaded) {
                for (Entity entity : photos) {
                    MeasurementPhoto photo = (MeasurementPhoto) entity;

                    // Photos saved as pending deletion get no view and are gathered in newPhotos
                    // instead.
                    if (!photoPendingDeletions.contains(photo.getID())) {
                        addPhotoView(photo, true);
                    } else {
                        newPhotos.add(photo);
                    }
                }
            }

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        newPhotoIds.clear();
    }

    public boolean notMeasurable = false;

    public ArrayList<Long> newPhotoIds = new ArrayList<>();

    /**
     * Holds the plague, plot and field ids with a label.
     */
    public static class HistoryTag{
        public Long plagueId;
        public Long plotId;
        public Long fieldId;
        public String label;

        public HistoryTag(Long plagueId, Long plotId, Long fieldId, String label){
            this.plagueId = plagueId;
            this.plotId = plotId;
            this.fieldId = fieldId;
            this.label = label;
        }
    }

    /**
     * Inserts the typed child measure first and the Measure row that refers to it last. It returns
     * null, with nothing inserted for this field, when a scalar Double or Long value does not
     * parse.
     */
    public final Measure createMeasure(Field field, View layout, Long measurementId) {
        Field.FieldType fieldType = field.getFieldType();
        Measure measure = null;

        measure = new Measure();
        measure.setFieldId(field.getId());
        measure.setMeasurementId(measurementId);

        // A vector is stored as one string of its elements joined by
        // VectorMeasure.STRING_SEPARATOR. For a LongVector of length 3 with cells "5", "" and "7",
        // the value is 5, 0 and 7 joined by the separator. Empty numeric cells become "0", empty
        // string cells stay empty, and a missing checkbox counts as "false".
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
                                        // An unparsable element ends the loop with vectorValue
                                        // null. No VectorMeasure is stored, but the Measure row
                                        // below is still inserted and returned.
                                        vectorValue = null;
                                        break;
                                    }
                                } else {
                                    value = "0";
                                }
                            }
                            vectorValue = vectorValue + value;
                        } else {
                            CheckBox checkBox = (CheckBox) tableRow.findViewById(R.id.measure_bool_field_value);

                            if (checkBox == null) {
                                vectorValue += "false";
                            } else {
                                vectorValue += checkBox.isChecked();
                            }
                        }

                        // The separator goes only between elements, never after the last one.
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
                // Boolean.valueOf gives true only for "true", ignoring case. Any other spinner
                // item text is stored as false.
                boolean checked = field.getValueList() != null ?
                        Boolean.valueOf(((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).getSelectedItem().toString()) :
                        Boolean.valueOf(((CheckBox) layout.findViewById(R.id.measure_bool_field_value)).isChecked());

                booleanMeasure.setBooleanValue(checked);
                Insert insert = new Insert().into(BooleanMeasure.class).values(booleanMeasure);
                insert.execute(ApplicationBase.getDataContext().booleanMeasureSet);
                measure.setBooleanMeasure(booleanMeasure);
            } else {
                View editText = layout.findViewById(R.id.measure_field_value);
                // A disabled spinner yields an empty string, which the Double and Long branches
                // store as null. Free text is trimmed first.
                String value = field.getValueList() != null ? 
                    ((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).isEnabled() ? 
                    ((Spinner) layout.findViewById(R.id.measure_spinner_field_value)).getSelectedItem().toString() : ""
                :((EditText)editText).getText().toString().trim();

                if (fieldType == Field.FieldType.Double) {
                    DoubleMeasure doubleMeasure = new DoubleMeasure();

                    try {
                        // An empty value is stored as null, not as 0.
                        doubleMeasure.setDoubleValue("".equals(value) ? null : Double.valueOf(ConnectivityUtils.a(value)));
                    } catch (NumberFormatException ex) {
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

        // The Measure row is inserted last, so its child measure has already gone through its own
        // insert.
        Insert insert = new Insert().into(Measure.class).values(measure);
        insert.execute(ApplicationBase.getDataContext().measureSet);

        return measure;
    }
}
