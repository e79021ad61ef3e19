package com.sylerio.plaguemanagement;

import com.mobandme.ada.ObjectSet;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;

import java.util.Arrays;

/**
 * History chart of one field, opened from the field's history button on the measurement form. The
 * field's thresholds for the plague and the plot's crop are drawn as lines.
 */
public class History extends HistoryBase {

    /**
     * The thresholds in ascending order, or null when the field has none.
     */
    @Override
    public double[] getThresholdValues() {
        ObjectSet<FieldThreshold> thresholds = ApplicationBase.getDataContext().fieldThresholdSet;
        thresholds.fill("field_id = ? AND plague_id = ? AND crop_id = ?",
                new String[]{"" + field.getId(), "" + plagueId, "" + plot.getCropId()}, null);
        if (thresholds.isEmpty() || thresholds.get(0).getValuesArray().length == 0) {
            return null;
        }
        Double[] values = thresholds.get(0).getValuesArray();
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        Arrays.sort(result);
        return result;
    }
}
