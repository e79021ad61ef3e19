/*
 * Drives FilterSelectorBaseActivity with stored synchronization data for ana and with intent
 * extras for species and varieties. It checks which values each picker offers, the request codes
 * used, how choices and clears update the screen, and what Apply returns. setUp saves two
 * synchronized entities and three municipalities, one of which is not synchronized. It also makes
 * AsyncTasks run inline so the screen has loaded before any test starts. choose plays both sides
 * of each pick: it opens FilterValueListActivity from a container, clicks a value there, and hands
 * the picker's result back to the screen.
 */
package com.sylerio.plaguemanagement.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterSelectorTest {

    private FilterSelectorBaseActivity screen;

    @Before
    public void setUp() {
        // AsyncTasks run synchronously on the calling thread, so the screen's loading is finished
        // when setup() returns. tearDown resets the executor so other tests are not affected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        User user = new User();
        user.setLogin("ana");
        ApplicationBase.setCurrentUser(user);
        SynchronizationData data = new SynchronizationData();
        data.userName = "ana";
        // Entity ids are stored as strings and come back as 42 and 7. "Other" is saved
        // unsynchronized so it can be shown to be left out of the municipality choices.
        EntityData coopA = new EntityData("ana", "42", "Coop A"), coopB = new EntityData("ana", "7", "coop B");
        coopA.entitySynchronized = true;
        coopB.entitySynchronized = true;
        MunicipalityData village = new MunicipalityData("ana", "Village", "02"), town = new MunicipalityData("ana", "Town", "01"),
                other = new MunicipalityData("ana", "Other", "03");
        village.municipalitySynchronized = true;
        town.municipalitySynchronized = true;
        other.municipalitySynchronized = false;
        data.setEntityDataList(Arrays.asList(coopA, coopB));
        data.setMunicipalities(Arrays.asList(village, town, other));
        ApplicationBase.getDataContext().synchronizationDataSet.save(data);

        // Apple has two varieties and Pear has none. The empty list is what makes the variety
        // field show "No data" for Pear.
        HashMap<String, List<String>> varieties = new HashMap<>();
        varieties.put("Apple", Arrays.asList("Gala", "Fuji"));
        varieties.put("Pear", new ArrayList<String>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterSelectorBaseActivity.class)
                .putStringArrayListExtra("filter_species_data", new ArrayList<>(Arrays.asList("Apple", "Pear")))
                .putExtra("filter_variety_data", varieties);
        screen = Robolectric.buildActivity(FilterSelectorBaseActivity.class, intent).setup().get();
        // Runs anything the activity posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a value list by its container, picks the value in FilterValueListActivity and hands the answer back. */
    private String[] choose(int containerId, int requestCode, String value) {
        // The values offered are read from "filter_values" on the started intent. The position
        // clicked is the value's index in that array. Robolectric does not carry results between
        // activities, so receiveResult forwards the picker's result code and intent to the screen.
        screen.findViewById(containerId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FilterValueListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        String[] values = started.intent.getStringArrayExtra("filter_values");
        FilterValueListActivity picker = Robolectric.buildActivity(FilterValueListActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.filter_value_list);
        int position = Arrays.asList(values).indexOf(value);
        list.performItemClick(list.getChildAt(position), position, position);
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return values;
    }

    @Test
    public void choosesFiltersFromSynchronizedListsAndExtras() {
        // Nothing is chosen yet, so the municipality shows "Any" and Apply stays disabled.
        assertEquals("Any", text(R.id.filter_municipality_value));
        assertFalse(screen.findViewById(R.id.button_apply_filter).isEnabled());

        // Request codes are municipality 0, entity 1, variety 3, species 4 and status 5. Only the
        // two synchronized municipalities are offered.
        assertArrayEquals(new String[] { "Town", "Village" }, choose(R.id.filter_municipality_container, 0, "Village"));
        assertEquals("Village", text(R.id.filter_municipality_value));
        assertTrue(screen.findViewById(R.id.button_apply_filter).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_municipality_clear).getVisibility());

        assertArrayEquals(new String[] { "Coop A", "coop B" }, choose(R.id.filter_entity_container, 1, "coop B"));
        // The variety field stays hidden until a species is chosen, and its values come from the
        // map entry for that species.
        assertEquals(View.GONE, screen.findViewById(R.id.filter_variety_container).getVisibility());
        choose(R.id.filter_species_container, 4, "Apple");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_variety_container).getVisibility());
        assertArrayEquals(new String[] { "Gala", "Fuji" }, choose(R.id.filter_variety_container, 3, "Fuji"));
        // The status picker always offers the two values "Not measured" and "Measured".
        assertArrayEquals(new String[] { "Not measured", "Measured" }, choose(R.id.filter_status_container, 5, "Measured"));
        assertEquals("Fuji", text(R.id.filter_variety_value));
        assertEquals("Measured", text(R.id.filter_status_value));
    }

    @Test
    public void pickerMarksTheCurrentValue() {
        choose(R.id.filter_species_container, 4, "Pear");
        // Reopening the species picker passes the current choice as "filter_selected_value". The
        // picker checks it, at position 1 for Pear.
        screen.findViewById(R.id.filter_species_container).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("Pear", intent.getStringExtra("filter_selected_value"));
        ListView list = Robolectric.buildActivity(FilterValueListActivity.class, intent).setup().get()
                .findViewById(R.id.filter_value_list);
        assertEquals(1, list.getCheckedItemPosition());
        // Pear has no varieties: the variety field says so and cannot be opened.
        assertEquals("No data", text(R.id.filter_variety_value));
        assertFalse(screen.findViewById(R.id.filter_variety_container).isEnabled());
    }

    @Test
    public void clearingSpeciesClearsVarietyToo() {
        // Setting a species and a variety gives the clear control something to reset.
        choose(R.id.filter_species_container, 4, "Apple");
        choose(R.id.filter_variety_container, 3, "Gala");
        View clear = screen.findViewById(R.id.filter_species_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clearing the species also drops the variety and hides its field. With nothing left
        // chosen, Apply is disabled again.
        clear.performClick();

        assertEquals("Any", text(R.id.filter_species_value));
        assertNull(screen.selectedSpecies);
        assertNull(screen.selectedVariety);
        assertEquals(View.GONE, screen.findViewById(R.id.filter_variety_container).getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
        assertFalse(screen.findViewById(R.id.button_apply_filter).isEnabled());
    }

    @Test
    public void applyReturnsTheChosenValues() {
        ((TextView) screen.findViewById(R.id.filter_text_terms)).setText("north");
        choose(R.id.filter_entity_container, 1, "coop B");
        choose(R.id.filter_municipality_container, 0, "Town");
        choose(R.id.filter_status_container, 5, "Not measured");

        screen.findViewById(R.id.button_apply_filter).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("north", result.getStringExtra("filter_text_value"));
        // The entity is returned both as the synchronized id looked up by name, 7 for "coop B",
        // and as its display text. Species and variety were never chosen, so neither extra is
        // present.
        assertEquals(7L, result.getLongExtra("filter_entity_value", 0));
        assertEquals("coop B", result.getStringExtra("filter_entity_value_text"));
        assertEquals("Town", result.getStringExtra("filter_municipality_value"));
        assertEquals("Not measured", result.getStringExtra("filter_status_value"));
        assertFalse(result.hasExtra("filter_species_value"));
        assertFalse(result.hasExtra("filter_variety_value"));
    }

    @Test
    public void anEntityNameNotSynchronizedIsSentWithIdMinusOne() {
        // The entity picker's result is delivered directly with a name that is not among the
        // synchronized entities, so no id can be found for it and -1 is sent.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("filter_selected_value", "Coop Z"));
        screen.findViewById(R.id.button_apply_filter).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(-1L, result.getLongExtra("filter_entity_value", 0));
        assertEquals("Coop Z", result.getStringExtra("filter_entity_value_text"));
    }

    @Test
    public void upAndBackCancel() {
        // The Up button cancels the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // The second screen has no extras. Its back press replaces the earlier RESULT_OK with
        // RESULT_CANCELED.
        FilterSelectorBaseActivity other = Robolectric.buildActivity(FilterSelectorBaseActivity.class).setup().get();
        other.setResult(Activity.RESULT_OK);
        other.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
