// Stand-in for the outside map library com.android.gsl_map_lib: a marker bitmap with its anchor.
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;

public class Marker {

    private Bitmap graphic;
    private String markerPosition = "CENTER";

    public Marker(Bitmap graphic) {
        this.graphic = graphic;
    }

    public Bitmap getGraphic() {
        return graphic;
    }

    /** With recycleOld the replaced bitmap is recycled. */
    public void setBitmap(Bitmap bitmap, boolean recycleOld) {
        if (recycleOld && graphic != null && graphic != bitmap && !graphic.isRecycled()) graphic.recycle();
        this.graphic = bitmap;
    }

    public void setMarkerPosition(String position) {
        this.markerPosition = position;
    }
}
