/*
 * Lets the user pick one filter name from a spinner and tick any of its values in a
 * multiple-choice list, then returns that choice. showValues links the two widgets by rebuilding
 * the list for whichever name is selected. It is called both from the spinner listener and once
 * directly during creation. filterNames and filterValues come from the starting intent and are
 * shared by the listener, showValues and the apply button.
 */
package com.sylerio.plaguemanagement.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map's filter chooser: one filter and the values it keeps. Extras in: filter_names, filter_values
 * (values by filter name), filter_selected and filter_selected_values (the active choice). Result OK
 * with filter_selected and filter_selected_values.
 */
public class MapFilterActivity extends AppCompatActivity {

    public ArrayList<String> filterNames;
    public HashMap<String, ArrayList<String>> filterValues;
    public Spinner nameSpinner;
    public ListView valueList;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_filter);

        Intent intent = getIntent();
        filterNames = intent.getStringArrayListExtra("filter_names");
        filterValues = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra("filter_values");
        // Missing extras become empty collections, so later code needs no null checks; with no
        // names nothing is listed, and apply returns OK with no extras.
        if (filterNames == null) filterNames = new ArrayList<String>();
        if (filterValues == null) filterValues = new HashMap<String, ArrayList<String>>();
        final String selected = intent.getStringExtra("filter_selected");
        final ArrayList<String> selectedValues = intent.getStringArrayListExtra("filter_selected_values");

        nameSpinner = (Spinner) findViewById(R.id.map_filter_name);
        valueList = (ListView) findViewById(R.id.map_filter_values);
        valueList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        nameSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, filterNames));
        nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = filterNames.get(position);
                // Showing the originally selected name restores the caller's ticks; any other name
                // passes null, which checks every value.
                showValues(name, name.equals(selected) ? selectedValues : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // index is -1 when nothing was selected or the name is not among filterNames; the spinner
        // then keeps its first entry.
        int index = selected != null ? filterNames.indexOf(selected) : -1;
        if (index >= 0) {
            nameSpinner.setSelection(index);
        }
        // The list is filled here as well, so it has content at once without waiting for the
        // spinner's selection callback. Math.max(index, 0) falls back to the first name; for
        // example, a selected name that is absent gives index -1 and the name at position 0.
        if (!filterNames.isEmpty()) {
            String name = filterNames.get(Math.max(index, 0));
            showValues(name, name.equals(selected) ? selectedValues : null);
        }

        findViewById(R.id.map_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // No names means no selected item, so the result carries no filter_selected extra.
                if (nameSpinner.getSelectedItem() != null) {
                    String name = nameSpinner.getSelectedItem().toString();
                    ArrayList<String> values = new ArrayList<String>();
                    // Rows are collected in list order, not in the order they were ticked; a null
                    // checked array yields an empty value list.
                    SparseBooleanArray checked = valueList.getCheckedItemPositions();
                    for (int i = 0; i < valueList.getCount(); i++) {
                        if (checked != null && checked.get(i)) {
                            values.add((String) valueList.getItemAtPosition(i));
                        }
                    }
                    result.putExtra("filter_selected", name);
                    result.putStringArrayListExtra("filter_selected_values", values);
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Lists the values of a filter, checking those given. */
    public void showValues(String name, ArrayList<String> checked) {
        // A name without an entry in filterValues shows an empty list. Setting a new adapter drops
        // the previous name's checks.
        ArrayList<String> values = filterValues.get(name);
        if (values == null) values = new ArrayList<String>();
        valueList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, values));
        for (int i = 0; i < values.size(); i++) {
            // A null list means no prior choice, so every value is checked; otherwise only values
            // contained in it, compared with equals, are checked.
            valueList.setItemChecked(i, checked == null || checked.contains(values.get(i)));
        }
    }
}
