package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.User;

import common.core.base.LocationListener;

/**
 * Application state shared by every screen: the application context, the preferences, the data
 * context and the session user. The user is kept in the preferences so a session outlives the
 * process.
 */
public class ApplicationBase extends android.app.Application {

    private static final String PREF_USER_LOGIN = "user_login";
    private static final String PREF_USER_PASSWORD = "user_password";
    private static final String PREF_USER_LOGGED = "user_logged";
    private static final String PREF_SHOW_VERSION_NOTES = "show_version_notes";

    private static Context appContext;
    private static DataContext dataContext;
    private static User currentUser;

    public static SharedPreferences preferences;

    // One shared GPS listener under the two names the screens use, with a user counter each.
    private static LocationManager locationManager;
    public static LocationListener locator;
    public static LocationListener locationListener;
    public static int locatorRequestCount;
    public static int locatorListeners;

    public String notificationChannelId;

    /** Runs the map's plot-info requests. */
    public app.map.data.request.RequestManager requestManager = new app.map.data.request.RequestManager();

    @Override
    public void onCreate() {
        super.onCreate();
        // Static state belongs to this application instance: a new instance starts from scratch.
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        dataContext = null;
        currentUser = null;
        locationManager = null;
        locator = null;
        locationListener = null;
        locatorRequestCount = 0;
        locatorListeners = 0;
        initialize();
    }

    /**
     * Opens the data context and loads the session user. Runs once per application instance.
     */
    public void initialize() {
        if (dataContext == null) {
            dataContext = new DataContext(appContext);
        }
        if (currentUser == null) {
            currentUser = new User();
            currentUser.setLogin(preferences.getString(PREF_USER_LOGIN, null));
            currentUser.setPassword(preferences.getString(PREF_USER_PASSWORD, null));
            currentUser.setLogged(preferences.getBoolean(PREF_USER_LOGGED, false));
        }
    }

    /**
     * Creates the app's notification channel (again). A channel the user turned off stays off.
     */
    public void resetNotificationChannel() {
        String id = getString(R.string.notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mgr.createNotificationChannel(new NotificationChannel(id,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationChannelId = id;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static DataContext getDataContext() {
        return dataContext;
    }

    // No static getUser(): it would clash with ContextWrapper.getUser(); callers use this one.
    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Makes the given user the session user and stores it.
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
        preferences.edit()
                .putString(PREF_USER_LOGIN, user.getLogin())
                .putString(PREF_USER_PASSWORD, user.getPassword())
                .putBoolean(PREF_USER_LOGGED, user.isLogged())
                .commit();
    }

    /**
     * Ends the session. The login name stays, so the user can be offered again at sign-in.
     */
    public static void logout() {
        currentUser.setPassword(null);
        currentUser.setLogged(false);
        setCurrentUser(currentUser);
    }

    public static boolean getDatabaseRecovered() {
        return preferences.getBoolean("data_base_recovered", false);
    }

    public static boolean getShowVersionNotes() {
        return preferences.getBoolean(PREF_SHOW_VERSION_NOTES, true);
    }

    public static void setShowVersionNotes(boolean show) {
        preferences.edit().putBoolean(PREF_SHOW_VERSION_NOTES, show).commit();
    }

    /**
     * Scheme, host and port of the server: the "server_url" preference, else config_url_server.
     */
    public static String getServerUrl() {
        return preferences.getString("server_url", appContext.getString(R.string.config_url_server));
    }

    /**
     * Id of the last measurement downloaded, 0 before the first download.
     */
    public static Long getLastSyncMeasurementId() {
        return preferences.getLong("last_measurement", 0L);
    }

    /**
     * True when the data context is open, opening it first when needed.
     */
    public static boolean checkDataContext(Activity activity) {
        if (dataContext == null) {
            ((ApplicationBase) activity.getApplication()).initialize();
        }
        return dataContext != null;
    }

    /**
     * A measurement is saved into the data context, so it must be open.
     */
    public static boolean canSaveMeasurement(Activity activity) {
        return checkDataContext(activity);
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    public static void initLocationManager(Activity activity) {
        locationManager = (LocationManager) activity.getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
    }

    /**
     * Starts the shared listener and counts one more user.
     */
    public static void startLocator() {
        if (locationManager == null) {
            return;
        }
        if (locationListener == null) {
            locationListener = new LocationListener(locationManager);
            locator = locationListener;
        }
        locationListener.start();
        locatorListeners++;
        locatorRequestCount++;
    }

    /**
     * Users of the shared listener; 0 while it is stopped, whoever stopped it.
     */
    public static int getLocatorListeners() {
        return locationListener != null && locationListener.isStarted() ? locatorListeners : 0;
    }

    /**
     * The latest fix of the shared listener, or null.
     */
    public static Location getCurrentLocation() {
        return locationListener != null ? locationListener.getLocation() : null;
    }
}
