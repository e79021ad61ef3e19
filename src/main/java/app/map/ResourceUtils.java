package app.map;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.gsl_map_lib.Extent;

/**
 * Size lists, configuration values and extents of the map.
 */
public class ResourceUtils {

    /**
     * Sizes in dp (one per resolution step) as pixels of the context's display.
     */
    public static int[] resolveSizes(int[] sizes, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int[] pixels = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            pixels[i] = Math.round(sizes[i] * density);
        }
        return pixels;
    }

    /**
     * The configuration value stored in the app's preferences under the key, "" when absent.
     */
    public static String getConfigValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Box holding both extents, in the projection of the first.
     */
    public static Extent unionExtent(Extent a, Extent b) {
        Extent union = a.clone();
        union.extend(b);
        return union;
    }
}
