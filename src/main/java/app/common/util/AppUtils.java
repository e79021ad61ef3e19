package app.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Dialogs, permissions and the notification and network checks of the main screen.
 */
public class AppUtils {

    public interface Callback {
        void onHandle(Object object);
    }

    public static int getAlertDialogThemeResource() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    public static void showMessageDialog(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context, getAlertDialogThemeResource())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showDialog(Context context, String title, CharSequence message,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative,
                                  DialogInterface.OnClickListener neutral,
                                  String positiveText, String negativeText, String neutralText,
                                  boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                  DialogInterface.OnDismissListener onDismiss) {
        showDialog(context, title, message, positive, negative, neutral, positiveText,
                negativeText, neutralText, cancelable, onCancel, null, onDismiss);
    }

    /**
     * Shows a dialog with a button for each text given; a button without listener just closes it.
     */
    public static void showDialog(Context context, String title, CharSequence message,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative,
                                  DialogInterface.OnClickListener neutral,
                                  String positiveText, String negativeText, String neutralText,
                                  boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                  View view, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, getAlertDialogThemeResource());
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, positive);
        if (negativeText != null) builder.setNegativeButton(negativeText, negative);
        if (neutralText != null) builder.setNeutralButton(neutralText, neutral);
        if (view != null) builder.setView(view);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(onCancel);
        builder.setOnDismissListener(onDismiss);
        builder.show();
    }

    /**
     * Calls onGranted at once when every permission is held. Otherwise asks for them, after
     * explaining why when the system says so (declining the explanation calls onDenied); the
     * answer reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode, String title, String message,
                                          Callback onGranted, final Callback onDenied) {
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) {
            onGranted.onHandle(null);
        } else if (rationale) {
            showDialog(activity, title, message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onDenied.onHandle(null);
                        }
                    },
                    null, activity.getString(android.R.string.ok),
                    activity.getString(android.R.string.cancel), null, false, null, null);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            return mgr.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * False when the channel does not exist or is blocked.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mgr.getNotificationChannel(channelId);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
