/*
 * Click listener for a dialog button: it closes the dialog and opens the system settings screen
 * for this app's notifications, with the screen picked by the Android version.
 */
package app.common.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Opens the system settings of the app's notifications.
 */
public class OpenNotificationSettingsAction implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public OpenNotificationSettingsAction(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is closed first, so it is already gone when the user comes back from the
        // settings screen.
        dialog.dismiss();
        Intent intent;
        // From API 26 the app notification settings screen takes the package name as an extra.
        // Older versions lack that screen, so the app details screen opens instead, addressed by a
        // "package:" URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
