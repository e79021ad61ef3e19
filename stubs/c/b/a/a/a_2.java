// Stand-in for an obfuscated library helper that the code names c.b.a.a.a_2: a(context, colorRes, view)
// gives a text view the colour of a colour resource.
package c.b.a.a;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class a_2 {
    public static void a(Context context, int colorRes, TextView view) {
        if (view != null) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }
}
