/*
 * Drives the app's main screen. It wires the route, sync and logout buttons, and a tap on sync
 * starts a chain: storage permission request, startup checks, login, then database recovery or
 * synchronization. Results come back through onActivityResult, keyed by the request code of each
 * startActivityForResult call (0 login, 2 synchronize, 3 recovery, 4). The login's chosen
 * municipalities or entities travel onward as parallel key and value lists. The view fields,
 * permissionRequested and hasPendingChanges are shared across these callbacks, and
 * isVersionNotesEnabled and shouldRecoverDatabase return false here, so the version-notes and
 * recovery steps run only when a subclass overrides them.
 */
package com.sylerio.plaguemanagement;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.common.util.AppUtils;
import app.common.util.BadCredentialsAcceptListener;
import app.common.util.DoNotShowAgainClickListener;
import app.common.util.LoginUpdateAcceptListener;
import app.common.util.LoginUpdateDeclineListener;
import app.common.util.NotificationsDisabledCancelAction;
import app.common.util.OpenNotificationSettingsAction;
import app.common.util.RecoveryCancelAction;
import app.common.util.RecoveryContinueAction;
import app.common.util.VersionNotesAcceptAction;

import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.mobandme.ada.Entity;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;

import java.util.ArrayList;
import java.util.List;

public class MainBase extends AppCompatActivity {

    /**
     * Cast from getApplication() in onCreate; onDestroy deletes its notification channel and then
     * clears this reference.
     */
    public Application application;

    public ViewGroup loginInfoBar;
    public TextView userLoggedText;
    public View logoutButton;
    public View startRouteButton;
    public View syncButton;
    /**
     * Set while a storage permission request is open, so another tap on sync does not request
     * again; cleared on denial or when the startup checks begin.
     */
    public boolean permissionRequested = false;
    /**
     * Recomputed on each resume by updatePendingChangesFlag and sent to the login screen as the
     * pendingchanges extra.
     */
    public boolean hasPendingChanges = false;
    public String notificationChannelId;
    /**
     * Makes the version-notes check run only once per activity instance, on the first onResume.
     */
    public boolean versionNotesShown = false;

