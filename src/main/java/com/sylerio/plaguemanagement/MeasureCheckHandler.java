/*
 * Handles the history-mean check result on the UI thread for a pending save of its point. It
 * dismisses the progress dialog and clears the activity's task reference first. A null result then
 * shows an error, an empty one saves at once and finishes, and a non-empty one opens an options
 * dialog.
 */
package com.sylerio.plaguemanagement;

import android.text.SpannableStringBuilder;

import common.app.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.model.Point;

import java.util.HashMap;

public class MeasureCheckHandler implements ConnectivityUtils.Callback {
    public final PlagueMeasure measure;
    public final Point point;
    public final HashMap<Long, String> checkResults;

    public MeasureCheckHandler(PlagueMeasure measure, Point point, HashMap<Long, String> checkResults) {
        this.measure = measure;
        this.point = point;
        this.checkResults = checkResults;
    }

    @Override
    public void onHandle(Object o) {
        if (null != measure.progressDialog && measure.progressDialog.isShowing())
            measure.progressDialog.dismiss();
        measure.measureCheckTask = null;
        SpannableStringBuilder warningText = (SpannableStringBuilder) o;
        if (null != warningText) {
            if (warningText.length() != 0) {
                ConnectivityUtils.Callback highlightMeansHandler = new HighlightCallback(this);
                // Ignore-continue saves unchecked and finishes; HighlightCallback fills two of the
                // dialog's handler slots, and both read the flagged ids from checkResults.
                ConnectivityUtils.showOptionsDialog(measure, measure.getString(R.string.warning_title), warningText, new ContinueSaveCallback(this),
                        null, highlightMeansHandler, measure.getString(R.string.ignore_continue_text_btn), null,
                        measure.getString(R.string.check_text_btn), false, highlightMeansHandler);
            } else {
                measure.saveMeasurementUnchecked(point);
                measure.finish();
            }
        } else ConnectivityUtils.showErrorMessage(measure, R.string.error_checking_mean_data);
    }
}
