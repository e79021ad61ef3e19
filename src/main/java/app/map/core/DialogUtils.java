/*
 * Static helpers for the map tools. One checks permissions and falls back to the application
 * context when no activity is given. The others build an AlertDialog, either a plain message with
 * an OK button or a confirm dialog with up to three buttons. Each dialog is shown at once and
 * never returned, so callers cannot dismiss it themselves.
 */
package app.map.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.sylerio.plaguemanagement.ApplicationBase;

/**
 * Permission checks and plain dialogs of the map tools.
 */
public class DialogUtils {

    /** True when every permission is granted; a null activity is checked through the application. */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        Context context = activity != null ? activity : ApplicationBase.getAppContext();
        // The check stops at the first permission that is not granted. An empty array returns
        // true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showAlert(Context context, String title, String message) {
        // The OK button has no listener, so a tap only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlertById(Context context, int titleId, int messageId) {
        // Both resource ids are resolved with the given context before the alert is built.
        showAlert(context, context.getString(titleId), context.getString(messageId));
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                         DialogInterface.OnClickListener neutral, String positiveText, String negativeText,
                                         String neutralText, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        // A button is added only when its text is not null, so a null text leaves that button out
        // even if a listener is given. With all three texts null the dialog has no buttons, and it
        // closes only by cancelling when cancelable is true.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setOnCancelListener(onCancel);
        if (positiveText != null) builder.setPositiveButton(positiveText, positive);
        if (negativeText != null) builder.setNegativeButton(negativeText, negative);
        if (neutralText != null) builder.setNeutralButton(neutralText, neutral);
        builder.show();
    }
}
