/*
 * Reacts to the warning dialog's check option by recoloring the labels of every field id that the
 * history-mean check stored in the handler's results.
 */
package com.sylerio.plaguemanagement;

import common.app.utils.ConnectivityUtils;

import java.util.ArrayList;

public class HighlightCallback implements ConnectivityUtils.Callback {
    public final MeasureCheckHandler handler;

    public HighlightCallback(MeasureCheckHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onHandle(Object o) {
        handler.measure.highlightFields(new ArrayList<>(handler.checkResults.keySet()));
    }
}
