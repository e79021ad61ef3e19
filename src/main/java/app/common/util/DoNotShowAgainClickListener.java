package app.common.util;

import android.view.View;
import android.widget.CheckBox;

import com.sylerio.plaguemanagement.MainBase;

/**
 * The label of the "do not show again" box toggles the box.
 */
public class DoNotShowAgainClickListener implements View.OnClickListener {

    private final MainBase activity;
    private final CheckBox checkBox;

    public DoNotShowAgainClickListener(MainBase activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        if (checkBox != null) {
            checkBox.toggle();
        }
    }
}
