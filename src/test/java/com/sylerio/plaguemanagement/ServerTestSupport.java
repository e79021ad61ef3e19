package com.sylerio.plaguemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylerio.plaguemanagement.model.entities.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

/**
 * Starts the local server (stubs/server) on a free localhost port and points the app at it.
 * Background tasks run at once; idle() delivers their results.
 */
public abstract class ServerTestSupport {

    public Server server;

    @Before
    public void startServer() throws Exception {
        server = new Server(0, "stubs/server/data.json", "stubs/server/users.json");
        ApplicationBase.preferences.edit().putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void signIn(String login, String password) {
        User user = new User();
        user.setLogin(login);
        user.setPassword(password);
        user.setLogged(true);
        ApplicationBase.setCurrentUser(user);
    }
}
