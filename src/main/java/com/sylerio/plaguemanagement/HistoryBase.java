/*
 * Shows a chart of how one field's measures of a plague changed over time in one plot. onCreate
 * loads the plot and the plague's measurements oldest first, and keeps the first filled measure of
 * the chosen field from each measurable measurement. It splits these into parallel date and
 * measure lists: synchronized ones (measurement id above zero) and new ones. drawChart then turns
 * those lists into chart series, adds one flat series per value from getThresholdValues, sizes the
 * axes and attaches the chart view. A subclass can set plagueId before onCreate and can override
 * the filter, the labels and the thresholds.
 */
package com.sylerio.plaguemanagement;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.utils.Globals;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CustomCombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The public fields are the state shared between onCreate, which fills them, and drawChart and the
 * zoom handlers, which read them.
 */
public class HistoryBase extends AppCompatActivity {

    /**
     * Plague id. Read from the intent when not set beforehand.
     */
    public Long plagueId;

    /**
     * Plot.
     */
    public Plot plot;

    /**
     * Field.
     */
    public Field field;

    /**
     * Synchronized measures dates.
     */
    public List<Date> oldDates = new ArrayList<>();

    /**
     * Synchronized measures.
     */
    public List<Measure> oldMeasures = new ArrayList<>();

    /**
     * New or unsynchronized measures dates.
     */
    public List<Date> newDates = new ArrayList<>();

    /**
     * New or unsynchronized measures.
     */
    public List<Measure> newMeasures = new ArrayList<>();

    /**
     * Field value passed in the intent, converted to the type of the field.
     * When set, it replaces the value of the last new measure in the chart.
     */
    public Object fieldValueFilter = null;

    /**
     * Chart view.
     */
    public GraphicalView chartView;

    /**
     * Synchronized data legend view.
     */
    public View synchronizedLegend;

    /**
     * Unsynchronized measures legend view.
     */
    public View unsynchronizedLegend;

