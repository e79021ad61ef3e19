/*
 * Runs a sign-in by posting the device details and credentials on a background task, then turns
 * the server's answer into an activity result. Every path ends in LoginTask, which starts either
 * right away from onCreate for the check action or from accept once the form passes; accept may
 * first ask for confirmation. On success the user becomes the session user, and the user's
 * municipalities and entities are stored through storeSynchronizationData and sent back in the
 * result extras. The activity finishes as soon as a task reports back.
 */
package com.sylerio.plaguemanagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Device;
import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.User;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.validators.ValidationResult;

import common.app.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Sign-in screen. Sends the device registration (Device) with the user's credentials to the
 * server and returns to MainBase (request 0): RESULT_OK with the user's entities or
 * municipalities, RESULT_FIRST_USER with the server's result, or RESULT_CANCELED for a wrong
 * password or an unknown user. With action "check" the logged user is checked again without a
 * prompt; with action "register" the device name is asked for as well.
 */
public class Login extends AppCompatActivity {

    /**
     * Intent extra "action": null for a plain sign-in, "register" to show and validate the device
     * name, and "check" to sign the stored user in again at once.
     */
    public String action;
    /**
     * Set by the caller; it only matters when a different user signs in, where it triggers the
     * confirmation in accept.
     */
    public boolean pendingChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setTitle(R.string.login_title);

        action = getIntent().getStringExtra("action");
        pendingChanges = getIntent().getBooleanExtra("pendingchanges", false);

        // The stored login prefills the user box; the password is never prefilled.
        User user = ApplicationBase.getCurrentUser();
        if (user.getLogin() != null) {
            ((TextView) findViewById(R.id.login_user)).setText(user.getLogin());
        }
        if ("register".equals(action)) {
            findViewById(R.id.DeviceName).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.login_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        // The check sends the stored login and password without waiting for input; the task's
        // onPostExecute then finishes the activity.
        if ("check".equals(action)) {
            new LoginTask(user.getLogin(), user.getPassword(), newDevice()).execute();
        }
    }

    /**
     * Checks the form; a different user signing in over unsent changes is asked first.
     */
    public void accept() {
        // The login is trimmed, but the password is sent exactly as typed, spaces included.
        final String login = ((TextView) findViewById(R.id.login_user)).getText().toString().trim();
        final String password = ((TextView) findViewById(R.id.login_password)).getText().toString();
        final Device device = newDevice();

        // Only registration validates the device. The first validation error is shown both on the
        // device name box and as a toast, and nothing is sent.
        if ("register".equals(action)) {
            device.bind(this);
            List<ValidationResult> errors = device.getValidationResult();
            if (!errors.isEmpty()) {
                String message = getString(errors.get(0).messageResourceId);
                ((TextView) findViewById(R.id.DeviceName)).setError(message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }

        String current = ApplicationBase.getCurrentUser().getLogin();
        // Asks only when unsent changes exist and the typed login differs from the stored one; the
        // same user, or no stored user, signs in straight away. Answering no just closes the
        // prompt and leaves the form as it is.
        if (pendingChanges && current != null && !current.equals(login)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_pending_changes_title)
                    .setMessage(R.string.login_pending_changes_msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new LoginTask(login, password, device).execute();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return;
        }
        new LoginTask(login, password, device).execute();
    }

    /**
     * Identifies the device by its ANDROID_ID and the installed versionCode, falling back to
     * version 0 when the package info cannot be read.
     */
    public Device newDevice() {
        Device device = new Device();
        device.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            device.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            device.setAppVersion(0);
        }
        return device;
    }

    /**
     * Keeps the user's municipalities and entities as SynchronizationData; those already
     * synchronized stay marked.
     */
    public void storeSynchronizationData(String login, Device answer) {
        DataContext dataContext = ApplicationBase.getDataContext();
        SynchronizationData data = dataContext.getSynchronizationData(login);
        List<String> synchronizedCodes = new ArrayList<>();
        List<Long> synchronizedKeys = new ArrayList<>();
        // Collects the municipality codes and entity keys already synchronized, so the rebuilt
        // rows keep that mark; a user with no record yet starts a new one with nothing marked.
        if (data == null) {
            data = new SynchronizationData();
            data.userName = login;
        } else {
            if (data.getMunicipalities() != null) {
                for (MunicipalityData m : data.getMunicipalities()) {
                    // Boolean.TRUE.equals treats a null flag as not synchronized.
                    if (Boolean.TRUE.equals(m.municipalitySynchronized)) synchronizedCodes.add(m.municipalityCode);
                }
            }
            if (data.getEntityDataList() != null) {
                for (EntityData e : data.getEntityDataList()) {
                    if (Boolean.TRUE.equals(e.entitySynchronized)) synchronizedKeys.add(e.entityKey);
                }
            }
        }

        List<MunicipalityData> municipalities = new ArrayList<>();
        if (answer.getMunicipalityCodes() != null && answer.getMunicipalityNames() != null) {
            // Codes and names are paired by index up to the shorter list: 3 codes and 2 names give
            // 2 municipalities.
            for (int i = 0; i < answer.getMunicipalityCodes().size() && i < answer.getMunicipalityNames().size(); i++) {
                MunicipalityData m = new MunicipalityData(login, answer.getMunicipalityNames().get(i), answer.getMunicipalityCodes().get(i));
                m.municipalitySynchronized = synchronizedCodes.contains(m.municipalityCode);
                municipalities.add(m);
            }
        }
        List<EntityData> entities = new ArrayList<>();
        if (answer.getEntities() != null) {
            // The TreeMap orders the entities by key, so the stored order does not depend on the
            // map type of the server's answer.
            for (Map.Entry<String, String> e : new TreeMap<>(answer.getEntities()).entrySet()) {
                EntityData entity = new EntityData(login, e.getKey(), e.getValue());
                entity.entitySynchronized = synchronizedKeys.contains(entity.entityKey);
                entities.add(entity);
            }
        }
        // The former rows are replaced by the new lists.
        ObjectSet<Entity> former = new ObjectSet<>(Entity.class, dataContext);
        // Typed as Entity, the one set can hold both municipality and entity rows and delete them
        // all with a single save.
        if (data.getMunicipalities() != null) former.addAll(data.getMunicipalities());
        if (data.getEntityDataList() != null) former.addAll(data.getEntityDataList());
        for (Entity e : former) e.setStatus(Entity.STATUS_DELETED);
        former.save();

        data.setMunicipalities(municipalities);
        data.setEntityDataList(entities);
        // A record without an ID has never been saved, so it is inserted; otherwise it is updated.
        data.setStatus(data.getID() == null ? Entity.STATUS_NEW : Entity.STATUS_UPDATED);
        dataContext.synchronizationDataSet.save(data);
    }

    /**
     * Posts the Device with Basic authentication and hands the answer to the main screen.
     */
    public class LoginTask extends AsyncTask<Void, Void, Device> {

        /**
         * The credentials are fixed for each task, and an AsyncTask can execute only once, so
         * every sign-in builds a new task.
         */
        public final String login;
        public final String password;
        public final Device device;
        /**
         * Code parsed from string resources. It is set only when the request fails and is read by
         * onPostExecute when the answer is null.
         */
        public int failure;

        public LoginTask(String login, String password, Device device) {
            this.login = login;
            this.password = password;
            this.device = device;
        }

        @Override
        public Device doInBackground(Void... params) {
            HttpHeaders headers = new HttpHeaders();
            // Basic authentication carries the login and password in the Authorization header,
            // while the Device goes as the JSON body.
            headers.setAuthorization(new HttpBasicAuthentication(login, password));
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.setContentType(MediaType.APPLICATION_JSON);

            RestTemplate restTemplate = new RestTemplate();
            // Appended after RestTemplate's own converters, which are tried first.
            restTemplate.getMessageConverters().add(ConnectivityUtils.messageConverter);
            // The endpoint is the configurable server address followed by the API and devices
            // paths, joined as plain strings, so the slashes must come from the parts themselves.
            String url = ApplicationBase.getServerUrl() + getString(R.string.config_url_service_api)
                    + getString(R.string.config_url_service_devices);
            try {
                return restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(device, headers), Device.class).getBody();
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    // The result codes are stored in string resources as numbers in text, hence
                    // the parsing.
                    failure = Integer.parseInt(getString(R.string.constant_login_password_no_ok));
                } else if (e.getStatusCode() == HttpStatus.FORBIDDEN) {
                    failure = Integer.parseInt(getString(R.string.constant_login_user_invalid));
                } else {
                    failure = Integer.parseInt(getString(R.string.constant_login_result_no_connection));
                }
            } catch (RestClientException e) {
                failure = Integer.parseInt(getString(R.string.constant_login_result_no_connection));
            }
            return null;
        }

