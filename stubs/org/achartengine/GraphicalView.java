// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private static final double ZOOM_RATE = 1.5;
    private final AbstractChart mChart;
    private double[] initialRange;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
        if (chart instanceof XYChart) {
            initialRange = ((XYChart) chart).getRenderer().getRange();
        }
    }

    public AbstractChart getChart() {
        return mChart;
    }

    public void zoomIn() {
        zoom(1 / ZOOM_RATE);
    }

    public void zoomOut() {
        zoom(ZOOM_RATE);
    }

    /**
     * The library's reset fits the range to the data; this one restores the range held at
     * construction.
     */
    public void zoomReset() {
        if (initialRange != null) {
            ((XYChart) mChart).getRenderer().setRange(initialRange);
        }
    }

    // Scales the visible X and Y ranges around their centres.
    private void zoom(double factor) {
        // Zoom limits set on the renderer are not applied here.
        if (!(mChart instanceof XYChart)) {
            return;
        }
        XYMultipleSeriesRenderer renderer = ((XYChart) mChart).getRenderer();
        double[] r = renderer.getRange();
        double cx = (r[0] + r[1]) / 2, hx = (r[1] - r[0]) / 2 * factor;
        double cy = (r[2] + r[3]) / 2, hy = (r[3] - r[2]) / 2 * factor;
        renderer.setRange(new double[]{cx - hx, cx + hx, cy - hy, cy + hy});
    }
}
