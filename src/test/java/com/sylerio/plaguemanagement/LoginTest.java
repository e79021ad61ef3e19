/*
 * Robolectric tests of the login flow from the main screen against the server that
 * ServerTestSupport provides. Each test calls main.startLogin, then the login helper picks up the
 * Login activity MainBase started, fills user, password and device name, presses accept and lets
 * queued work run. If Login finished, the helper feeds its result back to MainBase as
 * onActivityResult would. The assertions then read the main screen, the dialogs and toasts shown,
 * the next started activity and stored sync data.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sylerio.plaguemanagement.model.entities.SynchronizationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestSupport {

    private MainBase main;

    @Before
    public void openMain() {
        main = Robolectric.buildActivity(MainBase.class).setup().get();
    }

    /** Runs the Login that MainBase started and hands its result back to MainBase. */
    private Login login(String user, String password, String deviceName) {
        // Works only right after main.startLogin or after a result that made MainBase start Login
        // again, since it takes the next activity MainBase started.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), request.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, request).setup().get();
        ((TextView) login.findViewById(R.id.login_user)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        ((TextView) login.findViewById(R.id.DeviceName)).setText(deviceName);
        login.findViewById(R.id.login_accept).performClick();
        idle();
        // When Login stays open, as with an invalid device name, nothing is passed back and the
        // caller can keep using the returned screen.
        if (login.isFinishing()) {
            shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
        return login;
    }

    private String dialogMessage() {
        // Reads the message view of the latest dialog, so it fails if no dialog with a standard
        // message view was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void goodLoginShowsUserAndStartsSynchronize() {
        main.startLogin();
        login("ana", "ana123", null);

        assertEquals(main.getString(R.string.user_logged_in, "ana"), ((TextView) main.findViewById(R.id.user_logged)).getText().toString());
        Intent sync = shadowOf(main).getNextStartedActivity();
        assertEquals(Synchronize.class.getName(), sync.getComponent().getClassName());
        // The expected codes, names and the two municipalities saved for ana are what this test
        // expects the test server to answer for that user.
        assertEquals(Arrays.asList("50297", "50298"), sync.getStringArrayListExtra("municipality_codes"));
        assertEquals(Arrays.asList("Zuera", "Villanueva"), sync.getStringArrayListExtra("municipality_names"));
        SynchronizationData data = ApplicationBase.getDataContext().getSynchronizationData("ana");
        assertEquals(2, data.getMunicipalities().size());
    }

    @Test
    public void refusedLoginsGiveTheirMessages() {
        main.startLogin();
        // The three refusals run one after another on the same main screen; each startLogin begins
        // a fresh Login.
        login("ana", "wrong", null);
        assertEquals(main.getString(R.string.login_bad_credentials_msg), dialogMessage());

        main.startLogin();
        login("nobody", "x", null);
        assertEquals(main.getString(R.string.login_invalid_user), ShadowToast.getTextOfLatestToast());

        main.startLogin();
        login("ines", "ines123", null);
        assertEquals(main.getString(R.string.login_inactive_msg), dialogMessage());
        assertFalse(ApplicationBase.getCurrentUser().isLogged());
    }

    @Test
    public void serverDownGivesNoConnectionDialog() {
        // With the server stopped, the request cannot connect and MainBase is expected to show its
        // no-connection dialog.
        server.stop();
        main.startLogin();
        login("ana", "ana123", null);
        assertEquals(main.getString(R.string.login_noconnection_msg), dialogMessage());
    }

    @Test
    public void newDeviceIsRegisteredWithItsName() {
        main.startLogin();
        login("rosa", "rosa123", null);

        // MainBase asks again, now for the device name too.
        Login register = login("rosa", "rosa123", "");
        assertFalse(register.isFinishing());
        assertEquals(main.getString(R.string.register_name_invalid), ShadowToast.getTextOfLatestToast());

        ((TextView) register.findViewById(R.id.DeviceName)).setText("Tablet 1");
        register.findViewById(R.id.login_accept).performClick();
        idle();
        assertEquals(Login.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(ApplicationBase.getCurrentUser().isLogged());
        assertEquals(Arrays.asList("50297"), shadowOf(register).getResultIntent().getStringArrayListExtra("municipalitycodes"));
    }
}
