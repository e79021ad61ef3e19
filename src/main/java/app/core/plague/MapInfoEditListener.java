package app.core.plague;

import android.view.View;

import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.RouteMapBase;

/**
 * The move and erase options of the map information dialog: the dialog closes and the matching
 * point tool is started, as its toolbar button does.
 */
public class MapInfoEditListener implements View.OnClickListener {

    public RouteMapBase map;

    public MapInfoEditListener(RouteMapBase map) {
        this.map = map;
    }

    @Override
    public void onClick(View v) {
        if (map.mapInfoDialog != null) {
            map.mapInfoDialog.dismiss();
        }
        View tool = v.getId() == R.id.map_info_edit_erase ? map.erasePointButton : map.btnMovePoint;
        if (tool != null && tool.isEnabled()) {
            tool.performClick();
        }
    }
}
