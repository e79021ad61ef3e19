/*
 * Robolectric tests of MainBase, the main screen. They cover what stored user, plot, measurement
 * and photo data make it show at launch, the logout and route buttons, and the chain of checks
 * behind the sync button. They also cover how onActivityResult turns Login and RecoverDataBase
 * answers into a Synchronize start, a dialog or another Login. Helpers write the user into
 * ApplicationBase and plots into its data context before launch builds a fresh activity, since the
 * screen reads that state during setup. RecoveringMain switches on the version-notes and
 * database-recovery hooks for the last tests.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainBaseTest {

    /**
     * Application context, taken in setUp and used for system services and string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Marks a user as logged in directly on ApplicationBase, skipping the Login screen; it must
     * run before launch for the screen to see it.
     */
    private void login(String name) {
        User user = new User();
        user.setLogin(name);
        user.setPassword("secret");
        user.setLogged(true);
        ApplicationBase.setCurrentUser(user);
    }

    /**
     * Stores a plot with the given measured flag. In these tests -1 makes the plot appear in the
     * unfinished-plots dialog, 1 lets an unsent measurement show the new-measures text, and a
     * negative id makes the plot itself count as unsent.
     */
    private Plot plot(String name, long id, int measured) {
        Plot plot = new Plot();
        plot.setName(name);
        plot.setId(id);
        plot.setMeasured(measured);
        ApplicationBase.getDataContext().plotSet.save(plot);
        return plot;
    }

    /**
     * Builds a new activity on each call, so a test can change stored data and launch again to see
     * the screen read it afresh.
     */
    private MainBase launch() {
        return Robolectric.buildActivity(MainBase.class).setup().get();
    }

    private boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Grants storage, turns notifications on with the app's channel and clicks sync. */
    private MainBase syncWithChecksPassing(MainBase main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.main_sync).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String latestDialogTitle() {
        // Fails if no AlertDialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    // The main screen opens

    @Test
    public void opensWithLoggedUser() {
        login("ana");
        MainBase main = launch();

        assertEquals(View.VISIBLE, visibility(main, R.id.login_info_bar));
        assertEquals("Logged in as ana", ((TextView) main.findViewById(R.id.user_logged)).getText().toString());
        assertTrue(enabled(main, R.id.main_start_route));
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.app_version_text)).getText().toString());
        assertEquals(View.VISIBLE, visibility(main, R.id.app_version_text));
        // With no unsent data stored, the new-measures text stays hidden.
        assertEquals(View.INVISIBLE, visibility(main, R.id.new_measures_txt));
    }

    @Test
    public void withoutUserRouteDependsOnStoredPlots() {
        MainBase main = launch();
        assertEquals(View.INVISIBLE, visibility(main, R.id.login_info_bar));
        assertFalse(enabled(main, R.id.main_start_route));

        // A stored plot is enough to enable the route button even with no user logged in.
        plot("P1", 10L, 0);
        main = launch();
        assertTrue(enabled(main, R.id.main_start_route));
        assertEquals(View.INVISIBLE, visibility(main, R.id.login_info_bar));
    }

    @Test
    public void unsentMeasurementShowsNewMeasuresOnlyWithMeasuredPlot() {
        Measurement measurement = new Measurement();
        measurement.setId(-1L);
        ApplicationBase.getDataContext().measurementSet.save(measurement);
        // A measurement with a negative id alone is not enough; the text appears only once a plot
        // with measured 1 is also stored.
        assertEquals(View.INVISIBLE, visibility(launch(), R.id.new_measures_txt));

        plot("P1", 10L, 1);
        assertEquals(View.VISIBLE, visibility(launch(), R.id.new_measures_txt));
    }

    @Test
    public void unsentPhotoOrPlotShowsNewMeasures() {
        MeasurementPhoto photo = new MeasurementPhoto();
        photo.setId(-1L);
        photo.setPhotoStatus(1);
        ApplicationBase.getDataContext().measurementPhotoSet.save(photo);
        // A photo with photo status 1 does not count as unsent; with photo status 2 and status 2
        // it does.
        assertEquals(View.INVISIBLE, visibility(launch(), R.id.new_measures_txt));

        photo.setPhotoStatus(2);
        photo.setStatus(2);
        ApplicationBase.getDataContext().measurementPhotoSet.save(photo);
        assertEquals(View.VISIBLE, visibility(launch(), R.id.new_measures_txt));

        photo.setStatus(3);
        ApplicationBase.getDataContext().measurementPhotoSet.save(photo);
        // The photo is moved to status 3 and a plot with negative id -5 is stored; the text is
        // expected to be visible.
        plot("New", -5L, 0);
        assertEquals(View.VISIBLE, visibility(launch(), R.id.new_measures_txt));
    }

    // Sign out

    @Test
    public void logoutHidesBarAndUpdatesRouteButton() {
        login("ana");
        MainBase main = launch();

        main.findViewById(R.id.btn_logout).performClick();

        assertEquals(View.INVISIBLE, visibility(main, R.id.login_info_bar));
        assertFalse(enabled(main, R.id.main_start_route));
        assertFalse(ApplicationBase.getCurrentUser().isLogged());
        // The default true makes this fail unless logout wrote false under user_logged.
        assertFalse(ApplicationBase.preferences.getBoolean("user_logged", true));
    }

    @Test
    public void routeButtonStartsStartRoute() {
        login("ana");
        MainBase main = launch();
        main.findViewById(R.id.main_start_route).performClick();
        assertEquals(StartRoute.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // The sync button

    @Test
    public void syncAsksStoragePermissionThenStartsLogin() {
        login("ana");
        MainBase main = launch();

        // No storage permission is granted here, so the click asks for it under request code 9999
        // and disables sync, route and logout while waiting.
        main.findViewById(R.id.main_sync).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(9999, request.requestCode);
        assertFalse(enabled(main, R.id.main_sync));
        assertFalse(enabled(main, R.id.main_start_route));
        assertFalse(enabled(main, R.id.btn_logout));

        // The permission answer is delivered by calling the callback directly, with both
        // permissions granted.
        main.onRequestPermissionsResult(9999, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(enabled(main, R.id.main_sync));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        // Login is started under request code 0; with a logged-in user the action is check, and
        // pendingchanges is false because nothing unsent is stored.
        assertEquals(0, login.requestCode);
        assertEquals("check", login.intent.getStringExtra("action"));
        assertFalse(login.intent.getBooleanExtra("pendingchanges", true));
        // the app's channel was created on the way
        assertTrue(notifications().getNotificationChannel(app.getString(R.string.notification_channel_id)) != null);
    }

    @Test
    public void deniedPermissionReenablesButtonsWithoutLogin() {
        MainBase main = launch();
        main.findViewById(R.id.main_sync).performClick();

        main.onRequestPermissionsResult(9999, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(enabled(main, R.id.main_sync));
        assertTrue(enabled(main, R.id.btn_logout));
        // The flag is reset so a later sync click asks again.
        assertFalse(main.permissionRequested);
        // The only recorded start is the permission request itself; no Login follows a denial.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsStartLoginWithPendingChangesForNewUser() {
        plot("P1", 10L, 1);
        Measurement measurement = new Measurement();
        measurement.setId(-1L);
        ApplicationBase.getDataContext().measurementSet.save(measurement);

        MainBase main = syncWithChecksPassing(launch());

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // With no logged-in user, Login gets no action extra, and the measured plot plus a
        // negative-id measurement set pendingchanges to true.
        assertFalse(login.hasExtra("action"));
        assertTrue(login.getBooleanExtra("pendingchanges", false));
    }

    @Test
    public void notificationsOffGiveTheirDialog() {
        // Turns off all notifications for the app, so the sync checks stop at the notifications
        // dialog.
        shadowOf(notifications()).setNotificationsEnabled(false);
        MainBase main = syncWithChecksPassing(launch());

        assertEquals("Notifications off", latestDialogTitle());
        assertNull(shadowOf(main).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Accepting that dialog opens the notification settings for this package.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void channelTurnedOffStopsSyncWithoutDialog() {
        String id = app.getString(R.string.notification_channel_id);
        // Creates the app's channel beforehand with importance none, so the channel check fails.
        notifications().createNotificationChannel(
                new NotificationChannel(id, "off", NotificationManager.IMPORTANCE_NONE));

        MainBase main = syncWithChecksPassing(launch());

        // The sync flow leaves the existing channel at importance none and stops without a dialog
        // or a started activity.
        assertEquals(NotificationManager.IMPORTANCE_NONE, notifications().getNotificationChannel(id).getImportance());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unfinishedPlotsGiveTheDialogListingThem() {
        // Plots with measured -1 are listed in the dialog, while the one with measured 1 is left
        // out.
        plot("North", 10L, -1);
        plot("South", 11L, -1);
        plot("Done", 12L, 1);
        MainBase main = syncWithChecksPassing(launch());

        assertEquals("Unfinished plots", latestDialogTitle());
        // The expected text pins the exact separators, including the space before the second dash.
        assertEquals("Finish these plots before synchronizing:\n- North\n - South",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noNetworkGivesItsDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainBase main = syncWithChecksPassing(launch());

        assertEquals("No connection", latestDialogTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Login's results

    private Intent loginResult(int code) {
        // Builds a Login result whose extra, keyed by the constant_login_result string, carries a
        // result code.
        return new Intent().putExtra(app.getString(R.string.constant_login_result), code);
    }

    @Test
    public void loginOkWithEntitiesStartsSynchronize() {
        login("ana");
        MainBase main = launch();
        Intent data = new Intent()
                .putStringArrayListExtra("entitykeys", new ArrayList<>(Arrays.asList("1", "2")))
                .putStringArrayListExtra("entityvalues", new ArrayList<>(Arrays.asList("A", "B")))
                .putStringArrayListExtra("municipalitycodes", new ArrayList<>(Arrays.asList("9")))
                .putStringArrayListExtra("municipalitynames", new ArrayList<>(Arrays.asList("M")));

        // Request 0 is the Login request; an OK result copies entitykeys and entityvalues to
        // entity_keys and entity_values on a Synchronize started under request code 2.
        main.onActivityResult(0, Activity.RESULT_OK, data);

        ShadowActivity.IntentForResult sync = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Synchronize.class.getName(), sync.intent.getComponent().getClassName());
        assertEquals(2, sync.requestCode);
        assertEquals(Arrays.asList("1", "2"), sync.intent.getStringArrayListExtra("entity_keys"));
        assertEquals(Arrays.asList("A", "B"), sync.intent.getStringArrayListExtra("entity_values"));
        // When entity lists are present, the municipality lists given by Login are expected not to
        // be forwarded.
        assertFalse(sync.intent.hasExtra("municipality_codes"));
    }

    @Test
    public void loginOkWithMismatchedListsSendsEmptyMunicipalities() {
        MainBase main = launch();
        Intent data = new Intent()
                .putStringArrayListExtra("municipalitycodes", new ArrayList<>(Arrays.asList("1", "2")))
                .putStringArrayListExtra("municipalitynames", new ArrayList<>(Arrays.asList("A")));

        main.onActivityResult(0, Activity.RESULT_OK, data);

        Intent sync = shadowOf(main).getNextStartedActivity();
        // With two codes against one name, both municipality extras are still sent, but empty.
        assertTrue(sync.getStringArrayListExtra("municipality_codes").isEmpty());
        assertTrue(sync.getStringArrayListExtra("municipality_names").isEmpty());
    }

    @Test
    public void registerResultStartsLoginToRegister() {
        MainBase main = launch();
        // A first-user result with code 1 makes MainBase start Login again under request 0 with
        // action register.
        main.onActivityResult(0, Activity.RESULT_FIRST_USER, loginResult(1));

        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(0, again.requestCode);
        assertEquals("register", again.intent.getStringExtra("action"));
    }

    @Test
    public void firstUserCodesGiveTheirDialogs() {
        MainBase main = launch();
        String[] titles = {"Login", "Inactive user", "Update required", "No connection",
                "Season closed", "Not authorized"};
        // Codes 2 to 7 map in order to the titles, so code 4 reads titles[2], Update required;
        // none of them starts an activity.
        for (int code = 2; code <= 7; code++) {
            main.onActivityResult(0, Activity.RESULT_FIRST_USER, loginResult(code));
            assertEquals(titles[code - 2], latestDialogTitle());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void updateAcceptOpensTheStorePage() {
        MainBase main = launch();
        main.onActivityResult(0, Activity.RESULT_FIRST_USER, loginResult(4));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Code 4's accept opens the store page for this app's package.
        assertEquals("market://details?id=com.sylerio.plaguemanagement",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void badPasswordGivesDialogWhoseAcceptOpensLoginAgain() {
        MainBase main = launch();
        // A cancelled result with code 8 gives the Login failed dialog, and its accept starts
        // Login again under request 0.
        main.onActivityResult(0, Activity.RESULT_CANCELED, loginResult(8));
        assertEquals("Login failed", latestDialogTitle());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(0, again.requestCode);
    }

    @Test
    public void invalidUserGivesToastAndPlainBackNothing() {
        MainBase main = launch();
        // A cancelled result with no data shows nothing; code 9 shows a toast instead of a dialog.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        main.onActivityResult(0, Activity.RESULT_CANCELED, loginResult(9));
        assertEquals("Unknown user.", ShadowToast.getTextOfLatestToast());
    }

    // The recovery and version-notes hooks, as a subclass turns them on

    public static class RecoveringMain extends MainBase {
        /**
         * RecoveringMain is public and static so Robolectric can build it as it builds MainBase;
         * both hooks return true.
         */
        @Override
        public boolean isVersionNotesEnabled() {
            return true;
        }

        @Override
        public boolean shouldRecoverDatabase() {
            return true;
        }
    }

    @Test
    public void versionNotesDoNotShowAgainIsKept() {
        login("ana");
        plot("P1", 10L, 0);
        // With version notes on, setup shows the Warning dialog; the do-not-show-again text is
        // clicked before accept so the choice is stored.
        Robolectric.buildActivity(RecoveringMain.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        dialog.findViewById(R.id.doNotShowAgainText).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(ApplicationBase.getShowVersionNotes());
        Robolectric.buildActivity(RecoveringMain.class).setup();
        // The second launch shows no new dialog, so the latest one is still the first.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recoveryPromptContinueRecoversThenLogsIn() {
        login("ana");
        plot("P1", 10L, 0);
        // Version notes are turned off first so the only dialog is the recovery prompt.
        ApplicationBase.setShowVersionNotes(false);
        RecoveringMain main = Robolectric.buildActivity(RecoveringMain.class).setup().get();
        syncWithChecksPassing(main);

        assertEquals("Local data will be recovered before logging in.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult recover = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecoverDataBase.class.getName(), recover.intent.getComponent().getClassName());
        // Request code 4 marks a recovery asked for before logging in; its OK result starts Login.
        assertEquals(4, recover.requestCode);

        main.onActivityResult(4, Activity.RESULT_OK, null);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginOkWithPendingRecoveryGoesThroughRecoverDataBase() {
        login("ana");
        plot("P1", 10L, 0);
        ApplicationBase.setShowVersionNotes(false);
        RecoveringMain main = Robolectric.buildActivity(RecoveringMain.class).setup().get();
        // With recovery pending, an OK Login result with an empty intent starts RecoverDataBase
        // under request code 3 instead of Synchronize.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult recover = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecoverDataBase.class.getName(), recover.intent.getComponent().getClassName());
        assertEquals(3, recover.requestCode);
        assertTrue(recover.intent.getStringArrayListExtra("municipality_codes").isEmpty());

        Intent data = new Intent()
                .putStringArrayListExtra("entity_keys", new ArrayList<>(Arrays.asList("7")))
                .putStringArrayListExtra("entity_values", new ArrayList<>(Arrays.asList("E")));
        // The entity lists RecoverDataBase returns are passed on to Synchronize, and the recovery
        // is recorded on ApplicationBase.
        main.onActivityResult(3, Activity.RESULT_OK, data);

        assertTrue(ApplicationBase.getDatabaseRecovered());
        Intent sync = shadowOf(main).getNextStartedActivity();
        assertEquals(Synchronize.class.getName(), sync.getComponent().getClassName());
        assertEquals(Arrays.asList("7"), sync.getStringArrayListExtra("entity_keys"));
    }

    /** Runs RecoverDataBase and hands its answer to the main screen under the request code. */
    private static void recover(MainBase main, int requestCode) {
        // RecoverDataBase is built with no intent; the result code and intent it set are handed to
        // MainBase as that request's answer.
        RecoverDataBase screen = Robolectric.buildActivity(RecoverDataBase.class).setup().get();
        main.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void recoveryByAnotherUserWarnsOrLogsOut() {
        // Sync data saved for eva while ana is logged in makes the recovery belong to another
        // user.
        SynchronizationData data = new SynchronizationData();
        data.userName = "eva";
        data.synchronizationDate = new Date();
        ApplicationBase.getDataContext().synchronizationDataSet.save(data);
        login("ana");
        MainBase main = launch();
        // Under request 4, before login, this gives the recover-user error dialog; under request
        // 3, after login, it logs the user out and hides the login bar.
        recover(main, 4);
        assertEquals(main.getString(R.string.recover_user_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        recover(main, 3);
        assertFalse(ApplicationBase.getCurrentUser().isLogged());
        assertEquals(View.INVISIBLE, visibility(main, R.id.login_info_bar));
    }
}
