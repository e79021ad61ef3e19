package app.map.core;

import com.sylerio.plaguemanagement.R;

/**
 * Styleable attribute sets read from the map screen's theme.
 */
public class Styleables {

    /** Map attributes; index 1 is the touch radius and index 2 the edge snapping radius, in dp. */
    public static final int[] Map = R.styleable.Map;
}