        @Override
        public void onPostExecute(Device answer) {
            Intent data = new Intent();
            String key = getString(R.string.constant_login_result);
            int ok = Integer.parseInt(getString(R.string.constant_login_result_ok));

            // A null answer means the request failed, so failure holds the code.
            if (answer == null) {
                data.putExtra(key, failure);
                // No connection leaves the session untouched and returns RESULT_FIRST_USER; only a
                // rejected password or user reaches the logout below.
                if (failure == Integer.parseInt(getString(R.string.constant_login_result_no_connection))) {
                    setResult(RESULT_FIRST_USER, data);
                } else {
                    // The stored session no longer holds: the user signs in again.
                    if (ApplicationBase.getCurrentUser().isLogged()
                            && login != null && login.equals(ApplicationBase.getCurrentUser().getLogin())) {
                        ApplicationBase.logout();
                    }
                    setResult(RESULT_CANCELED, data);
                }
            } else if (answer.getResult() != null && answer.getResult() != ok) {
                data.putExtra(key, answer.getResult().intValue());
                setResult(RESULT_FIRST_USER, data);
            } else {
                User user = new User();
                user.setLogin(login);
                user.setPassword(password);
                user.setLogged(true);
                // The session user is stored before the synchronization data, which is filed under
                // the same login.
                ApplicationBase.setCurrentUser(user);
                storeSynchronizationData(login, answer);

                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                // Entities take precedence: municipalities are returned only when the entity map
                // is null or empty. The entity lists are sorted by key, the same order
                // storeSynchronizationData uses.
                if (answer.getEntities() != null && !answer.getEntities().isEmpty()) {
                    for (Map.Entry<String, String> e : new TreeMap<>(answer.getEntities()).entrySet()) {
                        keys.add(e.getKey());
                        values.add(e.getValue());
                    }
                    data.putStringArrayListExtra("entitykeys", keys);
                    data.putStringArrayListExtra("entityvalues", values);
                } else if (answer.getMunicipalityCodes() != null && answer.getMunicipalityNames() != null) {
                    keys.addAll(answer.getMunicipalityCodes());
                    values.addAll(answer.getMunicipalityNames());
                    data.putStringArrayListExtra("municipalitycodes", keys);
                    data.putStringArrayListExtra("municipalitynames", values);
                }
                setResult(RESULT_OK, data);
            }
            // Every branch ends here, returning the result to the screen that started this one.
            finish();
        }
    }
}
