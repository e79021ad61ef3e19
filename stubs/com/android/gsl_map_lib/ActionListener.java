// Stand-in for the outside map library com.android.gsl_map_lib: listener of map and layer events.
package com.android.gsl_map_lib;

public interface ActionListener {
    boolean actionPerformed(Event evt);
}
