package app.map.core.facade;

/**
 * Places the app's buttons over the map view; the route map names its position messages after it.
 */
public class ButtonLayoutHelper {
}
