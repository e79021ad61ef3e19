// Stand-in for the outside map library com.android.gsl_map_lib: a layer showing one georeferenced
// image (the offline map).
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;

public class Image extends Layer {

    private Bitmap bitmap;
    private Extent imageExtent;
    private Extent maxExtent;
    private int imageWidth;
    private int imageHeight;

    public Image(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "Image";
    }

    public void setImageBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public void setImageExtent(Extent extent) { this.imageExtent = extent; }
    public void setMaxExtent(Extent extent) { this.maxExtent = extent; }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }
}
