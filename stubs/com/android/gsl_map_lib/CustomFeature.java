// Stand-in for the outside map library com.android.gsl_map_lib: a feature drawn by the app's own
// polygon rendering up to a maximum scale (Google base layer or normal base layer).
package com.android.gsl_map_lib;

public class CustomFeature extends Feature {

    private final Double googleMaxScale;
    private final Double normalMaxScale;

    public CustomFeature(String id, Geometry geometry, NameValueList attributes, Double googleMaxScale, Double normalMaxScale) {
        super(id, geometry, attributes);
        this.googleMaxScale = googleMaxScale;
        this.normalMaxScale = normalMaxScale;
    }
}
