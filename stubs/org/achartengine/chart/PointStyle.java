// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
