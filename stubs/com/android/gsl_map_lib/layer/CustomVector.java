// Stand-in for the outside map library com.android.gsl_map_lib: a vector layer that keeps the
// extent of its loaded data and the app's rendering interface.
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Extent;

public class CustomVector extends Vector {

    private Object appInterface;
    private Extent dataExtent;
    private boolean recycleMarkerBitmaps = true;
    private int bitmapHeight;
    private int bitmapWidth;

    public CustomVector(String name) {
        super(name);
    }

    public void setAppInterface(Object appInterface) {
        this.appInterface = appInterface;
    }

    public boolean hasAppInterface() {
        return appInterface != null;
    }

    public Extent getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(Extent extent) {
        this.dataExtent = extent;
    }

    public void clearDataExtent() {
        this.dataExtent = null;
    }

    public void setRecicleMarkerBitmapsOnDelete(boolean recycle) {
        this.recycleMarkerBitmaps = recycle;
    }

    /** Size of the bitmap the app renders this layer's polygons into. */
    public void updateBitmapReference(int height, int width) {
        this.bitmapHeight = height;
        this.bitmapWidth = width;
    }
}
