/*
 * Checks that the database-recovery screen returns stored synchronization data only to the login
 * that saved it. A sync record is saved for one login. Launching as that login finishes with
 * RESULT_OK and echoes the requested municipality codes. Launching as a different login finishes
 * with RESULT_FIRST_USER and sets the not-owner flag.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylerio.plaguemanagement.model.entities.SynchronizationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecoverDataBaseTest {

    /**
     * Signs the given login in and runs the activity through its full setup with one municipality
     * code/name pair as extras. The assertions read the result code and intent from the shadow
     * straight after setup, so the activity has to settle its result during setup.
     */
    private RecoverDataBase recover(String login) {
        ServerTestSupport.signIn(login, "x");
        Intent intent = new Intent()
                .putStringArrayListExtra("municipality_codes", new ArrayList<>(Arrays.asList("50297")))
                .putStringArrayListExtra("municipality_names", new ArrayList<>(Arrays.asList("Zuera")));
        return Robolectric.buildActivity(RecoverDataBase.class, intent).setup().get();
    }

    @Test
    public void dataGoBackOnlyToTheirOwner() {
        // Both launches below read this same record, so the only difference between the two
        // outcomes is which login is signed in.
        SynchronizationData data = new SynchronizationData();
        data.userName = "ana";
        data.synchronizationDate = new Date();
        ApplicationBase.getDataContext().synchronizationDataSet.save(data);

        RecoverDataBase own = recover("ana");
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        assertEquals(Arrays.asList("50297"), shadowOf(own).getResultIntent().getStringArrayListExtra("municipality_codes"));

        RecoverDataBase other = recover("eva");
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(other).getResultCode());
        assertTrue(shadowOf(other).getResultIntent().getBooleanExtra("result_logged_user_not_owner", false));
    }
}
