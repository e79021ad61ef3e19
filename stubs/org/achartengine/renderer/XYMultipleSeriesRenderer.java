// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<>();
    private String chartTitle = "", xTitle = "", yTitle = "";
    /**
     * Unset bounds stay 0 here, whereas in the library an unset bound is a marker value that lets
     * the chart take that bound from the data.
     */
    private double[] range = {0, 0, 0, 0};
    private double[] panLimits, zoomLimits;
    private int[] margins = {20, 30, 10, 20};
    private int yLabels = 5, axesColor, labelsColor, backgroundColor, marginsColor, gridColor, xLabelsColor;
    private int[] yLabelsColor = new int[1];
    private float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize, chartValuesTextSize,
            pointSize, xLabelsPadding;
    private boolean showLegend = true, applyBackgroundColor, showGrid, zoomButtonsVisible, externalZoomEnabled;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setXAxisMin(double min) {
        range[0] = min;
    }

    public void setXAxisMax(double max) {
        range[1] = max;
    }

    public void setYAxisMin(double min) {
        range[2] = min;
    }

    public void setYAxisMax(double max) {
        range[3] = max;
    }

    /** X min, X max, Y min, Y max. */
    public double[] getRange() {
        return range.clone();
    }

    public void setRange(double[] range) {
        this.range = range.clone();
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setXLabelsPadding(float padding) {
        xLabelsPadding = padding;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }
}
