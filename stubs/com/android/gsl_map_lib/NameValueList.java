// Stand-in for the outside map library com.android.gsl_map_lib: ordered name/value pairs.
package com.android.gsl_map_lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NameValueList {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public void clear() {
        values.clear();
    }

    /** A value already held under the name is replaced. */
    public void addValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public List<String> getNames() {
        return new ArrayList<String>(values.keySet());
    }
}
