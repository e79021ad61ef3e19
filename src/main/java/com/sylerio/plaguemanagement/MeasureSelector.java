/*
 * Skips measurement creation for plagues whose name is a phenologic state name, returning 0
 * instead of calling the base implementation; null and other plagues go to the base.
 */
package com.sylerio.plaguemanagement;

import com.sylerio.plaguemanagement.model.entities.Plague;

public class MeasureSelector extends MeasureSelectorBase {

	@Override
	public int createPlagueMeasurement(Plague plague, boolean isFrequency) {
		return plague != null && isPhenologicStateName(plague.getName()) ? 0 :
				super.createPlagueMeasurement(plague, isFrequency);
	}
}
