package common.core.base;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

import common.app.utils.ConnectivityUtils;

/**
 * Called when the permission explanation is declined: the form goes on with the permissions it
 * holds, the others' features stay off.
 */
public class PermissionDeniedListener implements ConnectivityUtils.Callback {
    public final PlagueMeasureBase base;

    public PermissionDeniedListener(PlagueMeasureBase base) {
        this.base = base;
    }

    @Override
    public void onHandle(Object o) {
        PermissionGrantedListener.applyPermissionStates(base);
    }
}
