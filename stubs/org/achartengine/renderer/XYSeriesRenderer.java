// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle mPointStyle = PointStyle.POINT;
    private float mLineWidth = 1;
    private boolean mFillPoints;
    private float mPointStrokeWidth = 1;

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public void setPointStrokeWidth(float width) {
        mPointStrokeWidth = width;
    }
}
