// Stand-in for the outside map library com.android.gsl_map_lib: while active, taps add vertices of
// a polygon to be measured.
package com.android.gsl_map_lib.control;

import android.graphics.Paint;

public class MeasureArea extends MeasureDistance {

    public MeasureArea(boolean geodesic, Paint lineStyle, Paint pointStyle) {
        super(geodesic, lineStyle, pointStyle);
    }
}
