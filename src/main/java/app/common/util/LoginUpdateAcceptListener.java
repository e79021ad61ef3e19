package app.common.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sylerio.plaguemanagement.MainBase;

/**
 * Accepts the update that the server asks for: opens the app's page in the store.
 */
public class LoginUpdateAcceptListener implements DialogInterface.OnClickListener {

    private final MainBase activity;

    public LoginUpdateAcceptListener(MainBase activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
