package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Combined chart of time series, one chart type per series, whose X labels are dates written in
 * the given format.
 */
public class CustomCombinedXYChart extends XYChart {
    public final String[] types;
    public final String dateFormat;

    public CustomCombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                                 String[] types, String dateFormat) {
        super(dataset, renderer);
        this.types = types;
        this.dateFormat = dateFormat;
    }
}