    /**
     * Tells which pair of extra names carries the keys and display values of the user's selection.
     */
    public enum SelectionType {
        MUNICIPALITY,
        ENTITY
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Ha retornado del Login
                if (resultCode == RESULT_OK) {
                    // Ha iniciado sesión correctamente
                    SelectionType selectionType = null;
                    // Both lists stay null when the key extra arrives without its matching value
                    // extra.
                    ArrayList<String> keys = null;
                    ArrayList<String> values = null;

                    // Entity extras take precedence over municipality extras when both are
                    // present.
                    if (data.hasExtra("entitykeys")) {
                        selectionType = SelectionType.ENTITY;
                        if (data.hasExtra("entityvalues")) {
                            keys = new ArrayList<String>();
                            keys.addAll(data.getStringArrayListExtra("entitykeys"));
                            values = new ArrayList<String>();
                            values.addAll(data.getStringArrayListExtra("entityvalues"));
                            // Lists of different lengths cannot be paired key to value, so both
                            // are dropped; for example, 3 codes and 2 names end up as an empty
                            // municipality selection in the fallback below.
                            if (keys.size() != values.size()) {
                                keys = null;
                                values = null;
                            }
                        }
                    } else if (data.hasExtra("municipalitycodes")) {
                        selectionType = SelectionType.MUNICIPALITY;
                        if (data.hasExtra("municipalitynames")) {
                            keys = new ArrayList<String>();
                            keys.addAll(data.getStringArrayListExtra("municipalitycodes"));
                            values = new ArrayList<String>();
                            values.addAll(data.getStringArrayListExtra("municipalitynames"));
                            if (keys.size() != values.size()) {
                                keys = null;
                                values = null;
                            }
                        }
                    }

                    // Refreshes the user bar so it shows the login that just succeeded.
                    updateLoginInfo();

                    // A missing or empty selection becomes empty lists typed as MUNICIPALITY, so
                    // the next screen still receives non-null selection extras.
                    if (values == null || values.isEmpty()) {
                        values = new ArrayList<>();
                        keys = new ArrayList<>();
                        selectionType = SelectionType.MUNICIPALITY;
                    }

                    // Recovery is tried before synchronizing when shouldRecoverDatabase allows it.
                    startRecoveryOrSynchronize(values, keys, selectionType);
                } else if (resultCode == RESULT_FIRST_USER) {
                    // A missing extra yields 0, which matches a branch only if one of the result
                    // strings below is "0".
                    int result = data.getIntExtra(getString(R.string.constant_login_result), 0);

                    // The result codes are kept as string resources and parsed here;
                    // Integer.valueOf throws NumberFormatException if any of them is not numeric.
                    int registerResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_register));
                    int freeResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_free));
                    int inactiveResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_inactive));
                    int updateResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_update));
                    int noConnectionResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_no_connection));
                    int harvestFinishedResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_harvest_finished));
                    int unauthorizedResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_result_user_unauthorized));

                    // At most one branch matches; an unrecognised code shows nothing.
                    if (result == registerResult) {
                        //User is new
                        Intent intent = new Intent();
                        intent.setClass(MainBase.this, Login.class);
                        // Reopens login in register mode with request code 0, so its result comes
                        // back through this same case.
                        intent.putExtra("action", "register");
                        startActivityForResult(intent, 0);
                    } else if (result == freeResult) {
                        AppUtils.showMessageDialog(this, R.string.login_free_title, R.string.login_free_msg);
                    } else if (result == inactiveResult) {
                        //User is not active
                        AppUtils.showMessageDialog(this, R.string.login_inactive_title, R.string.login_inactive_msg);
                    } else if (result == updateResult) {
                        //An update is needed
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                AppUtils.getAlertDialogThemeResource());
                        builder.setTitle(R.string.login_update_title);
                        builder.setMessage(R.string.login_update_msg);
                        builder.setPositiveButton(android.R.string.yes,
                                new LoginUpdateAcceptListener(this));
                        builder.setNegativeButton(android.R.string.no,
                                new LoginUpdateDeclineListener(this));
                        builder.create();
                        builder.show();
                    } else if (result == noConnectionResult) {
                        //No hay conexión
                        AppUtils.showMessageDialog(this, R.string.login_noconnection_title, R.string.login_noconnection_msg);
                    } else if (result == harvestFinishedResult) {
                        //Recolección cerrada
                        AppUtils.showMessageDialog(this, R.string.login_harvest_finished_title,
                                R.string.login_harvest_finished_msg);
                    } else if (result == unauthorizedResult) {
                        //User is not permitted
                        AppUtils.showMessageDialog(this, R.string.login_user_unauthorized_title,
                                R.string.login_user_unauthorized_msg);
                    }
                } else if (resultCode == RESULT_CANCELED && data != null && data.hasExtra(
                        getString(R.string.constant_login_result))) {
                    // Reached only when the login was cancelled but still reported a result code;
                    // a plain cancel without that extra does nothing.
                    int result = data.getIntExtra(getString(R.string.constant_login_result), 0);
                    int badPasswordResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_password_no_ok));
                    int invalidUserResult = Integer.valueOf(getBaseContext().getString(
                            R.string.constant_login_user_invalid));

                    if (result == badPasswordResult) {
                        //Password is incorrect
                        updateLoginInfo();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                AppUtils.getAlertDialogThemeResource());
                        builder.setTitle(R.string.login_bad_credentials_title);
                        builder.setMessage(R.string.login_bad_credentials_msg);

                        builder.setPositiveButton(android.R.string.yes,
                                new BadCredentialsAcceptListener(this));
                        builder.create();
                        builder.show();
                    } else if (result == invalidUserResult) {
                        //User is not identified
                        Toast.makeText(getBaseContext(), getString(R.string.login_invalid_user),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The synchronize result needs no handling; onResume recomputes the pending-changes
            // label when this screen returns.
            case 2: //Synchronize ended
                break;
            case 3: { //La base de datos se ha recuperado
                if (resultCode == RESULT_OK) {
                    // If neither extra pair is present, all three stay null and startSynchronize
                    // sends no selection extras.
                    SelectionType selectionType = null;
                    ArrayList<String> keys = null;
                    ArrayList<String> values = null;

                    if (data != null) {
                        if (data.hasExtra("municipality_codes") && data.hasExtra(
                                "municipality_names")) {
                            selectionType = SelectionType.MUNICIPALITY;
                            keys = data.getStringArrayListExtra("municipality_codes");
                            values = data.getStringArrayListExtra("municipality_names");
                        } else if (data.hasExtra("entity_keys") && data.hasExtra("entity_values")) {
                            selectionType = SelectionType.ENTITY;
                            keys = data.getStringArrayListExtra("entity_keys");
                            values = data.getStringArrayListExtra("entity_values");
                        }
                    }

                    // commit writes synchronously, so the data_base_recovered flag is stored
                    // before the synchronize screen starts.
                    SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
                    editor.putBoolean("data_base_recovered", true);
                    editor.commit();

                    startSynchronize(values, keys, selectionType);
                } else if (data != null && data.getBooleanExtra("result_logged_user_not_owner",
                        false)) {
                    // The recovery screen reported that the logged-in user does not own the local
                    // data, so the session is closed and the bar hidden.
                    ApplicationBase.logout();
                    updateLoginInfo();
                }
                break;
            }
            case 4: {
                if (resultCode == Activity.RESULT_OK) { // Se ha completado el proceso con éxito
                    startLogin();
                } else if (resultCode > 0) {
                    AppUtils.showDialog(this, getString(R.string.warning_title),
                            getString(R.string.recover_user_error_message), null, null, null,
                            getString(R.string.dialog_ok), null, null, false, null, null, null);
                }
            }
        }
    }

    /**
     * Opens the recovery screen only when recovery is enabled, not yet recorded and local data
     * exists; otherwise it goes straight to synchronizing with the same selection.
     */
    public void startRecoveryOrSynchronize(ArrayList<String> values, ArrayList<String> keys,
                                           SelectionType type) {
        if (shouldRecoverDatabase() && !ApplicationBase.getDatabaseRecovered()
                && ApplicationBase.getDataContext().hasDataAvailable()) {
            Intent intent = new Intent();
            intent.setClass(MainBase.this,
                    RecoverDataBase.class);
            // The selection is forwarded only when values and type are set; keys go as they are.
            // The extra names must match the ones read in case 3.
            if (values != null && type != null) {
                if (type == SelectionType.MUNICIPALITY) {
                    intent.putStringArrayListExtra("municipality_codes", keys);
                    intent.putStringArrayListExtra("municipality_names", values);
                } else if (type == SelectionType.ENTITY) {
                    intent.putStringArrayListExtra("entity_keys", keys);
                    intent.putStringArrayListExtra("entity_values", values);
                }
            }
            // Request code 3 routes the outcome to case 3 of onActivityResult, which then starts
            // synchronizing.
            startActivityForResult(intent, 3);
        } else {
            startSynchronize(values, keys, type);
        }
    }

    /**
     * Sends the selection under the same extra names used for the recovery screen, and only when
     * both values and type are set.
     */
    public void startSynchronize(ArrayList<String> values, ArrayList<String> keys,
                                 SelectionType type) {
        Intent intent = new Intent();
        intent.setClass(MainBase.this, Synchronize.class);
        if (values != null && type != null) {
            if (type == SelectionType.MUNICIPALITY) {
                intent.putStringArrayListExtra("municipality_codes", keys);
                intent.putStringArrayListExtra("municipality_names", values);
            } else if (type == SelectionType.ENTITY) {
                intent.putStringArrayListExtra("entity_keys", keys);
                intent.putStringArrayListExtra("entity_values", values);
            }
        }
        // Running a sync directly also sets data_base_recovered when recovery is enabled and not
        // yet recorded.
        if (shouldRecoverDatabase() && !ApplicationBase.getDatabaseRecovered()) {
            SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
            editor.putBoolean("data_base_recovered", true);
            editor.commit();
        }
        // Request code 2 reaches case 2, which does nothing with the result.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel id is needed by runStartupChecks to test whether the app's notification
        // channel is enabled.
        notificationChannelId = getString(R.string.notification_channel_id);
        setContentView(R.layout.main);
        application = (Application) getApplication();
        application.initialize();
        hasPendingChanges = false;

        startRouteButton = findViewById(R.id.main_start_route);
        // Usable when a user is logged in or plots are stored locally; updateLoginInfo
        // re-evaluates this later.
        startRouteButton.setEnabled(hasUserOrPlots());
        syncButton = findViewById(R.id.main_sync);

        startRouteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent routeIntent = new Intent();
                routeIntent.setClass(MainBase.this, StartRoute.class);
                startActivity(routeIntent);
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Sync does not start here: it first asks for storage permissions, and the login
                // and sync chain continues from runStartupChecks.
                requestStoragePermissions();
            }
        });

        // Logging out only clears the session and refreshes the bar; no screen is opened.
        final View.OnClickListener logout = new View.OnClickListener() {
            public void onClick(View v) {
                ApplicationBase.logout();
                updateLoginInfo();
            }
        };

        logoutButton = findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(logout);

        loginInfoBar = (ViewGroup) findViewById(R.id.login_info_bar);
        userLoggedText = (TextView) findViewById(R.id.user_logged);

        // If the package lookup fails, the error is printed and the version label keeps its state
        // from the layout.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.app_version_text);
            version.setText(String.format(getString(R.string.app_version_text),
                    pInfo.versionName));
            version.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateLoginInfo();

    }

    /**
     * A logged-in user opens the login screen in check mode, otherwise it opens with no action
     * extra; either way the result returns through case 0.
     */
    public void startLogin() {
        Intent intent = new Intent();
        intent.setClass(MainBase.this, Login.class);

        if (ApplicationBase.getCurrentUser().isLogged()) {
            intent.putExtra("action", "check");
        }

        intent.putExtra("pendingchanges", hasPendingChanges);

        startActivityForResult(intent, 0);
    }

    public void requestStoragePermissions() {
        if (!permissionRequested) { // Do not request again if already requested
            String [] permissions;
            // API 17 and above request both read and write storage access; older versions request
            // write access only.
            if (Build.VERSION.SDK_INT > 16) {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            // The flag and the disabled buttons block repeated taps while the request is open;
            // runStartupChecks or the refusal path re-enable them.
            permissionRequested = true;
            if (syncButton != null) syncButton.setEnabled(false);
            if (startRouteButton != null) startRouteButton.setEnabled(false);
            if (logoutButton != null) logoutButton.setEnabled(false);
            // 9999 is the request code matched in onRequestPermissionsResult; the first callback
            // continues with the startup checks, the second restores the buttons and clears the
            // flag.
            AppUtils.requestPermissions(this, permissions, 9999, getString(R.string.dialog_permission_needed_title),
                    getString(R.string.dialog_permission_needed_message),
                    new AppUtils.Callback() {
                        @Override
                        public void onHandle(Object object) {
                            runStartupChecks();
                        }
                    },
                    new AppUtils.Callback() {
                        @Override
                        public void onHandle(Object object) {
                            updateButtonsEnabled();
                            permissionRequested = false;
                        }
                    });

        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            // Handles the request code used by requestStoragePermissions.
            case 9999: {
                boolean granted = true;
                // One denied permission is enough to take the refusal path.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    runStartupChecks();
                } else {
                    updateButtonsEnabled();
                    permissionRequested = false;
                }
                break;
            }
        }
    }

    /**
     * Re-enables the buttons, then checks notifications, plots with unfinished measurements,
     * network and recovery in that order; only the last step leads to login or the recovery
     * prompt.
     */
    public void runStartupChecks() {
        updateButtonsEnabled();
        permissionRequested = false;
        // notificationsReady turns true only when notifications are on for the app and its channel
        // is enabled, possibly after the channel is recreated.
        boolean notificationsEnabled = AppUtils.areNotificationsEnabled(this), notificationsReady = false;

        // With notifications off the chain stops at this dialog, whose actions receive this
        // activity.
        if (!notificationsEnabled) {
            NotificationsDisabledCancelAction action = new NotificationsDisabledCancelAction(this);
            AppUtils.showDialog(this,
                    getString(R.string.notifications_disabled_title),
                    getString(R.string.notifications_disabled_msg),
                    new OpenNotificationSettingsAction(this),
                    null,
                    action,
                    getString(R.string.go_to_notification_settings),
                    null, getString(R.string.alert_dialog_button_cancel),
                    false,
                    action,
                    null);
        } else {
            // Notifications are on for the app, so the specific channel is checked next.
            notificationsEnabled = AppUtils.isNotificationChannelEnabled(this, notificationChannelId);
            if (!notificationsEnabled) {
                // acción para corregir el problema
                application.resetNotificationChannel();
                // verificar si ha sido arreglado el problema
                notificationsEnabled = AppUtils.isNotificationChannelEnabled(this, notificationChannelId);
            }
            if (notificationsEnabled) {
                notificationsReady = true;
            }
        }

        // Without notifications ready nothing further happens until sync is tapped again.
        if (notificationsReady) {
            boolean pendingMeasures = false;
            String measures = "";

            try {
                // Plots with measured = -1 are listed in the pending-measures dialog; if the query
                // fails the error is printed and no plots are listed.
                List<Entity> listPlot = new Select().from(Plot.class)
                        .where("measured = -1")
                        .execute(ApplicationBase.getDataContext().plotSet);

                if (listPlot != null && listPlot.size() > 0) {
                    pendingMeasures = true;
                    for (Entity plot : listPlot) {
                        // Adds one " - name" line per plot; trim later removes the leading space
                        // and the last newline.
                        measures += " - " + ((Plot) plot).getName() + "\n";
                    }
                }

            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            // Pending measures stop the chain here: the user sees only an informational dialog,
            // and neither login nor sync starts.
            if (pendingMeasures) {
                showPendingMeasuresDialog(measures.trim());
            } else {
                if (AppUtils.isNetworkAvailable(this)) {
                    // Recovery is offered only when the network is available; the continue and
                    // cancel actions receive this activity.
                    if (needsDatabaseRecovery()) {
                        AppUtils.showDialog(this,
                                getString(R.string.warning_title),
                                getString(R.string.recovery_database_process_message),
                                new RecoveryContinueAction(this),
                                new RecoveryCancelAction(this),
                                null,
                                getString(R.string.alert_dialog_button_continue),
                                getString(R.string.dialog_cancel),
                                null,
                                false, null, null, null);
                    } else {
                        startLogin();
                    }
                } else {
                    AppUtils.showMessageDialog(this, R.string.noConnDialog_title, R.string.noConnDialog_msg);
                }
            }
        }
    }

    public void showPendingMeasuresDialog(String measures) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AppUtils.getAlertDialogThemeResource());

        builder.setTitle(R.string.alert_dialog_title_pending_unfinalized_measures);
        // The plot list is appended right after the localized message; no separator is added here.
        builder.setMessage(
                getString(R.string.alert_dialog_msg_pending_unfinalized_measures) + measures);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Either a logged-in user or at least one stored plot is enough to enable the route button.
     */
    public boolean hasUserOrPlots() {
        return (ApplicationBase.getCurrentUser() != null && ApplicationBase.getCurrentUser().isLogged()) ||
        ApplicationBase.getDataContext().getPlotCount() > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume only, the notes show when they are enabled, recovery is needed and
        // the stored preference still allows showing them.
        if (!versionNotesShown) {
            if (isVersionNotesEnabled() && needsDatabaseRecovery() && ApplicationBase.getShowVersionNotes()) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String msg = getString(R.string.recovery_database_warning_message);
                ssb.append(msg);
                String syncString = getString(R.string.button_sync).toLowerCase();
                // Finds the last case-insensitive occurrence of the sync button label in the
                // message and makes it bold.
                int index = msg.toLowerCase().lastIndexOf(syncString);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                ssb.setSpan(bss, index, index + syncString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The custom layout holds a do-not-show-again checkbox; tapping its label goes to
                // DoNotShowAgainClickListener, and the checkbox is passed to the OK action.
                View layout = getLayoutInflater().inflate(R.layout.version_notes, null);
                VersionNotesAcceptAction checker = null;
                if (layout != null) {
                    final CheckBox cb = (CheckBox)layout.findViewById(R.id.doNotShowAgainCb);
                    View cbLabel = layout.findViewById(R.id.doNotShowAgainText);
                    if (cbLabel != null) {
                        cbLabel.setOnClickListener(new DoNotShowAgainClickListener(this, cb));
                    }
                    checker = new VersionNotesAcceptAction(this, cb);
                }
                AppUtils.showDialog(this,
                        getString(R.string.warning_title),
                        ssb,
                        checker,
                        null,
                        null,
                        getString(R.string.dialog_ok),
                        null,
                        null,
                        false,
                        null,
                        layout,
                        null);
                versionNotesShown = true;
            } else {
                // Marked done even when the notes were not shown, so later resumes skip the check.
                versionNotesShown = true;
            }
        }
        try {
            // Reset before recomputing, because updatePendingChangesFlag can only set the flag to
            // true.
            hasPendingChanges = false;
            updatePendingChangesFlag();

            View msg = findViewById(R.id.new_measures_txt);

            // INVISIBLE keeps the label's space in the layout, so the screen does not shift when
            // it appears.
            if (!hasPendingChanges) {
                msg.setVisibility(View.INVISIBLE);
            } else {
                msg.setVisibility(View.VISIBLE);
            }

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the view and application references before the superclass finishes destroying the
        // activity.
        startRouteButton = null;
        syncButton = null;
        logoutButton = null;
        loginInfoBar = null;
        userLoggedText = null;
        notificationChannelId = null;
        if (application != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The app's channel is deleted when this screen is destroyed, and runStartupChecks
                // recreates it through resetNotificationChannel.
                NotificationManager mgr = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mgr != null && mgr.getNotificationChannel(application.notificationChannelId) != null) {
                    mgr.deleteNotificationChannel(application.notificationChannelId);
                }
            }
            application.notificationChannelId = null;
            application = null;
        }
        super.onDestroy();
    }

    /**
     * Subclass hook; returning false here skips the version-notes dialog in onResume.
     */
    public boolean isVersionNotesEnabled() {
        return false;
    }

    /**
     * Subclass hook; returning false here turns off the recovery branches in
     * startRecoveryOrSynchronize, startSynchronize and needsDatabaseRecovery.
     */
    public boolean shouldRecoverDatabase() {
        return false;
    }

    /**
     * True only when recovery is enabled and not yet recorded, local data exists and the current
     * user has a login; with shouldRecoverDatabase false the && short-circuits before the data
     * context is queried.
     */
    public boolean needsDatabaseRecovery() {
        boolean result = false;
        if (shouldRecoverDatabase()) {
            result = !ApplicationBase.getDatabaseRecovered();
        }
        return result && ApplicationBase.getDataContext().hasDataAvailable() && ApplicationBase.getCurrentUser() != null &&
                ApplicationBase.getCurrentUser().getLogin() != null;
    }

    /**
     * When logged in, shows the login name in the bar and enables the route button; otherwise
     * hides the bar and enables the route button only if plots are stored.
     */
    public void updateLoginInfo() {
        if (ApplicationBase.getCurrentUser() != null && ApplicationBase.getCurrentUser().isLogged()) {
            userLoggedText.setText(String.format(getString(R.string.user_logged_in),
                    ApplicationBase.getCurrentUser().getLogin()));
            loginInfoBar.setVisibility(View.VISIBLE);
            startRouteButton.setEnabled(true);
        } else {
            loginInfoBar.setVisibility(View.INVISIBLE);
            startRouteButton.setEnabled(hasUserOrPlots());
        }
    }

    /**
     * Restores the buttons disabled by requestStoragePermissions; the route button still depends
     * on hasUserOrPlots.
     */
    public void updateButtonsEnabled() {
        if (syncButton != null) syncButton.setEnabled(true);
        if (startRouteButton != null) startRouteButton.setEnabled(hasUserOrPlots());
        if (logoutButton != null) logoutButton.setEnabled(true);
    }

    /**
     * Sets hasPendingChanges to true when any of three checks finds rows, in order: measurements
     * with a negative swofi_id (only if some plot has measured = 1), photos with a negative
     * swofi_id and photo_status 2, then plots with a negative swofi_id.
     */
    public void updatePendingChangesFlag() throws AdaFrameworkException {
        // plots
        List<Entity> list = new Select().from(Plot.class).where("measured = 1").execute(
                ApplicationBase.getDataContext().plotSet);

        // If no plot has measured = 1, the empty plot list skips the measurement query and goes
        // straight to the photo check.
        if (list != null && list.size() > 0)
            list = new Select().from(Measurement.class).where("swofi_id < 0").execute(
                    ApplicationBase.getDataContext().measurementSet);

        if (list != null && list.size() > 0) {
            hasPendingChanges = true;
        } else {
            // photoMeasurement
            list = new Select().from(MeasurementPhoto.class).where(
                    "(swofi_id < 0) AND (photo_status = 2)").execute(
                    ApplicationBase.getDataContext().measurementPhotoSet);

            if (list != null && !list.isEmpty()) {
                hasPendingChanges = true;
            }

            // Plots are queried only when no pending photo was found.
            if (!hasPendingChanges) {
                // plots
                list = new Select().from(Plot.class).where("swofi_id < 0").execute(
                        ApplicationBase.getDataContext().plotSet);

                if (list != null && !list.isEmpty()) {
                    hasPendingChanges = true;
                }
            }
        }
    }

}