    /**
     * Thresholds legend view.
     */
    public View thresholdsLegend;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        // Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                // The intent's extras must be present and hold "plagueName", which fills the
                // format placeholder of the history title string.
                actionBar.setTitle(String.format(getString(R.string.act_label_history), (String) getIntent().getExtras().get("plagueName")));
            }
        }

        ObjectSet<Field> fieldObjectSet = ApplicationBase.getDataContext().fieldSet;
        ObjectSet<Measurement> measurementObjectSet = ApplicationBase.getDataContext().measurementSet;

        // A subclass can assign plagueId before calling super.onCreate, and then the intent extra
        // is ignored.
        if (plagueId == null) {
            plagueId = getIntent().getLongExtra("plagueID", -1L);
        }
        // -1 is the default given to getLongExtra, so it means the "plagueID" extra was absent.
        if (plagueId == -1L) {
            showErrorAndFinish(getString(R.string.history_error_get_measures));
            return;
        }
        try {
            // The plot must be loaded first, because buildPlagueFilter reads plot.getId() and
            // would fail on a null plot.
            this.loadPlot();
            if (plot == null) {
                showErrorAndFinish(getString(R.string.history_error_get_measures));
                return;
            }

            String measurementFilter = buildPlagueFilter(plagueId);
            // A subclass filter may return null to reject the plague, and that is treated like a
            // load failure.
            if (measurementFilter == null) {
                showErrorAndFinish(getString(R.string.history_error_get_measures));
                return;
            }

            // The field chosen through the "fieldID" extra decides which measure of each
            // measurement is charted, and drawChart later reads its type and unit.
            this.field = fieldObjectSet.getElementByID((Long) getIntent().getExtras().get("fieldID"));
            String fieldValue = getIntent().getExtras().getString("fieldValue");
            if (fieldValue != null && !fieldValue.isEmpty()) {
                // The string value is parsed into the type the chart expects for the field's type
                // ordinal. For example, ordinal 0 with "3.5" gives the Double 3.5, and ordinal 5
                // with "4" gives the Long 4. Any other ordinal leaves fieldValueFilter null, so no
                // value is replaced.
                switch (this.field.getFieldType().ordinal()) {
                    case 0:
                    case 4:
                        fieldValueFilter = Double.parseDouble(fieldValue);
                        break;
                    case 1:
                    case 5:
                        fieldValueFilter = Long.parseLong(fieldValue);
                        break;
                    case 3:
                    case 6:
                        fieldValueFilter = Boolean.parseBoolean(fieldValue);
                        break;
                }
            }

            // Ascending date order makes each list chronological, and drawChart relies on that
            // when it takes the first and last entries as the earliest and latest dates.
            List<Entity> measurements = new Select().from(Measurement.class).where(measurementFilter).orderBy("date ASC").execute(measurementObjectSet);
            // No measurement at all for this plague and plot ends the activity with its own
            // message.
            if (measurements == null || measurements.size() == 0) {
                showErrorAndFinish(getString(R.string.history_error_no_measures));
                return;
            }
            for (Entity measurementEntity : measurements) {
                Measurement measurement = (Measurement) measurementEntity;
                // Measurements flagged as not measurable add no point, even if they hold a measure
                // for the field.
                if (measurement.getNotMeasurable()) {
                    // Skip not measurable measurements.
                    continue;
                }
                List<Measure> measures = measurement.getMeasures();
                if (measures != null) {
                    for (Measure measure : measures) {
                        // Ids are compared as long values, because == on two Long objects would
                        // compare references.
                        if (measure.getFieldId().longValue() == field.getId().longValue()) {
                            // Measure found, check if it has any measure.
                            if (measure.getDoubleMeasure() != null || measure.getLongMeasure() != null || measure.getBooleanMeasure() != null || measure.getStringMeasure() != null || measure.getVectorMeasure() != null) {
                                Date measurementDate = measurement.getDate();
                                // A positive id marks a synchronized measurement; zero or negative
                                // ids go to the new list.
                                boolean isSynchronized = measurement.getId() > 0;
                                if (isSynchronized) {
                                    // Each date is added together with its measure, which keeps
                                    // the date and measure lists the same length and index-aligned
                                    // for drawChart.
                                    oldDates.add(measurementDate);
                                    oldMeasures.add(measure);
                                } else {
                                    newDates.add(measurementDate);
                                    newMeasures.add(measure);
                                }
                                // Only the first filled measure for the field in a measurement is
                                // used, so each measurement gives at most one point.
                                break;
                            }
                        }
                    }
                }
            }

            // Measurements exist, but none carries a usable value for this field.
            if (oldMeasures.size() == 0 && newMeasures.size() == 0) {
                showErrorAndFinish(getString(R.string.history_error_no_measures_for_parameter));
                return;
            }

        } catch (AdaFrameworkException afe) {
            // Any data-layer failure while loading ends the activity with the generic load error,
            // and the chart is not drawn.
            afe.printStackTrace();
            showErrorAndFinish(getString(R.string.history_error_get_measures));
            return;
        }


        // Title.
        ((TextView) findViewById(R.id.history_title)).setText(field.getLabel());

        // Legend.
        synchronizedLegend = findViewById(R.id.history_chart_legend_synchronized);
        // The legend views are kept in fields so drawChart can hide the entries whose series are
        // absent.
        unsynchronizedLegend = findViewById(R.id.history_chart_legend_unsynchronized);
        thresholdsLegend = findViewById(R.id.history_chart_legend_thresholds);
        ((TextView) findViewById(R.id.history_chart_legend_synchronized_text)).setText(getOldMeasuresLabel());
        ((TextView) findViewById(R.id.history_chart_legend_unsynchronized_text)).setText(getNewMeasuresLabel());
        ((TextView) findViewById(R.id.history_chart_legend_thresholds_text)).setText(getThresholdsLabel());

        // Draw chart.
        drawChart();
    }

    /**
     * Builds a filter to get the measurements of a plague in the current plot.
     *
     * @param plagueId Plague id.
     * @return Filter to pass to some where clause.
     */
    public String buildPlagueFilter(Long plagueId) {
        // Builds the where clause for the measurement query from the loaded plot's id and the
        // plague id, so plot must not be null here.
        return "swofi_plot_id = " + plot.getId() + " AND " + "plague" + " = " + plagueId;
    }

    /**
     * Builds charts for any type of history charts.
     */
    public final void drawChart() {
        // These are the running Y range over every plotted value. The new-measure loop compares
        // against them without seeding, so with no synchronized measures the range starts from 0.
        double minYvalue = 0;
        double maxYvalue = 0;
        // A 5% margin, used both for the X padding and the Y padding around the data.
        double marginRatio = 0.05;

        // Data.
        List<Date[]> xValues = new ArrayList<>();
        // xValues and yValues are parallel, one entry per series in the fixed order synchronized,
        // new, then one per threshold. That index must match titles, colors, point styles,
        // renderers and types.
        List<double[]> yValues = new ArrayList<>();

        double[] oldMeasuresYValues;
        Date[] oldMeasuresDateValues;
        // Set when any boolean value is plotted; it switches the Y axis to false/true text labels
        // and hides point values.
        boolean integerValues = false;

        int rowsNum;

        rowsNum = oldMeasures.size();
        oldMeasuresYValues = new double[rowsNum];
        oldMeasuresDateValues = new Date[rowsNum];

        for (int i = 0; i < rowsNum; i++) {
            oldMeasuresDateValues[i] = oldDates.get(i);
            // The measure's getValue result decides the Y conversion; anything that is not a Long,
            // Double or Boolean is treated as a vector measure.
            Object measureValue = oldMeasures.get(i).getValue();
            if (measureValue instanceof Long) {
                oldMeasuresYValues[i] = (Long) measureValue;
            } else if (measureValue instanceof Double) {
                oldMeasuresYValues[i] = (Double) measureValue;
            } else if (measureValue instanceof Boolean) {
                // Booleans are plotted as 1 for true and 0 for false.
                oldMeasuresYValues[i] = (Boolean) measureValue ? 1 : 0;
                integerValues = true; // Not real, but we need to cut the Y axis values that y scale labels are just 0 and 1.
            } else {
                VectorMeasure vectorMeasure = oldMeasures.get(i).getVectorMeasure();
                // A vector measure with no vector value cannot be plotted, so the whole chart is
                // abandoned.
                if (vectorMeasure == null || vectorMeasure.getVectorValue() == null) {
                    // Nothing to show.
                    showErrorAndFinish(getString(R.string.history_error_data_type));
                    return;
                } else {
                    // Ordinal 5 is averaged from the vector's long values and ordinal 4 from its
                    // double values, while 6 and 7 abort. Any other ordinal leaves the default 0
                    // in the array.
                    switch (field.getFieldType().ordinal()) {
                        case 5:
                            // Mean value.
                            Long mean = averageLongs(vectorMeasure.getVectorLongValues());
                            oldMeasuresYValues[i] = mean;
                            break;
                        case 4:
                            // Mean value.
                            Double dMean = averageDoubles(vectorMeasure.getVectorDoubleValues());
                            oldMeasuresYValues[i] = dMean;
                            break;
                        case 6:
                        case 7:
                            // Nothing to show.
                            showErrorAndFinish(getString(R.string.history_error_data_type));
                            return;
                    }
                }
            }

            // The first synchronized value seeds both ends of the Y range.
            if (i == 0) {
                minYvalue = oldMeasuresYValues[i];
                maxYvalue = minYvalue;
            } else {
                if (oldMeasuresYValues[i] < minYvalue) minYvalue = oldMeasuresYValues[i];
                else if (oldMeasuresYValues[i] > maxYvalue) maxYvalue = oldMeasuresYValues[i];
            }
        }

        double[] newMeasuresYValues;
        Date[] newMeasuresDateValues;
        rowsNum = newMeasures.size();
        newMeasuresYValues = new double[rowsNum];
        newMeasuresDateValues = new Date[rowsNum];

        for (int i = 0; i < rowsNum; i++) {
            newMeasuresDateValues[i] = newDates.get(i);
            Object value;
            boolean isFilterValue = false;
            // The new lists keep the same date order as the query, so the last index is the latest
            // unsynchronized measure. Its value is replaced by the intent's value. For example,
            // with three new measures and a filter of 7, index 2 is plotted as 7.
            if (i == rowsNum - 1 && fieldValueFilter != null) {
                value = fieldValueFilter;
                isFilterValue = true;
            } else {
                value = newMeasures.get(i).getValue();
            }
            if (value instanceof Long) {
                newMeasuresYValues[i] = (Long) value;
            } else if (value instanceof Double) {
                newMeasuresYValues[i] = (Double) value;
            } else if (value instanceof Boolean) {
                newMeasuresYValues[i] = (Boolean) value ? 1 : 0;
                integerValues = true; // Not real, but we need to cut the Y axis values that y scale labels are just 0 and 1.
            } else {
                VectorMeasure vectorMeasure = newMeasures.get(i).getVectorMeasure();
                if (vectorMeasure == null || vectorMeasure.getVectorValue() == null) {
                    // Nothing to show.
                    showErrorAndFinish(getString(R.string.history_error_data_type));
                    return;
                } else {
                    switch (field.getFieldType().ordinal()) {
                        case 5:
                            // Mean value.
                            if (!isFilterValue) {
                                Long mean = averageLongs(vectorMeasure.getVectorLongValues());
                                newMeasuresYValues[i] = mean;
                            } else {
                                // The filter value was parsed as a Long for ordinal 5 in onCreate,
                                // which is why this cast matches.
                                newMeasuresYValues[i] = (Long) fieldValueFilter;
                            }
                            break;
                        case 4:
                            // Mean value.
                            if (!isFilterValue) {
                                Double dMean = averageDoubles(vectorMeasure.getVectorDoubleValues());
                                newMeasuresYValues[i] = dMean;
                            } else {
                                // For ordinal 4 onCreate parsed the filter as a Double, matching
                                // this cast.
                                newMeasuresYValues[i] = (Double) fieldValueFilter;
                            }
                            break;
                        case 6:
                        case 7:
                            // Nothing to show.
                            showErrorAndFinish(getString(R.string.history_error_data_type));
                            return;
                    }
                }
            }

            // No i == 0 seeding here, so new values extend the range left by the synchronized loop
            // or the initial 0.
            if (newMeasuresYValues[i] < minYvalue) minYvalue = newMeasuresYValues[i];
            else if (newMeasuresYValues[i] > maxYvalue) maxYvalue = newMeasuresYValues[i];
        }

        Date[] thresholdsValueX = null;
        int thresholdsDataSetNum = 0;

        // These flags decide which series exist, and so every series index used below.
        boolean existOld = oldMeasuresDateValues.length > 0;
        boolean existNew = newMeasuresDateValues.length > 0;

        // Measures datasets.
        if (existOld) {
            xValues.add(oldMeasuresDateValues);
            yValues.add(oldMeasuresYValues);
        }
        // The legend entry is hidden when its series is absent, so the legend matches the series
        // actually drawn.
        this.synchronizedLegend.setVisibility(existOld ? View.VISIBLE : View.GONE);
        if (existNew) {
            xValues.add(newMeasuresDateValues);
            yValues.add(newMeasuresYValues);
        }
        this.unsynchronizedLegend.setVisibility(existNew ? View.VISIBLE : View.GONE);

        // The default returns null, so thresholds appear only when a subclass supplies values.
        double[] thresholdValueYs = getThresholdValues();
        if (thresholdValueYs != null) {
            // Calculate second threshold values dataset.
            thresholdsDataSetNum = thresholdValueYs.length;
            if (thresholdsDataSetNum > 0) {
                thresholdsValueX = new Date[2];
                // Threshold lines start at the epoch, so they begin left of any plotted date and
                // cross the whole visible X range.
                thresholdsValueX[0] = new Date(0L);
                if (existNew) {
                    // Has unsynchronized measures.
                    thresholdsValueX[1] = new Date(newMeasuresDateValues[newMeasuresDateValues.length - 1].getTime());
                    Long increment = null;
                    if (existOld) {
                        // The line runs past the last date by 5% of the full span. For example, a
                        // span of 10 days from the first synchronized to the last new date gives
                        // an extra half day.
                        increment = Math.round((thresholdsValueX[1].getTime() - oldMeasuresDateValues[0].getTime()) * marginRatio);
                    } else if (newMeasuresDateValues.length > 1) {
                        increment = Math.round((thresholdsValueX[1].getTime() - newMeasuresDateValues[0].getTime()) * marginRatio);
                    } else {
                        // A single new point has no span to take 5% of, so a fixed day is used.
                        increment = 24l * 60l * 60l * 1000l; // 1 day.
                    }
                    thresholdsValueX[1].setTime(thresholdsValueX[1].getTime() + increment);
                } else if (existOld) {
                    // Has no unsynchronized measures, but has synchronized ones.
                    thresholdsValueX[1] = new Date(oldMeasuresDateValues[oldMeasuresDateValues.length - 1].getTime());
                    Long increment = null;
                    // With several synchronized points the padding is 5% of their span; a single
                    // point gets one day instead.
                    if (oldMeasuresDateValues.length > 1) {
                        increment = Math.round((thresholdsValueX[1].getTime() - oldMeasuresDateValues[0].getTime()) * marginRatio);
                    } else {
                        increment = 24l * 60l * 60l * 1000l; // 1 day.
                    }
                    thresholdsValueX[1].setTime(thresholdsValueX[1].getTime() + increment);
                } else {
                    // Has no values at all.
                    thresholdsValueX[1] = new Date();
                }

                // Add new dataset for threshold line(s).
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    // Every threshold becomes a two-point series at a constant Y. All of them
                    // share the same X array, so they are drawn as parallel horizontal lines.
                    xValues.add(thresholdsValueX);
                    yValues.add(new double[]{thresholdValueYs[i], thresholdValueYs[i]});
                }
            }
        }
        this.thresholdsLegend.setVisibility(thresholdsDataSetNum > 0 ? View.VISIBLE : View.GONE);

        // Colors.
        int colorOldMeasures = getResources().getColor(R.color.data_chart_synchronized_color);
        int colorNewMeasures = getResources().getColor(R.color.data_chart_unsynchronized_color);
        int colorThresholds = getResources().getColor(R.color.data_chart_threshold_color);

        // Titles.
        String[] titles;
        int[] colors;
        PointStyle[] pointStyles;
        // Titles, colors and point styles get one entry per series in the xValues order. Only the
        // first threshold series carries the label, so the legend shows it once. For example, old,
        // new and two thresholds give the titles [old, new, thresholds, null].
        if (existOld && existNew) {
            if (thresholdsDataSetNum == 0) {
                titles = new String[]{getOldMeasuresLabel(), getNewMeasuresLabel()};
                colors = new int[]{colorOldMeasures, colorNewMeasures};
                pointStyles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE};
            } else {
                titles = new String[2 + thresholdsDataSetNum];
                titles[0] = getOldMeasuresLabel();
                titles[1] = getNewMeasuresLabel();
                colors = new int[2 + thresholdsDataSetNum];
                colors[0] = colorOldMeasures;
                colors[1] = colorNewMeasures;

                pointStyles = new PointStyle[2 + thresholdsDataSetNum];
                pointStyles[0] = PointStyle.CIRCLE;
                pointStyles[1] = PointStyle.CIRCLE;
                for (int i = 2; i < 2 + thresholdsDataSetNum; i++) {
                    // Threshold series use POINT style, so they show as lines without visible
                    // markers, while measures use circles.
                    pointStyles[i] = PointStyle.POINT;
                }

                String thresholdsLabel = getThresholdsLabel();
                for (int i = 2; i < 2 + thresholdsDataSetNum; i++) {
                    if (i == 2) {
                        titles[i] = thresholdsLabel;
                    } else {
                        titles[i] = null;
                    }
                    colors[i] = colorThresholds;
                }
            }
        } else if (existOld) {
            if (thresholdsDataSetNum == 0) {
                titles = new String[]{getOldMeasuresLabel()};
                colors = new int[]{colorOldMeasures};
                pointStyles = new PointStyle[]{PointStyle.CIRCLE};
            } else {
                titles = new String[1 + thresholdsDataSetNum];
                titles[0] = getOldMeasuresLabel();
                colors = new int[1 + thresholdsDataSetNum];
                colors[0] = colorOldMeasures;

                pointStyles = new PointStyle[1 + thresholdsDataSetNum];
                pointStyles[0] = PointStyle.CIRCLE;
                for (int i = 1; i < 1 + thresholdsDataSetNum; i++) {
                    pointStyles[i] = PointStyle.POINT;
                }

                String thresholdsLabel = getThresholdsLabel();
                for (int i = 1; i < 1 + thresholdsDataSetNum; i++) {
                    if (i == 1) {
                        titles[i] = thresholdsLabel;
                    } else {
                        titles[i] = null;
                    }
                    colors[i] = colorThresholds;
                }
            }
        } else if (existNew) {
            if (thresholdsDataSetNum == 0) {
                titles = new String[]{getNewMeasuresLabel()};
                colors = new int[]{colorNewMeasures};
                pointStyles = new PointStyle[]{PointStyle.CIRCLE};
            } else {
                titles = new String[1 + thresholdsDataSetNum];
                titles[0] = getNewMeasuresLabel();
                colors = new int[1 + thresholdsDataSetNum];
                colors[0] = colorNewMeasures;

                pointStyles = new PointStyle[1 + thresholdsDataSetNum];
                pointStyles[0] = PointStyle.CIRCLE;
                for (int i = 1; i < 1 + thresholdsDataSetNum; i++) {
                    pointStyles[i] = PointStyle.POINT;
                }

                String thresholdsLabel = getThresholdsLabel();
                for (int i = 1; i < 1 + thresholdsDataSetNum; i++) {
                    if (i == 1) {
                        titles[i] = thresholdsLabel;
                    } else {
                        titles[i] = null;
                    }
                    colors[i] = colorThresholds;
                }
            }
        } else {
            // No measures at all: the arrays are either empty or sized to the threshold count
            // alone.
            if (thresholdsDataSetNum == 0) {
                titles = new String[0];
                colors = new int[0];
                pointStyles = new PointStyle[0];
            } else {
                titles = new String[thresholdsDataSetNum];
                colors = new int[thresholdsDataSetNum];
                pointStyles = new PointStyle[thresholdsDataSetNum];

                String thresholdsLabel = getThresholdsLabel();
                for (int i = 1; i < thresholdsDataSetNum; i++) {
                    if (i == 1) {
                        titles[i] = thresholdsLabel;
                    } else {
                        titles[i] = null;
                    }
                    colors[i] = colorThresholds;
                    pointStyles[i] = PointStyle.POINT;
                }
            }
        }

        // Calculate margin range to scale both series x axis equally.
        double minDateTime = 0;
        // The first series' first date is the earliest X in every case, because lists are
        // date-ascending and threshold series start at the epoch.
        if (existOld) minDateTime = xValues.get(0)[0].getTime();
        else if (existNew) minDateTime = xValues.get(0)[0].getTime();
        else if (thresholdsDataSetNum > 0) minDateTime = xValues.get(0)[0].getTime();
        double maxDateTime = 0;
        // When new measures exist, the right end is their last date, read from series 1 if the
        // synchronized series sits at index 0, otherwise from series 0. With neither list present,
        // maxDateTime stays 0.
        if (existNew) {
            if (existOld) maxDateTime = xValues.get(1)[newMeasuresDateValues.length - 1].getTime();
            else maxDateTime = xValues.get(0)[newMeasuresDateValues.length - 1].getTime();
        } else if (existOld) maxDateTime = xValues.get(0)[oldMeasuresDateValues.length - 1].getTime();
        // X padding is 5% of the data's time span.
        long xMarginTime = Math.round((maxDateTime - minDateTime) * marginRatio);

        // Scales.
        if (thresholdValueYs != null && thresholdValueYs.length > 0) {
            // The last threshold is taken as the highest and the first as the lowest, so
            // getThresholdValues is expected to return them in ascending order. The top gets an
            // extra 5% above the highest threshold.
            maxYvalue = Math.max(maxYvalue, thresholdValueYs[thresholdValueYs.length - 1] * (1 + marginRatio));
            minYvalue = Math.min(minYvalue, thresholdValueYs[0]);
        }
        // Y padding is 5% of the value range. For example, 2 to 12 gives 0.5. When all values are
        // equal it is 10% of that value, so 4 gives 0.4, and 0 gives no padding.
        double yMarginValue = maxYvalue - minYvalue;
        if (yMarginValue != 0) {
            yMarginValue = Math.abs(yMarginValue * marginRatio);
        } else {
            yMarginValue = maxYvalue * 0.1;
        }

        // Several of these base settings (text sizes, margins, point size, axes color) are
        // overwritten further down by resource-driven values.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setPointSize(5f);
        renderer.setMargins(new int[]{10, 50, 20, 10});
        renderer.setShowLegend(false);
        int lengthRenderer = colors.length;
        // One series renderer per color, so the renderer count equals the series count checked
        // before building the chart.
        for (int i = 0; i < lengthRenderer; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(pointStyles[i]);
            renderer.addSeriesRenderer(r);
        }

        String yLabel = field.getUnitOfMeasure();
        // The X axis starts one day before the first date, so the first point is not drawn on the
        // axis.
        double minX = minDateTime - (24 * 60 * 60 * 1000); // 1 day.
        // Guarantees a minimum 2 hours tail.
        double maxX = maxDateTime + Math.max(xMarginTime, (2 * 60 * 60 * 1000));
        // The Y axis always starts at 0, whatever the smallest value.
        double minY = 0;
        double maxY = maxYvalue + yMarginValue;
        renderer.setChartTitle("");
        renderer.setXTitle("");
        renderer.setYTitle(yLabel);
        renderer.setXAxisMin(minX);
        renderer.setXAxisMax(maxX);
        renderer.setYAxisMin(minY);
        renderer.setYAxisMax(maxY);
        renderer.setAxesColor(Color.GRAY);
        renderer.setLabelsColor(Color.LTGRAY);

        // Panning and zooming are bounded to the same box as the initial axes, so the user cannot
        // move outside the data range.
        renderer.setPanLimits(new double[]{minX, maxX, minY, maxY});
        renderer.setZoomLimits(new double[]{minX, maxX, minY, maxY});

        if (integerValues) {
            // Numeric Y labels are turned off and replaced by text labels at 0 and 1 for boolean
            // fields.
            renderer.setYLabels(0);
            renderer.addYTextLabel(0, getString(R.string.history_chart_bool_false));
            renderer.addYTextLabel(1, getString(R.string.history_chart_bool_true));
        }

        // Tune renderer.
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(getResources().getColor(R.color.plaguemanagementtheme_chart_background_color));
        renderer.setBackgroundColor(getResources().getColor(R.color.history_chart_background_color));
        renderer.setShowGrid(true);
        renderer.setGridColor(getResources().getColor(R.color.history_chart_grid_color));
        renderer.setAxesColor(getResources().getColor(R.color.history_chart_grid_color));
        // The resource string is uppercased so it matches a Paint.Align constant name; any other
        // text makes valueOf throw.
        renderer.setXLabelsAlign(Paint.Align.valueOf(getResources().getString(R.string.history_chart_x_labels_align).toUpperCase()));
        renderer.setYLabelsAlign(Paint.Align.valueOf(getResources().getString(R.string.history_chart_y_labels_align).toUpperCase()));
        float[] sizes = new float[]{getResources().getInteger(R.integer.history_chart_text_size), getResources().getInteger(R.integer.history_chart_legend_text_size)};
        // Both text sizes from integer resources go through Globals.parseFontSize, which gives the
        // chart and legend sizes used below.
        sizes = Globals.parseFontSize(sizes, this);
        float fontSize = sizes[0];
        float legendFontSize = sizes[1];
        renderer.setAxisTitleTextSize(fontSize);
        renderer.setChartTitleTextSize(fontSize);
        renderer.setChartValuesTextSize(fontSize);
        renderer.setLabelsColor(getResources().getColor(R.color.history_chart_grid_color));
        renderer.setLabelsTextSize(fontSize);
        renderer.setLegendTextSize(legendFontSize);
        int[] margins = new int[]{getResources().getInteger(R.integer.history_chart_margin_top), getResources().getInteger(R.integer.history_chart_margin_left), getResources().getInteger(R.integer.history_chart_margin_bottom), getResources().getInteger(R.integer.history_chart_margin_right)};
        // The four margins keep the renderer's order of top, left, bottom, right, as they are read
        // from resources.
        renderer.setMargins(Globals.parseMargins(margins, this));
        margins = new int[]{getResources().getInteger(R.integer.history_chart_margin_x_axis_margin)};
        margins = Globals.parseMargins(margins, this);
        renderer.setXLabelsPadding(margins[0]);
        renderer.setXLabelsColor(getResources().getColor(R.color.history_chart_x_labels_color));
        // Y label color is set for scale 0 only when a measure series exists.
        if (existOld || existNew) {
            renderer.setYLabelsColor(0, getResources().getColor(R.color.history_chart_y_labels_color));
        }
        TypedValue pointSizeValue = new TypedValue();
        getResources().getValue(R.dimen.history_chart_point_size, pointSizeValue, true);
        renderer.setPointSize(getResources().getDimension(R.dimen.history_chart_point_size_dimen));
        renderer.setZoomButtonsVisible(true);

        int oldMeasuresLineWidth = getResources().getInteger(R.integer.history_chart_old_measures_line_width);
        int newMeasuresLineWidth = getResources().getInteger(R.integer.history_chart_new_measures_point_width);
        int thresholdsLineWidth = getResources().getInteger(R.integer.history_chart_thresholds_width);

        // nonThresholdsDataset counts the measure series and cyclePoint counts all series,
        // measures plus thresholds; both drive the value-display loop at the end.
        int nonThresholdsDataset;
        int cyclePoint;
        if (existOld && existNew) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            // Synchronized measures are joined by a line with filled points.
            r.setLineWidth(oldMeasuresLineWidth);
            r.setFillPoints(true);

            r = (XYSeriesRenderer) renderer.getSeriesRendererAt(1);
            // New measures have zero line width and hollow points with a stroke width, so they
            // show as separate circles.
            r.setLineWidth(0);
            r.setPointStrokeWidth(newMeasuresLineWidth);
            r.setFillPoints(false);

            if (thresholdsDataSetNum == 0) {
                nonThresholdsDataset = 2;
                cyclePoint = 2;
            } else {
                // Threshold renderers follow the two measure renderers, at index 2 onward.
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i + 2);
                    r.setLineWidth(thresholdsLineWidth);
                    r.setFillPoints(false);
                }
                nonThresholdsDataset = 2;
                cyclePoint = 2 + thresholdsDataSetNum;
            }
        } else if (existOld) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            r.setLineWidth(oldMeasuresLineWidth);
            r.setFillPoints(true);
            if (thresholdsDataSetNum == 0) {
                nonThresholdsDataset = 1;
                cyclePoint = 1;
            } else {
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i + 1);
                    r.setLineWidth(thresholdsLineWidth);
                    r.setFillPoints(false);
                }
                nonThresholdsDataset = 1;
                cyclePoint = 1 + thresholdsDataSetNum;
            }
        } else if (existNew) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            r.setLineWidth(0);
            r.setPointStrokeWidth(newMeasuresLineWidth);
            r.setFillPoints(false);
            if (thresholdsDataSetNum == 0) {
                nonThresholdsDataset = 1;
                cyclePoint = 1;
            } else {
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i + 1);
                    r.setLineWidth(thresholdsLineWidth);
                    r.setFillPoints(false);
                }
                nonThresholdsDataset = 1;
                cyclePoint = 1 + thresholdsDataSetNum;
            }
        } else {
            if (thresholdsDataSetNum > 0) {
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                    r.setLineWidth(thresholdsLineWidth);
                    r.setFillPoints(false);
                }
                nonThresholdsDataset = 0;
                cyclePoint = thresholdsDataSetNum;
            } else {
                // Without any series both counts are 0, so the final display loop does nothing.
                cyclePoint = nonThresholdsDataset = 0;
            }
        }

        // Time dataset types.
        String[] types;
        // Every series is a "Time" series, and there must be exactly one type per series, as
        // checked before building the chart.
        if (existOld && existNew) {
            if (thresholdsDataSetNum == 0) {
                types = new String[]{"Time", "Time"};
            } else {
                types = new String[2 + thresholdsDataSetNum];
                for (int i = 0; i < 2 + thresholdsDataSetNum; i++) {
                    types[i] = "Time";
                }
            }
        } else if (existOld) {
            if (thresholdsDataSetNum == 0) {
                types = new String[]{"Time"};
            } else {
                types = new String[1 + thresholdsDataSetNum];
                for (int i = 0; i < 1 + thresholdsDataSetNum; i++) {
                    types[i] = "Time";
                }
            }
        } else if (existNew) {
            if (thresholdsDataSetNum == 0) {
                types = new String[]{"Time"};
            } else {
                types = new String[1 + thresholdsDataSetNum];
                for (int i = 0; i < 1 + thresholdsDataSetNum; i++) {
                    types[i] = "Time";
                }
            }
        } else {
            if (thresholdsDataSetNum == 0) {
                types = new String[0];
            } else {
                types = new String[thresholdsDataSetNum];
                for (int i = 0; i < thresholdsDataSetNum; i++) {
                    types[i] = "Time";
                }
            }
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        TimeSeries dSeries;
        int length = titles.length;
        // Series i is built from xValues[i] and yValues[i], which hold the same number of points,
        // and is titled titles[i]; a null title gives an unlabelled threshold series.
        for (int i = 0; i < length; i++) {
            dSeries = new TimeSeries(titles[i]);

            Date[] dSeriesXValues = xValues.get(i);
            double[] dSeriesYValues = yValues.get(i);
            int cycleLength = dSeriesXValues.length;

            for (int k = 0; k < cycleLength; k++) {
                dSeries.add(dSeriesXValues[k], dSeriesYValues[k]);
            }

            dataset.addSeries(dSeries);
        }

        // A mismatch between series, types and renderers means the branch-by-branch arrays above
        // fell out of step, and chart creation stops with an exception.
        if (dataset.getSeriesCount() != types.length) {
            throw new IllegalArgumentException("Dataset, renderer and types should be not null and the datasets series count should be equal to the types length");
        } else if (dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }

        // X axis labels show dates as day/month/year.
        String dateFormat = "dd/MM/yyyy";
        GraphicalView chartView;
        XYChart chart = new CustomCombinedXYChart(dataset, renderer, types, dateFormat);

        // Set zoom.
        chart.getRenderer().setZoomButtonsVisible(false);
        chart.getRenderer().setExternalZoomEnabled(true);

        chartView = new GraphicalView(this, chart);
        ((ViewGroup) findViewById(R.id.graph_container)).addView(chartView);

        // Software rendering on older API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android Q the chart view is drawn in a software layer.
            chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Display values.
        for (int i = 0; i < cyclePoint; i++) {
            renderer.getSeriesRendererAt(i).setDisplayChartValues(!integerValues);
            if (thresholdsDataSetNum != 0 && i == nonThresholdsDataset - 1) renderer.getSeriesRendererAt(i).setChartValuesTextAlign(Paint.Align.RIGHT);
        }
        // The field is set only after a full draw, so an early return leaves it null and the zoom
        // handlers do nothing.
        this.chartView = chartView;
    }

    /**
     * Gets the new measures label.
     * @return The new measures label.
     */
    public String getNewMeasuresLabel() {
        // Subclasses can override these label getters; the same text is used in the legend views
        // and as series titles.
        return getString(R.string.history_chart_new_measures);
    }

    /**
     * Gets the old measures label.
     * @return The old measures label.
     */
    public String getOldMeasuresLabel() {
        return getString(R.string.history_chart_old_measures);
    }

    /**
     * Gets the thresholds label.
     * @return The thresholds label (note plural).
     */
    public String getThresholdsLabel() {
        return getString(R.string.history_chart_thresholds);
    }

    /**
     * Loads the plot whose id is passed in the intent.
     */
    public void loadPlot() throws AdaFrameworkException {
        // The plot is first looked up by the "plotID" extra as its element id. It is then replaced
        // by the first plot whose swofi_id equals that extra, if the query finds one; otherwise
        // the id lookup result is kept.
        ObjectSet<Plot> plotObjectSet = ApplicationBase.getDataContext().plotSet;
        plot = plotObjectSet.getElementByID((Long) getIntent().getExtras().get("plotID"));

        List<Entity> plots = new Select().from(Plot.class).where("swofi_id = " + getIntent().getExtras().get("plotID")).execute(plotObjectSet);
        if (plots != null && plots.size() > 0) {
            plot = (Plot) plots.get(0);
        }
    }

    /**
     * Gets the threshold Y axis values, drawn as horizontal lines in the chart, or null if there are none.
     *
     * May be overridden by subclasses.
     *
     * @return Threshold Y axis values or null.
     */
    public double[] getThresholdValues() {
        // By default there are no thresholds, so no threshold series or legend entry is drawn.
        return null;
    }

    public void showErrorAndFinish(String errorMessage) {
        int duration = Toast.LENGTH_LONG;
        // The application context is used for the toast, so it stays visible after this activity
        // finishes.
        Toast toast = Toast.makeText(ApplicationBase.getAppContext(), errorMessage, duration);
        toast.show();
        // finish() does not stop the calling method, which is why every caller returns right after
        // this call.
        finish();
    }

    /**
     * Mean of the values, rounded to the configured significant decimals.
     *
     * @param values Values.
     * @return Mean value, or 0 if there are no values.
     */
    public final Double averageDoubles(Double[] values) {
        // Sums and divides by the count; for example, [1.0, 2.0, 4.0] gives 7/3. The result then
        // goes through Globals.formatDouble with the decimal count parsed from
        // config_significantDecimals. Null or empty input returns 0.
        Double average = 0D;
        if (values != null && values.length > 0) {
            for (Double v : values) {
                average += v;
            }
            average = average / (values.length);
            average = Globals.formatDouble(average, Integer.parseInt(getString(R.string.config_significantDecimals)));
        }
        return average;
    }

    /**
     * Mean of the values, rounded to the configured significant decimals and then to the nearest integer.
     *
     * @param values Values.
     * @return Mean value, or 0 if there are no values.
     */
    public final Long averageLongs(Long[] values) {
        // The longs are summed into a Double so the division keeps its fraction. After
        // formatDouble, Math.round rounds half up, so a mean of 1.5 becomes 2. Null or empty input
        // gives 0.
        Double average = 0D;
        if (values != null && values.length > 0) {
            for (Long v : values) {
                average += v;
            }
            average = (average / (values.length));
            average = Globals.formatDouble(average, Integer.parseInt(getString(R.string.config_significantDecimals)));
        }
        return Math.round(average);
    }

    /**
     * The zoom handlers take a View so they can serve as click handlers. Each checks chartView
     * because it stays null when the chart was never drawn.
     */
    public void graphZoomFit(View v) {
        if (chartView != null) chartView.zoomReset();
    }

    public void graphZoomIn(View v) {
        if (chartView != null) chartView.zoomIn();
    }

    public void graphZoomOut(View v) {

        if (chartView != null) chartView.zoomOut();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles item selection.
        switch (item.getItemId()) {
            // The up arrow closes the activity, returning to whatever started it.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
