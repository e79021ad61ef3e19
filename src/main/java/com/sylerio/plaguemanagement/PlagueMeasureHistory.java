/*
 * Adds field hiding to the base measurement history screen: a field is hidden when it is null or
 * its name is in a string array resource, and shown otherwise.
 */
package com.sylerio.plaguemanagement;

import android.os.Bundle;
import android.view.View;

import com.sylerio.plaguemanagement.model.entities.Field;

import java.util.Arrays;
import java.util.List;

public class PlagueMeasureHistory extends PlagueMeasureHistoryBase {

    public List<String> ignoredFieldNames;

    @Override
    public boolean updateFieldVisibility(final Field field, final View fieldContainer) {
        if (field == null || ignoredFieldNames.contains(field.getName())) {
            fieldContainer.setVisibility(View.GONE);
            return true;
        } else {
            fieldContainer.setVisibility(View.VISIBLE);
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Filled before super.onCreate, so the list is ready for any updateFieldVisibility call
        // made during the base setup.
        ignoredFieldNames = Arrays.asList(getResources().getStringArray(
                R.array.ignore_mean_check_field_name_list));
        super.onCreate(savedInstanceState);
    }
}
