/*
 * Click listener for the version notes dialog: when its box is checked it turns the notes off
 * through ApplicationBase, and then it closes the dialog.
 */
package app.common.util;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.MainBase;

/**
 * Accepts the version notes; with the box checked they are not shown again.
 */
public class VersionNotesAcceptAction implements DialogInterface.OnClickListener {

    private final MainBase activity;
    private final CheckBox checkBox;

    public VersionNotesAcceptAction(MainBase activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null box or an unchecked box leaves the setting as it is, so only an explicit check
        // turns the notes off.
        if (checkBox != null && checkBox.isChecked()) {
            ApplicationBase.setShowVersionNotes(false);
        }
        dialog.dismiss();
    }
}
