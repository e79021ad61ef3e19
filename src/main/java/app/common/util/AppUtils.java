/*
 * Gives the main screen one place for dialogs, permission requests and the notification and
 * network checks. The dialog, permission and network calls hand their arguments straight to
 * ConnectivityUtils. Only the two notification checks ask the system NotificationManager
 * themselves, and both answer true on Android versions too old to have the feature they query. No
 * state is kept between calls.
 */
package app.common.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import common.app.utils.ConnectivityUtils;

/**
 * Dialogs, permissions and the notification and network checks of the main screen; all but the
 * notification checks are ConnectivityUtils'.
 */
public class AppUtils {

    /**
     * Adds no members to ConnectivityUtils.Callback, so every Callback given to requestPermissions
     * is passed on to ConnectivityUtils as it is.
     */
    public interface Callback extends ConnectivityUtils.Callback {
    }

    public static int getAlertDialogThemeResource() {
        return ConnectivityUtils.getAlertDialogThemeResource();
    }

    public static void showMessageDialog(Context context, int titleRes, int messageRes) {
        ConnectivityUtils.showAlert(context, titleRes, messageRes);
    }

    public static void showDialog(Context context, String title, CharSequence message,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative,
                                  DialogInterface.OnClickListener neutral,
                                  String positiveText, String negativeText, String neutralText,
                                  boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                  DialogInterface.OnDismissListener onDismiss) {
        // The shorter overload passes null as the custom view, so the dialog shows only its title,
        // message and buttons.
        showDialog(context, title, message, positive, negative, neutral, positiveText,
                negativeText, neutralText, cancelable, onCancel, null, onDismiss);
    }

    public static void showDialog(Context context, String title, CharSequence message,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative,
                                  DialogInterface.OnClickListener neutral,
                                  String positiveText, String negativeText, String neutralText,
                                  boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                  View view, DialogInterface.OnDismissListener onDismiss) {
        // Forwards every argument in order and adds one more null just before onDismiss.
        ConnectivityUtils.showConfirmDialog(context, title, message, positive, negative, neutral,
                positiveText, negativeText, neutralText, cancelable, onCancel, view, null, onDismiss);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode,
                                          String title, String message,
                                          Callback onGranted, Callback onDenied) {
        ConnectivityUtils.requestPermissions(activity, permissions, requestCode, title, message,
                onGranted, onDenied);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // NotificationManager.areNotificationsEnabled exists only from API 24 (N); on older
        // versions notifications always count as enabled.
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
        // Notification channels exist only from API 26 (O), so older versions have no channel to
        // block and get true. From O on, a missing channel gives false, a channel at
        // IMPORTANCE_NONE gives false, and a channel at IMPORTANCE_LOW or higher gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mgr.getNotificationChannel(channelId);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectivityUtils.isNetworkAvailable(context);
    }
}
