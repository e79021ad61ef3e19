// Stand-in for the AChartEngine chart library (not served by any registry here): holds series and
// renderer settings, draws nothing.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
