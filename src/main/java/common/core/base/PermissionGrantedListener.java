/*
 * Turns the current grant state of the measure form's four permissions into a call of its
 * onRequestPermissionsResult with code 9999. This way a form whose permissions are already held,
 * or whose explanation was declined, goes through the same handling as a real request answer.
 */
package common.core.base;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

import common.app.utils.ConnectivityUtils;

/**
 * Called when the measure form's permissions are already held: applies them as a permission
 * result (request code 9999) would.
 */
public class PermissionGrantedListener implements ConnectivityUtils.Callback {
    public final PlagueMeasureBase base;

    public PermissionGrantedListener(PlagueMeasureBase base) {
        this.base = base;
    }

    @Override
    public void onHandle(Object o) {
        applyPermissionStates(base);
    }

    /**
     * Package-private and static so that PermissionDeniedListener can call it with its own form.
     */
    static void applyPermissionStates(PlagueMeasureBase base) {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Each entry reflects the state at this moment, so the array can mix granted and
            // denied results.
            results[i] = ContextCompat.checkSelfPermission(base, permissions[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        base.onRequestPermissionsResult(9999, permissions, results);
    }
}
