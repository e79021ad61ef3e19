// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine.renderer;

import android.graphics.Paint;

public class SimpleSeriesRenderer {
    private int mColor;
    private boolean mDisplayChartValues;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;

    public void setColor(int color) {
        mColor = color;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }
}
