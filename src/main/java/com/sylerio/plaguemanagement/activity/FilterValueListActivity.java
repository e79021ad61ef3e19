/*
 * Shows the strings passed in the filter_values extra as a single-choice list, titled by
 * filter_name when that extra is present, and pre-checks the entry equal to filter_selected_value.
 * Tapping a row returns that string under filter_selected_value with RESULT_OK and closes the
 * screen.
 */
package com.sylerio.plaguemanagement.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.R;

import java.util.Arrays;

/**
 * Value picker of the filter selector: lists filter_values under the title filter_name, marks
 * filter_selected_value, and returns the tapped value as filter_selected_value.
 */
public class FilterValueListActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_value_list);
        Intent intent = getIntent();
        if (intent.hasExtra("filter_name")) {
            setTitle(intent.getStringExtra("filter_name"));
        }
        // The caller must supply filter_values, because the adapter, the index lookup and the
        // click handler all read this one array.
        final String[] values = intent.getStringArrayExtra("filter_values");
        ListView list = (ListView) findViewById(R.id.filter_value_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, values));
        // indexOf compares with equals, so a missing or unmatched selected value gives -1 and no
        // row is checked; with duplicate values, the first match is checked.
        int selected = Arrays.asList(values).indexOf(intent.getStringExtra("filter_selected_value"));
        if (selected >= 0) {
            list.setItemChecked(selected, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same array the adapter shows, so the returned string is
                // exactly the tapped row's value.
                setResult(Activity.RESULT_OK, new Intent().putExtra("filter_selected_value", values[position]));
                finish();
            }
        });
    }
}
