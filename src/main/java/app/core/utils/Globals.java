package app.core.utils;

import android.content.Context;
import android.util.TypedValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers of the history chart: sizes given in dp/sp turned into pixels, and rounding.
 */
public class Globals {

    /**
     * Text sizes in sp, returned in pixels.
     */
    public static float[] parseFontSize(float[] sizes, Context context) {
        float[] result = new float[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            result[i] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizes[i],
                    context.getResources().getDisplayMetrics());
        }
        return result;
    }

    /**
     * Margins in dp, returned in pixels.
     */
    public static int[] parseMargins(int[] margins, Context context) {
        int[] result = new int[margins.length];
        for (int i = 0; i < margins.length; i++) {
            result[i] = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margins[i],
                    context.getResources().getDisplayMetrics()));
        }
        return result;
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static double formatDouble(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
