/*
 * Continues a flagged save: saves the handler's point through the unchecked path, then closes the
 * measurement screen.
 */
package com.sylerio.plaguemanagement;

import common.app.utils.ConnectivityUtils;

public class ContinueSaveCallback implements ConnectivityUtils.Callback {
    public final MeasureCheckHandler handler;

    public ContinueSaveCallback(MeasureCheckHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onHandle(Object o) {
        handler.measure.saveMeasurementUnchecked(handler.point);
        handler.measure.finish();
    }
}
