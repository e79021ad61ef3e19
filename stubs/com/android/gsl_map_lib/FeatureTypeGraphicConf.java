// Stand-in for the outside map library com.android.gsl_map_lib: the look of one feature type
// (styles, icons with anchors, maptip, touch tolerance and priority), applied to the features
// whose type attribute names it.
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.android.gsl_map_lib.graphicobject.Marker;

public class FeatureTypeGraphicConf {

    private final String typeName;
    private int iconRes;
    private int selectedIconRes;
    private String anchor;
    private String selectedAnchor;
    private Paint style;
    private Paint selectedStyle;
    private Paint borderStyle;
    private Paint selectedBorderStyle;
    private boolean drawGeometrySegments;
    private Geometry.GeometrySegmentStyle segmentStyle = Geometry.GeometrySegmentStyle.NONE;
    private int touchingTolerance = -1;
    private ViewGroup mapTipContent;
    private Feature.MaptipPositioning maptipPositioning = Feature.MaptipPositioning.ONTOUCH;
    private Feature.TouchPriority touchPriority;

    public FeatureTypeGraphicConf(String typeName) {
        this.typeName = typeName;
    }

    public FeatureTypeGraphicConf(String typeName, int iconRes, int selectedIconRes, String anchor, String selectedAnchor) {
        this(typeName);
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.anchor = anchor;
        this.selectedAnchor = selectedAnchor;
    }

    public String getName() {
        return typeName;
    }

    public void setStyle(Paint style) { this.style = style; }
    public void setSelectedStyle(Paint style) { this.selectedStyle = style; }
    public void setBorderStyle(Paint style) { this.borderStyle = style; }
    public void setSelectedBorderStyle(Paint style) { this.selectedBorderStyle = style; }
    public void setDrawGeometrySegments(boolean draw) { this.drawGeometrySegments = draw; }
    public void setDrawGeometryStyle(Geometry.GeometrySegmentStyle style) { this.segmentStyle = style; }
    public void setTouchingTolerance(int tolerance) { this.touchingTolerance = tolerance; }
    public void setMaptipPositioningMode(Feature.MaptipPositioning mode) { this.maptipPositioning = mode; }
    public void setTouchPriority(Feature.TouchPriority priority) { this.touchPriority = priority; }

    public void setMapTipContent(ViewGroup content, boolean a, boolean b, boolean c, boolean d, boolean e) {
        this.mapTipContent = content;
    }

    /** Gives the feature copies of the styles, the icons as markers, the tolerance and priority. */
    public void applyTo(Feature feature, Context context) {
        if (style != null) feature.setStyle(new Paint(style));
        else if (borderStyle != null) feature.setStyle(new Paint(borderStyle));
        if (selectedStyle != null) feature.setSelectedStyle(new Paint(selectedStyle));
        else if (selectedBorderStyle != null) feature.setSelectedStyle(new Paint(selectedBorderStyle));
        if (context != null && iconRes != 0) feature.setIconImage(marker(context, iconRes, anchor));
        if (context != null && selectedIconRes != 0) feature.setSelectedIconImage(marker(context, selectedIconRes, selectedAnchor));
        if (touchingTolerance >= 0) feature.setTouchingTolerance(touchingTolerance);
        if (touchPriority != null) feature.setTouchPriority(touchPriority);
    }

    private static Marker marker(Context context, int res, String anchor) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res);
        if (bmp == null) return null;
        Marker m = new Marker(bmp);
        if (anchor != null) m.setMarkerPosition(anchor);
        return m;
    }
}
