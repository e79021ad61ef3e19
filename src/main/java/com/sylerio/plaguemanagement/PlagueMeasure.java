/*
 * Runs the pest measurement form and checks entered numbers against stored history before saving.
 * As field views are bound, numeric inputs are registered per field id, and two fields matched by
 * name get their own layouts: a trap-change checkbox with its last recorded date, and a
 * captures-per-day value derived from the captures input and the newest stored measurement's date.
 * saveMeasurement starts a MeasureCheckTask that runs buildMeanWarning in the background;
 * MeasureCheckHandler then saves, or opens a dialog whose options save anyway or highlight flagged
 * labels. The flagged-id map is shared between that work and the handlers, which clear
 * progressDialog and measureCheckTask.
 */
package com.sylerio.plaguemanagement;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import common.app.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PlagueMeasure extends PlagueMeasureBase {

    /**
     * Id of the captures-per-day field, set in bindFieldListener; until then it is -1, so
     * highlightFields matches no id against it.
     */
    public long capturesPerDayFieldId = -1L;
    /**
     * Index of every field passed to addField, used to turn flagged ids back into Field objects
     * for their thresholds and names.
     */
    public HashMap<Long, Field> fieldsById;
    /**
     * Inputs per field id that take part in the mean check, filled by unbindFieldView; vector
     * fields may map to several inputs whose values are averaged.
     */
    public HashMap<Long, List<EditText>> fieldInputs;
    /**
     * Stored measurements kept by findMeasurements, the history that buildMeanWarning averages;
     * stays null if none were found.
     */
    public List<Measurement> measurements;
    /**
     * Field names excluded from the mean check, taken from a resource array; null when the array
     * is empty.
     */
    public List<String> ignoredFieldNames;
    public EditText captureInput;
    public EditText daysInput;
    /**
     * Date of the newest stored measurement for this plot and pest, set by clearState and used for
     * the day counts.
     */
    public Date lastMeasureDate;
    /**
     * Percentage of the history mean above which a value is flagged, read from resources in
     * onCreate.
     */
    public Integer safePercentage;
    /**
     * Minimum number of stored measurements before any check runs, and also the cap on values
     * averaged per field.
     */
    public int minMeasurements;

    public ProgressDialog progressDialog;
    /**
     * The running check, or null; set in saveMeasurement and cleared by the post and cancel
     * handlers.
     */
    public MeasureCheckTask measureCheckTask;

    /**
     * Collects the editable inputs of a field view. Scalar numeric types have one value input.
     * Other types use the vector mean input if the layout has one; otherwise they use every row's
     * value input in the values table, skipping rows that have none.
     */
    private List<EditText> getFieldInputs(Field.FieldType fieldType, View fieldView) {
        List<EditText> inputs = new ArrayList<>();
        if (fieldType == Field.FieldType.Double || fieldType == Field.FieldType.Long)
            inputs.add((EditText) fieldView.findViewById(R.id.measure_field_value));
        else {
            EditText meanNode = (EditText) fieldView.findViewById(R.id.measure_field_vector_mean);
            if (meanNode == null) {
                ViewGroup valuesTable = (ViewGroup) fieldView.findViewById(R.id.measure_field_values_table);
                final int childCount = valuesTable.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = valuesTable.getChildAt(i);
                    EditText valueInput = (EditText) childView.findViewById(R.id.measure_field_value);
                    if (valueInput != null) inputs.add(valueInput);
                }
            } else inputs.add(meanNode);
        }
        return inputs;
    }

    /**
     * Registers a bound field's inputs for the mean check. Only Double, Long and their vector
     * types qualify, and names in ignoredFieldNames are skipped. A repeated id replaces the
     * earlier inputs. Each input is tagged with the field's key label so highlightFields can
     * recolor it from the input alone.
     */
    @Override
    public void unbindFieldView(Field parentField, View view) {
        if (null == parentField || null == view) return;
        boolean validFieldType = true;
        if (null != ignoredFieldNames && ignoredFieldNames.contains(parentField.getName())) validFieldType = false;
        else {
            // Only these field types are checked against the history mean
            switch (parentField.getFieldType()) {
                case Double:
                case Long:
                case DoubleVector:
                case LongVector:
                    break;
                default:
                    validFieldType = false;
            }
        }
        if (!validFieldType) return;
        if (null == fieldInputs) fieldInputs = new HashMap<>();
        List<EditText> inputs = getFieldInputs(parentField.getFieldType(), view);
        fieldInputs.put(parentField.getId(), inputs);
        TextView keyNode = (TextView) view.findViewById(R.id.measure_field_key);
        for (EditText input : inputs) input.setTag(R.id.field_text_tag, keyNode);
    }

    /**
     * Acts only on the field whose name equals the captures resource, ignoring case. It keeps that
     * input as captureInput and tags it with its key label. It then attaches a watcher that marks
     * unsaved edits and rewrites daysInput with captures per day.
     */
    @Override
    public void bindFieldView(Field parentField, View view) {
        final String capturesFieldName = getString(R.string.olive_fly_captures_field_name);
        if (parentField.getName().toLowerCase().compareTo(capturesFieldName.toLowerCase()) != 0) return;

        EditText input = null;
        // Only a Double field's value input or a DoubleVector's mean input is watched; any other
        // type returns before captureInput is set.
        if (parentField.getFieldType() == Field.FieldType.Double)
            input = (EditText) view.findViewById(R.id.measure_field_value);
        else if (parentField.getFieldType() == Field.FieldType.DoubleVector)
            input = (EditText) view.findViewById(R.id.measure_field_vector_mean);
        if (null == input) return;

        captureInput = input;
        input.setTag(R.id.field_text_tag, view.findViewById(R.id.measure_field_key));

        input.addTextChangedListener(new TextWatcher() {
            // Set when the watcher is created and not changed afterwards, so every edit measures
            // the gap from that moment.
            private Date lastEditTime = new Date();
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a real text change counts as a pending edit, and only while hasUnsavedState
                // is on; previousText keeps the last seen text for that comparison.
                if (hasUnsavedState && s.toString().compareTo(previousText) != 0) pendingChanges = true;
                previousText = s.toString();
                if (null != daysInput) {
                    String strDays = "";
                    if (!previousText.isEmpty())
                        try {
                            final double days;
                            // The entered captures are divided by a day count: 7 when there is no
                            // earlier measurement, otherwise the whole days between lastEditTime
                            // and lastMeasureDate.
                            if (null == lastMeasureDate) { // No previous measure done
                                days = Double.parseDouble(previousText) / 7.0;
                            } else {
                                final long millisDiff = lastEditTime.getTime() - lastMeasureDate.getTime();
                                final double relDays = (double) millisDiff / DateUtils.DAY_IN_MILLIS;
                                // Whole days are taken by floor when the current hour of day is at
                                // or after the last measure's hour, else by ceil. Example: last
                                // measure at 10:00 and 3.17 days elapsed at 14:00 gives floor 3,
                                // so 30 captures become 10; 2.9 days elapsed at 08:00 gives ceil
                                // 3. Under one day with a later hour, the captures are used
                                // undivided.
                                if (lastEditTime.getHours() >= lastMeasureDate.getHours()) {
                                    if (relDays < 1) days = Double.parseDouble(previousText);
                                    else {
                                        days = Double.parseDouble(previousText) / Math.floor(relDays);
                                    }
                                } else days = Double.parseDouble(previousText) / Math.ceil(relDays);
                            }
                            // Formatted with 3 as the digit count. A parse failure is printed and
                            // leaves strDays empty, so daysInput is cleared, as it is for empty
                            // text.
                            strDays = ConnectivityUtils.formatDecimal(days, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    daysInput.setText(strDays);
                }
            }
        });
    }

    @Override
    public boolean showsPlotComments() {
        return false;
    }

    /**
     * Adds custom layouts for two fields picked by case-insensitive name; any other field is left
     * to the base form. Both branches end by tagging the layout with its field, appending it to
     * fieldContainer and passing it to unbindFieldView.
     */
    @Override
    public void bindFieldListener(Field parentField, View.OnClickListener viewListener) {
        if (null == parentField) return;
        final Field.FieldType fieldType = parentField.getFieldType();
        View layoutView;
        if (parentField.getName().toLowerCase().compareTo(getString(R.string.pheromone_trap_change_field_name).toLowerCase()) == 0) {
            // The trap-change field is handled only when it is Boolean.
            if (fieldType != Field.FieldType.Boolean) return;
            layoutView = getLayoutInflater().inflate(R.layout.measure_field_bool_date, null);
            CheckBox input = (CheckBox) layoutView.findViewById(R.id.measure_bool_field_value);
            // Any toggle counts as a pending edit while hasUnsavedState is on.
            input.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (hasUnsavedState) pendingChanges = true;
                }
            });

            TextView keyNode = (TextView) layoutView.findViewById(R.id.measure_field_key);
            if (null != keyNode) keyNode.setText(parentField.getLabel());
            View button = layoutView.findViewById(R.id.measure_field_history);
            // The history button carries a HistoryTag for this plot, field and pest, plus the
            // checkbox under field_text_tag, for the shared viewListener.
            HistoryTag buttonTag = new HistoryTag(plot.getId(), parentField.getID(), plague.getId(), plague.getName());
            button.setTag(buttonTag);
            button.setTag(R.id.field_text_tag, input);
            button.setOnClickListener(viewListener);

            View dateContainer = layoutView.findViewById(R.id.measure_field_date_container);
            TextView dateKeyNode = (TextView) layoutView.findViewById(R.id.measure_field_date);
            if (null != dateKeyNode) dateKeyNode.setText(R.string.select_measurement_last_measured);

            TextView dateValueNode = (TextView) layoutView.findViewById(R.id.measure_field_date_value);
            final Long plagueId = plague.getId();
            Date latestDate = null;
            ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;
            try {
                if (null != plot) {
                    // Loads this plot's stored measurements for the pest with swofi_id above 0,
                    // oldest first. Because later rows overwrite latestDate, it ends as the date
                    // of the newest measurement holding a measure for this field. A query failure
                    // is printed and leaves it null.
                    List<Entity> measureEntities = new Select().from(Measurement.class).where("swofi_id > 0 AND swofi_plot_id = " + plot.getId()
                            + " AND plague = " + plagueId).orderBy("date ASC").execute(measurementSet);
                    if (null != measureEntities && measureEntities.size() > 0)
                        for (Entity entity : measureEntities) {
                            final Measurement measurement = (Measurement) entity;
                            final List<Measure> measures = measurement.getMeasures();
                            if (null == measures) continue;
                            for (Measure measure : measures) {
                                final long measureFieldId = measure.getFieldId();
                                if (measureFieldId == parentField.getId())
                                    latestDate = measurement.getDate();
                            }
                        }
                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
            String strLatestDate = null;
            if (null != latestDate) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(latestDate);
                // Builds day/month/year hour:minute:second from the calendar. The month is shifted
                // from zero-based, and only minutes and seconds are zero-padded to two digits.
                strLatestDate = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY);
                int m = cal.get(Calendar.MINUTE);
                strLatestDate += ":" + ((m < 10) ? "0" : "") + m;
                int s = cal.get(Calendar.SECOND);
                strLatestDate += ":" + ((s < 10) ? "0" : "") + s;
            }
            // The date rows are made visible only when a date was found; otherwise their
            // visibility is left as the layout sets it.
            if (null != dateValueNode && null != strLatestDate) {
                dateValueNode.setText(strLatestDate);
                dateContainer.setVisibility(View.VISIBLE);
                final View dateValueContainer = layoutView.findViewById(R.id.measure_field_date_value_container);
                if (null != dateValueContainer) dateValueContainer.setVisibility(View.VISIBLE);
            }
        } else if (parentField.getName().toLowerCase().compareTo(getString(R.string.olive_fly_captures_per_day_field_name).toLowerCase()) == 0) {
            final Long fieldId = parentField.getId();
            if (null != fieldId) capturesPerDayFieldId = fieldId;
            if (fieldType != Field.FieldType.Double) return;
            layoutView = getLayoutInflater().inflate(R.layout.measure_field_date, null);
            // daysInput becomes this layout's value input; the captures watcher writes into it and
            // onResume fills the views around it.
            daysInput = (EditText) layoutView.findViewById(R.id.measure_field_value);
            ConnectivityUtils.configureEditText(daysInput, true);
            TextView keyNode = (TextView) layoutView.findViewById(R.id.measure_field_key);
            if (null != keyNode) keyNode.setText(parentField.getLabel());
            View button = layoutView.findViewById(R.id.measure_field_history);
            if (null != button) {
                HistoryTag buttonTag = new HistoryTag(plot.getID(), parentField.getID(), plague.getId(), plague.getName());
                button.setTag(buttonTag);
                button.setTag(R.id.field_text_tag, daysInput);
                button.setOnClickListener(viewListener);
            }

            TextView dateKeyNode = (TextView) layoutView.findViewById(R.id.measure_field_date);
            if (null != dateKeyNode) dateKeyNode.setText(R.string.select_measurement_days_from_last_measured);

            TextView dateValueNode = (TextView) layoutView.findViewById(R.id.measure_field_date_value);

            // The date container, its value container and the value label are stored as tags on
            // daysInput, so onResume can reach them without holding the layout.
            daysInput.setTag(R.id.measure_field_date_container, layoutView.findViewById(R.id.measure_field_date_container));
            daysInput.setTag(R.id.measure_field_date_value_container, layoutView.findViewById(R.id.measure_field_date_value_container));
            daysInput.setTag(R.id.measure_field_date, dateValueNode);
        } else return;
        layoutView.setTag(parentField);
        fieldContainer.addView(layoutView);
        // For the Boolean trap field unbindFieldView returns early, so only the captures-per-day
        // input joins the mean check from here.
        unbindFieldView(parentField, layoutView);
    }

    /**
     * Shows the day count since the last measurement beside the captures-per-day field, when its
     * tagged views exist. The count comes from lastMeasureDate, or falls back to 7 with an info
     * row noting that the default is used.
     */
    @Override
    public void onResume() {
        super.onResume();
        final View emptyContainer;
        final View dateValueContainer;
        final View valueNode;
        double days = 7; // Default on last measurement was a week ago
        if (null != daysInput && null != (emptyContainer = (View) daysInput.getTag(R.id.measure_field_date_container))
                && null != (valueNode = (View) daysInput.getTag(R.id.measure_field_date))) {
            if (null != lastMeasureDate) {
                final TextView dateValueNode = (TextView) valueNode;
                Object tag = dateValueNode.getTag();
                // A TableRow tag on the value label is the info row added earlier; it is removed
                // now that a real date exists.
                if (tag instanceof TableRow) {
                    ViewGroup parent = (ViewGroup) dateValueNode.getParent().getParent();
                    parent.removeView((TableRow) tag);
                }
                Date currentDate = new Date();
                double fractionalDays = ((double) (currentDate.getTime() - lastMeasureDate.getTime())) / DateUtils.DAY_IN_MILLIS;
                // Less than a day counts as 1. Otherwise whole days are taken by ceil when the
                // current time of day is earlier than that of the last measure, else by floor.
                // Time of day comes from epoch milliseconds modulo a day, so it is UTC. Example:
                // 2.4 days elapsed with a later time of day gives 2.
                if (fractionalDays < 1) days = 1;
                else {
                    if (currentDate.getTime() % DateUtils.DAY_IN_MILLIS < lastMeasureDate.getTime() % DateUtils.DAY_IN_MILLIS)
                        days = Math.ceil(fractionalDays);
                    else days = Math.floor(fractionalDays);
                }
            } else if (valueNode.getParent() instanceof TableRow && !(valueNode.getTag() instanceof TableRow)) {
                // With no last date, an info row spanning 2 columns is appended to the group
                // holding the label's row. The label is tagged with that row so repeated resumes
                // add it only once and a later real date can remove it.
                TextView infoNode = new TextView(PlagueMeasure.this, null, 0, R.style.MeasureSubFieldKey);
                infoNode.setText(R.string.captures_per_day_date_using_default_value_indication);
                infoNode.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.indication_text_size));
                infoNode.setTextColor(getResources().getColor(R.color.button_text_disabled_color_light));
                TableRow row = new TableRow(PlagueMeasure.this);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.span = 2;
                infoNode.setLayoutParams(params);
                row.addView(infoNode);
                ((ViewGroup) valueNode.getParent().getParent()).addView(row);
                valueNode.setTag(row);
            }
            ((TextView) valueNode).setText(String.format("%d", (int) days));
            // Both the value container and the outer date container are made visible once the
            // count is written.
            if (null != (dateValueContainer = (View) daysInput.getTag(R.id.measure_field_date_value_container)))
                dateValueContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats with the first configured locale's number format, then swaps that locale's decimal
     * separator for a dot, so a comma-decimal locale shows 3,25 as 3.25. NumberFormat's default of
     * at most three fraction digits applies.
     */
    public String formatNumber(Double number) {
        String ret = null;
        Configuration conf = getResources().getConfiguration();
        LocaleListCompat locales = ConfigurationCompat.getLocales(conf);
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locales.get(0));
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locales.get(0));
        char separator = symbols.getDecimalSeparator();
        ret = numberFormat.format(number).replace(separator, '.');
        return ret;
    }

    /**
     * After the base form fills its views for an existing measurement, the same check runs at
     * once. Flagged labels are highlighted and the warning is shown in a plain message dialog,
     * with no save involved. Any exception is printed and ignored.
     */
    @Override
    public void fillMeasurementViews(boolean populateInput) {
        super.fillMeasurementViews(populateInput);
        try {
            if (null == currentMeasurement) return;

            HashMap<Long, String> exceedingMeanFieldIds = new HashMap<>();

            // The map is local here and serves only for highlighting.
            SpannableStringBuilder sb = buildMeanWarning(exceedingMeanFieldIds);
            if (null != sb && sb.length() > 0) {
                highlightFields(new ArrayList<>(exceedingMeanFieldIds.keySet()));
                ConnectivityUtils.showMessageDialog(this, getString(R.string.warning_title), sb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null at once. The real save happens later on the UI thread, after the check has run
     * in the background, through MeasureCheckHandler or the dialog's continue option.
     */
    @Override
    public Measurement saveMeasurement(Point point) {
        // Shared state: the background work fills this map, and MeasureCheckHandler and
        // HighlightCallback read it after the task ends.
        HashMap<Long, String> exceedingMeanFieldIds = new HashMap<>();
        measureCheckTask = new MeasureCheckTask(new ConnectivityUtils.Callback() {
            @Override
            public void onHandle(Object o) {
                // Before the work starts, reuses progressDialog if one exists, setting the
                // checking message and showing it.
                final String msg = getString(R.string.checking_measurement);
                if (null != progressDialog) {
                    if (null != msg) progressDialog.setMessage(msg);
                    if (!progressDialog.isShowing()) progressDialog.show();
                }
            }
        }, new ConnectivityUtils.ResultCallback() {
            @Override
            public Object onHandle(Object o) {
                // Runs on the AsyncTask's background thread; its result, null or a builder,
                // reaches MeasureCheckHandler.
                return buildMeanWarning(exceedingMeanFieldIds);
            }
        }, new MeasureCheckHandler(this, point, exceedingMeanFieldIds), new ConnectivityUtils.Callback() {
            @Override
            public void onHandle(Object o) {
                // Cancel handler, called from onDestroy: dismisses the dialog and drops the task
                // reference.
                if (null != progressDialog && progressDialog.isShowing()) progressDialog.dismiss();
                measureCheckTask = null;
            }
        });
        measureCheckTask.execute();
        return null;
    }

    // Saves through the base implementation, without the history mean check
    public Measurement saveMeasurementUnchecked(Point point) {
        return super.saveMeasurement(point);
    }

    /**
     * Builds the history warning and fills exceedingMeanFieldIds with each flagged field id and
     * the text of its current value. It returns an empty builder when the check is skipped: the
     * mark checkbox is ticked, fewer than minMeasurements measurements are stored, or no inputs
     * are registered. It returns null when a flagged id has no Field in fieldsById.
     */
    public SpannableStringBuilder buildMeanWarning(HashMap<Long, String> exceedingMeanFieldIds) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        CheckBox markNode = (CheckBox) findViewById(R.id.measure_check_value);
        // The count test covers every stored measurement, including not-measurable ones that the
        // loop below skips.
        if (!markNode.isChecked() && null != measurements && measurements.size() >= minMeasurements && null != fieldInputs && !fieldInputs.isEmpty()) {
            HashMap<Long, Double> accums = new HashMap<>();
            HashMap<Long, Integer> counts = new HashMap<>();
            HashMap<Long, Double> lastValues = new HashMap<>(); // To use on first threshold check
            // For each registered field, sums the first minMeasurements positive values met while
            // walking measurements.
            for (Measurement measure : measurements) {
                final List<Measure> allMeasures = measure.getMeasures();
                if (measure.getNotMeasurable() || null == allMeasures) continue;
                for (Measure singleMeasure : measure.getMeasures()) {
                    final Long fieldId = singleMeasure.getFieldId();
                    if (!fieldInputs.containsKey(fieldId)) continue; // The field was not included in this form
                    Double value = null;
                    // A measure's value is its long value, else its double value, else the mean of
                    // a vector's non-null entries. The divisor is the whole list size, so nulls
                    // count as zero: entries 4, null, 8 give 12 / 3 = 4. A vector with no non-null
                    // entry gives no value.
                    if (null == singleMeasure.getLongMeasure()) {
                        if (null != singleMeasure.getDoubleMeasure())
                            value = singleMeasure.getDoubleMeasure().getDoubleValue();
                        else if (null != singleMeasure.getVectorMeasure()) {
                            VectorMeasure vector = singleMeasure.getVectorMeasure();
                            if (vector.isVectorLongValue()) {
                                if (null != vector.getVectorLongList()) {
                                    for (Long dayVal : vector.getVectorLongList())
                                        if (null != dayVal) {
                                            if (null == value) value = 0d;
                                            value += dayVal;
                                        }
                                    if (null != value && !vector.getVectorLongList().isEmpty())
                                        value /= vector.getVectorLongList().size();
                                }
                            } else if (vector.isVectorDoubleValue() && null != vector.getVectorDoubleList()) {
                                for (Double dayVal : vector.getVectorDoubleList())
                                    if (null != dayVal) {
                                        if (null == value) value = 0d;
                                        value += dayVal;
                                    }
                                if (null != value && !vector.getVectorDoubleList().isEmpty())
                                    value /= vector.getVectorDoubleList().size();
                            }
                        }
                    } else value = (double) singleMeasure.getLongMeasure().getLongValue();
                    // Zero and negative values are not counted.
                    if (null != value && value > 0) {
                        Integer currentCount = counts.get(fieldId);
                        // Once a field has minMeasurements values, later ones are ignored; with a
                        // minimum of 3, values 5, 7, 9, 11 sum to 21 over a count of 3.
                        if (null == currentCount || currentCount < minMeasurements) {
                            Double currentSum = accums.get(fieldId);
                            if (null == currentSum) currentSum = 0d;
                            currentSum += value;
                            accums.put(fieldId, currentSum);
                            // The first counted value per field goes into lastValues, since
                            // currentSum equals that value at this point.
                            if (null == currentCount) {
                                currentCount = 0;
                                lastValues.put(fieldId, currentSum);
                            }
                            counts.put(fieldId, ++currentCount);
                        }
                    }
                }
            }

            // Fields flagged with severity 0 or 1, whose message cites the safe percentage and the
            // mean rather than the max threshold.
            List<Long> fieldsWithSafePercentageError = new ArrayList<>();
            for (Long fieldId : fieldInputs.keySet()) {
                // The current value is the average of the field's inputs; a field with any empty
                // or unparsable input is skipped.
                Double currentAvg = averageOf(fieldInputs.get(fieldId));
                final Double lastVal = lastValues.get(fieldId);
                if (null == currentAvg) continue;
                Double meanVal = accums.get(fieldId);
                Integer count = counts.get(fieldId);
                // The sum of the counted values, at most minMeasurements, is turned into their
                // mean. accums is overwritten so the message below prints that mean.
                if (null != meanVal && null != count && count > 0) {
                    meanVal /= count;
                    accums.put(fieldId, meanVal);
                }
                Field field = (null != fieldId) ? fieldsById.get(fieldId) : null;
                Double maxThreshold = (null != field) ? field.getMaxThreshold() : null;
                int severity = -1; // 0: More than the historic safe margin, 1: Max Threshold Exceeded > Last Measure; 2: Max Threshold exceeded <= Last Measure
                // Without a max threshold, a value above mean times safePercentage/100 is severity
                // 0; with safePercentage 150 and mean 10, 15.5 is flagged and 15 is not.
                if (null == maxThreshold) {
                    if (null != meanVal && currentAvg > ((meanVal) * (safePercentage.doubleValue() / 100f)))
                        severity = 0;
                } else if (currentAvg > maxThreshold) {
                    // Above a max threshold, severity is 2 when there is no first value or that
                    // value did not exceed the threshold. Otherwise it is 1 only if the current
                    // value also beats that first value and the safe margin. Example: threshold
                    // 10, value 12, first value 8 gives 2; first value 11, mean 9 and 120% give 1,
                    // as 12 > 10.8.
                    if (null == lastVal || lastVal <= maxThreshold) severity = 2;
                    else if (currentAvg > lastVal && null != meanVal && currentAvg > ((meanVal) * (safePercentage.doubleValue() / 100f)))
                        severity = 1;
                }
                if (severity >= 0) {
                    String strNewMeanValue = null;
                    List<EditText> fieldNodes = fieldInputs.get(fieldId);
                    if (null != fieldNodes && !fieldNodes.isEmpty()) {
                        // A single input's raw text is shown as entered; several inputs are
                        // averaged and formatted with formatNumber.
                        if (fieldNodes.size() == 1)
                            try {
                                strNewMeanValue = fieldNodes.get(0).getText().toString();
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        else {
                            Double newMeanValue = averageOf(fieldNodes);
                            if (null != newMeanValue)
                                strNewMeanValue = formatNumber(newMeanValue);
                        }
                    }
                    exceedingMeanFieldIds.put(fieldId, strNewMeanValue);
                    if (severity < 2) fieldsWithSafePercentageError.add(fieldId);
                }
            }

            if (!exceedingMeanFieldIds.isEmpty()) {
                List<Field> exceedingMeanFields = new ArrayList<>();
                for (Long fieldId : exceedingMeanFieldIds.keySet()) {
                    Field meanField = (null != fieldId) ? fieldsById.get(fieldId) : null;
                    if (null != meanField) exceedingMeanFields.add(meanField);
                }
                // Any flagged id missing from fieldsById discards the whole message by returning
                // null, which MeasureCheckHandler reports as a check error.
                if (exceedingMeanFields.size() != exceedingMeanFieldIds.size()) sb = null;
                else if (exceedingMeanFields.size() > 0) {
                    // Message layout: a header line, then one line per flagged field in the map's
                    // iteration order, with the field name, current value and compared figure in
                    // bold. No newline follows the last line.
                    sb.append(getString(R.string.error_mean_safe_margin_exceeded))
                            .append("\n");
                    final String fieldFormat = getString(R.string.error_field_parameter_exceeds_value_head);
                    final String repeatedFieldFormatP1 = getString(R.string.error_field_mean_safe_margin_exceeded_1);
                    final String repeatedFieldFormatP2 = getString(R.string.error_field_mean_safe_margin_exceeded_2);
                    final String repeatedFieldFormatP3 = getString(R.string.error_field_mean_safe_margin_exceeded_3);
                    final String exceededMaxThreshold = getString(R.string.error_field_max_threshold_exceeded);
                    final String exceededMaxThreshold2 = getString(R.string.error_field_max_threshold_exceeded_2);
                    int counter = 0;
                    for (Field field : exceedingMeanFields) {
                        String head = String.format(fieldFormat, field.getName());
                        int start = sb.length();
                        sb.append(head);
                        // The bold span starts where the name first appears inside the formatted
                        // head, offset by the head's position in the builder.
                        final int meanStart = head.indexOf(field.getName()) + start;
                        sb.setSpan(new StyleSpan(Typeface.BOLD), meanStart, meanStart + field.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.append(" ");
                        start = sb.length();
                        String newMeanValue = exceedingMeanFieldIds.get(field.getId());
                        if (null != newMeanValue) {
                            sb.append(newMeanValue);
                            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + newMeanValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        sb.append(" ");
                        // Safe-margin cases cite the percentage and the history mean, which accums
                        // holds after the division above; max-threshold cases cite the threshold
                        // instead.
                        if (fieldsWithSafePercentageError.contains(field.getId())) {
                            sb.append(repeatedFieldFormatP1).append(" ");
                            start = sb.length();
                            if (safePercentage != null) {
                                String percentText = String.format(repeatedFieldFormatP2, "" + safePercentage);
                                sb.append(percentText);
                                sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + percentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            sb.append(" ").append(repeatedFieldFormatP3).append(" ");
                            start = sb.length();
                            String meanVal = formatNumber(accums.get(field.getId()));
                            if (null != meanVal) {
                                sb.append(meanVal);
                                sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + meanVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            sb.append(exceededMaxThreshold);
                            start = sb.length();
                            String maxThresholdText = formatNumber(field.getMaxThreshold());
                            if (null != maxThresholdText) {
                                sb.append(maxThresholdText);
                                sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + maxThresholdText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            sb.append(exceededMaxThreshold2);
                        }

                        if (counter < exceedingMeanFields.size() - 1)
                            sb.append("\n");
                        counter++;
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Runs only when the captures-per-day field is bound. It reads the newest stored measurement
     * for this plot and pest into lastMeasureDate, taking the last row of an oldest-first query
     * limited to swofi_id above 0. With no rows, or on a query error, the previous value stays.
     */
    @Override
    public void clearState() {
        if (null != daysInput)
            try {
                ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;
                List<Entity> measurements = new Select().from(Measurement.class)
                        .where(
                                "swofi_id > 0 AND plague = " + plague.getId()
                                        + " AND swofi_plot_id = " + plot.getId()
                        ).orderBy("date ASC").execute(measurementSet);
                if (!measurements.isEmpty()) {
                    final Measurement lastMeasurement = (Measurement) measurements.get(measurements.size() - 1);
                    if (null != lastMeasurement) lastMeasureDate = lastMeasurement.getDate();
                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
    }

    /**
     * Closes the dialog and stops a running check, cancelling with interruption so its result
     * handler does not run.
     */
    @Override
    public void onDestroy() {
        if (null != progressDialog && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
        if (null != measureCheckTask && !measureCheckTask.isCancelled()) {
            measureCheckTask.cancel(true);
            // The cancel handler then dismisses the dialog and clears the task reference, since
            // onPostExecute will skip the post handler.
            if (null != measureCheckTask.cancelHandler) measureCheckTask.cancelHandler.onHandle(null);
        }
        super.onDestroy();
    }

    /**
     * Reads the ignored names, safe percentage and minimum count before super.onCreate, so they
     * are set before any base setup that reaches the overrides here. An empty name array leaves
     * ignoredFieldNames null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String[] ignoredNamesRes = getResources().getStringArray(R.array.ignore_mean_check_field_name_list);
        if (ignoredNamesRes.length > 0) ignoredFieldNames = Arrays.asList(ignoredNamesRes);
        safePercentage = getResources().getInteger(R.integer.config_mean_measure_safe_percentage);
        minMeasurements = getResources().getInteger(R.integer.config_minimum_measurements_to_check_history_mean_values);
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses the current location as a point, longitude first, only when asked and when one is
     * available; otherwise it passes null. Either way the save goes through the checked
     * saveMeasurement.
     */
    @Override
    public void saveLocation(boolean useCurrentLocation) {
        Point plotGeom = null;
        final Location location = ApplicationBase.getCurrentLocation();
        if (null != location && useCurrentLocation) {
            plotGeom = new Point();
            plotGeom.setCoordinates(new double[]{location.getLongitude(), location.getLatitude()});
        }
        saveMeasurement(plotGeom);
    }

    /**
     * Shows the error toast on the UI thread and sets result code 2, adding the notification
     * status flag when it changed.
     */
    @Override
    public void showSaveError(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlagueMeasure.this, getString(R.string.measure_form_error_save) + "\n" + msg, Toast.LENGTH_LONG).show();
            }
        });
        Intent result = new Intent();
        if (notificationsStatusChanged)
            result.putExtra("field_notifications_status_changed", true);
        setResult(2, result);
    }

    /**
     * Clears pendingChanges and sets result code 3 with the pest id, the not-measurable flag and,
     * when set, the notification status flag. Photo views are cleared and a success toast is shown
     * on the UI thread.
     */
    @Override
    public void onMeasurementSaved(Measurement measurement) {
        pendingChanges = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != unsavedPhotoViews) unsavedPhotoViews.clear();
                Toast.makeText(PlagueMeasure.this, getString(R.string.measure_form_success_save), Toast.LENGTH_LONG).show();
            }
        });
        Intent result = new Intent();
        result.putExtra("plagueID", getPlagueId());
        result.putExtra("unableToMeasure", notMeasurable);
        if (notificationsStatusChanged)
            result.putExtra("field_notifications_status_changed", true);
        setResult(3, result);
    }

    /**
     * Appends the field and indexes it by id; a repeated id adds a second list entry, but the map
     * keeps only the latest.
     */
    @Override
    public void addField(Field parentField) {
        if (null == fields) fields = new ArrayList<>();
        fields.add(parentField);
        if (null == fieldsById) fieldsById = new HashMap<>();
        fieldsById.put(parentField.id, parentField);
    }

    /**
     * Loads field thresholds for the pest id from the launching intent and the plot's crop, keyed
     * by field id with the last row winning. It then adds each enabled plague field, applying its
     * thresholds. If the query fails, fields are added without thresholds.
     */
    @Override
    public void updateFields(List<Entity> plagueFields, List<Long> enabledFieldIds) {
        HashMap<Long, FieldThreshold> fieldThresholdMap = null;
        try {
            final List<Entity> fieldThresholds = new Select().from(FieldThreshold.class).where("plague_id = " + (Long) getIntent().getExtras().get("plagueID") + " AND crop_id = " + plot.getCropId()).execute(ApplicationBase.getDataContext().fieldThresholdSet);
            if (null != fieldThresholds && !fieldThresholds.isEmpty()) {
                for (Entity ft : fieldThresholds) {
                    FieldThreshold fieldThreshold = (FieldThreshold) ft;
                    if (null == fieldThresholdMap) fieldThresholdMap = new HashMap<>();
                    fieldThresholdMap.put(fieldThreshold.fieldId, fieldThreshold);
                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        for (Entity entity : plagueFields) {
            final Field field = ((PlagueField) entity).getField();
            // A null enabledFieldIds means every field is added.
            if (null != enabledFieldIds && !enabledFieldIds.contains(field.getId())) continue;
            if (null != fieldThresholdMap) {
                final FieldThreshold fieldThreshold = fieldThresholdMap.get(field.getId());
                if (null != fieldThreshold) field.setThresholds(fieldThreshold.getValuesArray());
            }
            addField(field);
        }
    }

    /**
     * Keeps the base query's rows as the measurements history for buildMeanWarning; an empty or
     * null result leaves the previous list in place.
     */
    @Override
    public List<Entity> findMeasurements(long plagueId) {
        List<Entity> measurementEntities = super.findMeasurements(plagueId);
        if (null != measurementEntities && !measurementEntities.isEmpty()) {
            measurements = new ArrayList<>();
            for (Entity entity : measurementEntities) measurements.add((Measurement) entity);
        }
        return measurementEntities;
    }

    /**
     * Mean of the numbers typed in the given inputs, or null when the list is null or any input
     * fails to parse, an empty one included.
     */
    public Double averageOf(List<EditText> valueNodes) {
        if (null != valueNodes) {
            try {
                double sum = 0d;
                for (EditText node : valueNodes) sum += Double.parseDouble(node.getText().toString());
                return sum / valueNodes.size();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Recolors the key label tagged on each input of the given fields, skipping ids with no
     * registered inputs. For the captures-per-day field it also recolors the captures input's
     * label, since that value is derived from the captures input.
     */
    public void highlightFields(List<Long> fieldIds) {
        if (null == fieldIds || fieldIds.isEmpty()) return;
        for (Long id : fieldIds) {
            List<EditText> inputs = fieldInputs.get(id);
            if (null == inputs || inputs.isEmpty()) continue;
            for (EditText input : inputs) {
                ((TextView) input.getTag(R.id.field_text_tag)).setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
            }
            if (id == capturesPerDayFieldId && null != captureInput) {
                TextView view = (TextView) captureInput.getTag(R.id.field_text_tag);
                if (null != view)
                    view.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
            }
        }
    }

    /**
     * AsyncTask that runs preHandler on the UI thread, workHandler in the background, and
     * postHandler with the result unless cancelled.
     */
    public static class MeasureCheckTask extends AsyncTask<Void, Void, Object> {
        public ConnectivityUtils.Callback preHandler;
        public ConnectivityUtils.ResultCallback workHandler;
        public ConnectivityUtils.Callback postHandler;
        public ConnectivityUtils.Callback cancelHandler;

        /**
         * Convenience form with no pre or cancel handler.
         */
        public MeasureCheckTask(ConnectivityUtils.ResultCallback workHandler, ConnectivityUtils.Callback postHandler) {
            this(null, workHandler, postHandler, null);
        }

        public MeasureCheckTask(ConnectivityUtils.Callback preHandler, ConnectivityUtils.ResultCallback workHandler, ConnectivityUtils.Callback postHandler, ConnectivityUtils.Callback cancelHandler) {
            this.preHandler = preHandler;
            this.workHandler = workHandler;
            this.postHandler = postHandler;
            this.cancelHandler = cancelHandler;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (null != preHandler) preHandler.onHandle(null);
        }

        @Override
        public Object doInBackground(Void... voids) {
            SpannableStringBuilder ret = null;
            try {
                // The work result must be a SpannableStringBuilder. A thrown exception, a failed
                // cast included, yields null. No workHandler yields an empty builder, which
                // MeasureCheckHandler treats as nothing to warn about.
                ret = (null != workHandler) ? (SpannableStringBuilder) workHandler.onHandle(null) : new SpannableStringBuilder();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public void onPostExecute(Object o) {
            final SpannableStringBuilder parameter = (SpannableStringBuilder) o;
            super.onPostExecute(parameter);
            if (!isCancelled() && null != postHandler)
                postHandler.onHandle(parameter); // If task was cancelled, cancelHandler should take care of all the clean up actions
        }
    }
}
