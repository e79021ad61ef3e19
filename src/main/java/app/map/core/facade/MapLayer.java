package app.map.core.facade;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Map;

/**
 * The map facade of a map screen: it loads feature lists into the map's layers with the
 * registered feature types.
 */
public class MapLayer extends Facade {

    public MapLayer(Map map) {
        super(map);
    }
}
