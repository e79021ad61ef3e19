package app.core.common;

import android.view.View;
import android.widget.CheckBox;

import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * A tap on a layer's name in the layer dialog toggles the row's check box.
 */
public class LayerNameClickListener implements View.OnClickListener {

    public LayerNameClickListener(RouteMapBase map) {
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v.getTag(R.id.item_cb);
        if (checkBox != null && checkBox.isEnabled()) {
            checkBox.toggle();
        }
    }
}
