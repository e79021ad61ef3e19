/*
 * Runs a synchronization with the server in two stages on background threads. SyncTask first posts
 * the local rows stored with a negative swofi_id and rewrites each stored row with the server's
 * id. Plots go first, then measurements, which are pointed at their plots' new ids, then saved
 * photos as raw bytes. It then downloads twelve collections, narrowed to the intent's entity keys
 * or otherwise to its municipality codes. Only when upload and download both finish does
 * onPostExecute store them in one transaction, mark the selection synchronized and start
 * MeasurementsTask for every stored plot. Both tasks end in showResult.
 */
package com.sylerio.plaguemanagement;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.sync.measurements.MeasurementSyncTask;
import common.app.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Synchronization screen (MainBase request 2). Sends the local changes (new plots, measurements
 * and their photos, which take their server ids), downloads the selection's routes, plots and
 * catalogues, replaces the stored ones with them, records the synchronized municipalities or
 * entities and then downloads the plots' measurements (MeasurementsTask). A failed connection
 * leaves the stored data as they were.
 */
public class Synchronize extends AppCompatActivity {

    /**
     * Looked up in onCreate before the task starts; both tasks write to them.
     */
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView statusView;
    public View closeButton;

    /**
     * Either list may be null when the intent lacks it. get prefers entityKeys when both are set,
     * and recordSelection only marks items of a non-null list.
     */
    public ArrayList<String> municipalityCodes;
    public ArrayList<String> entityKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronize);
        setTitle(R.string.sync_title);

        progressBar = findViewById(R.id.sync_progress);
        titleView = findViewById(R.id.sync_title);
        statusView = findViewById(R.id.sync_status);
        closeButton = findViewById(R.id.sync_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        municipalityCodes = getIntent().getStringArrayListExtra("municipality_codes");
        entityKeys = getIntent().getStringArrayListExtra("entity_keys");

        // Started only after the views and the selection lists are read, because the task uses
        // both.
        new SyncTask().execute();
    }

    /**
     * Shows the outcome and lets the user leave.
     */
    public void showResult(String message) {
        // Stops the indeterminate progress started in onPreExecute.
        progressBar.setIndeterminate(false);
        statusView.setText(message);
        closeButton.setVisibility(View.VISIBLE);
    }

    public String serviceUrl(String path) {
        // The parts are joined with no separator added; for example server URL, API prefix and
        // "crops?entities=3,8" are concatenated as they are.
        return ApplicationBase.getServerUrl() + getString(R.string.config_url_service_api) + path;
    }

    /**
     * Uploads and downloads on a background thread; the downloaded rows are stored afterwards,
     * all at once.
     */
    public class SyncTask extends AsyncTask<Void, String, Boolean> {

        /**
         * headers and restTemplate are built at the start of doInBackground and reused by every
         * post and get.
         */
        public HttpHeaders headers;
        public RestTemplate restTemplate;
        /**
         * Set by whichever catch block ran and shown by onPostExecute.
         */
        public String errorMessage;

        /**
         * Filled by download on the background thread and read by store on the main thread
         * afterwards.
         */
        public Route[] routes;
        public Plot[] plots;
        public MapImage[] mapImages;
        public Crop[] crops;
        public Plague[] plagues;
        public Field[] fields;
        public ValueList[] valueLists;
        public ValueListValue[] valueListValues;
        public PlagueField[] plagueFields;
        public CropPlague[] cropPlagues;
        public PlotPlague[] plotPlagues;
        public FieldThreshold[] fieldThresholds;

        @Override
        public void onPreExecute() {
            progressBar.setIndeterminate(true);
            titleView.setText(R.string.sync_title);
            statusView.setText(R.string.sync_connecting);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The current user's login and password go into Basic authentication on every request.
            User user = ApplicationBase.getCurrentUser();
            headers = new HttpHeaders();
            headers.setAuthorization(new HttpBasicAuthentication(user.getLogin(), user.getPassword()));
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.setContentType(MediaType.APPLICATION_JSON);
            restTemplate = new RestTemplate();
            // The byte-array converter handles the photo upload, whose body is the raw file bytes.
            restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
            restTemplate.getMessageConverters().add(ConnectivityUtils.messageConverter);

            // Upload runs first; a failure there skips the download, while rows already posted
            // keep the ids they were given.
            try {
                publishProgress(getString(R.string.sync_uploading));
                upload();
                publishProgress(getString(R.string.sync_downloading));
                download();
                return true;
            } catch (HttpStatusCodeException e) {
                errorMessage = getString(R.string.sync_error_refused);
            } catch (RestClientException e) {
                errorMessage = getString(R.string.sync_error_connection);
            } catch (IOException e) {
                // An IOException comes from reading a photo file during upload.
                errorMessage = e.getLocalizedMessage();
            }
            // Reached only after a caught failure; onPostExecute then shows errorMessage and
            // stores nothing.
            return false;
        }

        /**
         * Sends new plots, then new measurements, then the unsent photos; each stored row takes
         * the id the server gave it.
         */
        public void upload() throws IOException {
            DataContext dataContext = ApplicationBase.getDataContext();
            // Maps each posted plot's local negative id to the id the server gave it, so
            // measurements of those plots can be redirected.
            Map<Long, Long> plotIds = new HashMap<>();

            ObjectSet<Plot> plotSet = new ObjectSet<>(Plot.class, dataContext);
            // A negative swofi_id marks rows the server has not received yet.
            plotSet.fill("swofi_id < 0", null, null);
            for (Plot plot : plotSet) {
                Plot sent = post(serviceUrl(getString(R.string.config_url_service_plots)), plot, headers, Plot.class);
                plotIds.put(plot.getId(), sent.getId());
                // The new id and the updated status let the single save below rewrite every posted
                // plot.
                plot.setId(sent.getId());
                plot.setStatus(Entity.STATUS_UPDATED);
            }
            plotSet.save();

            ObjectSet<Measurement> measurementSet = new ObjectSet<>(Measurement.class, dataContext);
            ObjectSet<Measure> measureSet = new ObjectSet<>(Measure.class, dataContext);
            measurementSet.fill("swofi_id < 0", null, null);
            for (Measurement measurement : measurementSet) {
                // Only measurements of plots posted in this run are redirected; others keep their
                // plot id. For example, plot -3 given 120 turns a measurement's plot -3 into 120
                // before it is sent.
                if (plotIds.containsKey(measurement.getPlot())) {
                    measurement.setPlot(plotIds.get(measurement.getPlot()));
                }
                Measurement sent = post(serviceUrl(getString(R.string.config_url_service_measurements)), measurement, headers, Measurement.class);
                measurement.setId(sent.getId());
                measurement.setStatus(Entity.STATUS_UPDATED);
                // Each measure takes the measurement's server id; the measures are saved before
                // the measurement itself.
                for (Measure measure : measurement.getMeasures()) {
                    measure.setMeasurementId(sent.getId());
                    measure.setStatus(Entity.STATUS_UPDATED);
                    measureSet.add(measure);
                }
                measureSet.save();
                measurementSet.save(measurement);
            }

            ObjectSet<MeasurementPhoto> photoSet = new ObjectSet<>(MeasurementPhoto.class, dataContext);
            HttpHeaders photoHeaders = new HttpHeaders();
            photoHeaders.putAll(headers);
            photoHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // Reloads all measurements, not only the new ones, so photos added to measurements
            // sent earlier are uploaded too.
            measurementSet.fill();
            for (Measurement measurement : measurementSet) {
                for (MeasurementPhoto photo : measurement.getPhotos()) {
                    // A photo is sent only when its id is negative, its state is SAVED and it has
                    // a path; photos with a null or non-negative id are skipped.
                    if (photo.getId() == null || photo.getId() >= 0 || photo.getPhotoStatus() != MeasurementPhoto.PHOTO_STATES.SAVED.ordinal() || photo.getPath() == null) {
                        continue;
                    }
                    File file = new File(photo.getPath());
                    String url = serviceUrl(getString(R.string.config_url_service_measurements) + "/" + measurement.getId()
                            + "/" + getString(R.string.config_url_service_photos) + "?name=" + file.getName());
                    // The whole file is read into memory and posted as an octet-stream body.
                    MeasurementPhoto sent = post(url, Files.readAllBytes(file.toPath()), photoHeaders, MeasurementPhoto.class);
                    photo.setId(sent.getId());
                    photo.setStatus(Entity.STATUS_UPDATED);
                    photoSet.save(photo);
                }
            }
        }

        public <T> T post(String url, Object body, HttpHeaders requestHeaders, Class<T> type) {
            // Returns the decoded body. With RestTemplate's default error handling, an error
            // status raises HttpStatusCodeException, which doInBackground catches.
            return restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, requestHeaders), type).getBody();
        }

        public <T> T get(String collection, Class<T> type) {
            // The same selection is appended to every collection path; with neither list set, the
            // whole collection is requested. Entity keys [3, 8] give "routes?entities=3,8".
            String selection = "";
            if (entityKeys != null) {
                selection = "?entities=" + join(entityKeys);
            } else if (municipalityCodes != null) {
                selection = "?municipalities=" + join(municipalityCodes);
            }
            return restTemplate.exchange(serviceUrl(collection + selection), HttpMethod.GET, new HttpEntity<>(headers), type).getBody();
        }

        public void download() {
            // Each request completes before the next one starts; any failure leaves the remaining
            // arrays unfilled and store is never reached.
            routes = get("routes", Route[].class);
            plots = get(getString(R.string.config_url_service_plots), Plot[].class);
            mapImages = get("mapImages", MapImage[].class);
            crops = get("crops", Crop[].class);
            plagues = get("plagues", Plague[].class);
            fields = get("fields", Field[].class);
            valueLists = get("valueLists", ValueList[].class);
            valueListValues = get("valueListValues", ValueListValue[].class);
            plagueFields = get("plagueFields", PlagueField[].class);
            cropPlagues = get("cropPlagues", CropPlague[].class);
            plotPlagues = get("plotPlagues", PlotPlague[].class);
            fieldThresholds = get("fieldThresholds", FieldThreshold[].class);
        }

        @Override
        public void onProgressUpdate(String... values) {
            statusView.setText(values[0]);
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!result) {
                showResult(errorMessage);
                return;
            }
            // store replaces the data first, then recordSelection marks the selection, then
            // measurements are fetched for the plots just stored.
            store();
            recordSelection();

            DataContext dataContext = ApplicationBase.getDataContext();
            // Ids are read from the freshly stored plot set, which is cleared afterwards so the
            // shared set holds no loaded rows.
            dataContext.plotSet.fill();
            Long[] plotIds = new Long[dataContext.plotSet.size()];
            for (int i = 0; i < plotIds.length; i++) {
                plotIds[i] = dataContext.plotSet.get(i).getId();
            }
            dataContext.plotSet.clear();
            new MeasurementsTask().execute(plotIds);
        }

        /**
         * Replaces the stored routes, plots and catalogues with the downloaded ones, in one
         * transaction. Nested references (sent with their id) are linked to the stored rows.
         */
        public void store() {
            DataContext dataContext = ApplicationBase.getDataContext();
            SQLiteDatabase db = dataContext.getDatabase();
            // If anything throws before setTransactionSuccessful, endTransaction rolls back every
            // delete and insert, and the previous data remain.
            db.beginTransaction();
            try {
                // Id lookups swap each nested object, which arrives as a separate copy, for the
                // instance downloaded in its own collection; an id absent from the download
                // becomes null.
                Map<Long, MapImage> imageById = new HashMap<>();
                for (MapImage image : mapImages) imageById.put(image.getId(), image);
                Map<Long, ValueList> listById = new HashMap<>();
                for (ValueList list : valueLists) listById.put(list.getId(), list);
                Map<Long, Field> fieldById = new HashMap<>();
                for (Field field : fields) {
                    fieldById.put(field.getId(), field);
                    if (field.getValueList() != null) field.setValueList(listById.get(field.getValueList().getId()));
                }
                Map<Long, Plague> plagueById = new HashMap<>();
                for (Plague plague : plagues) {
                    plagueById.put(plague.getId(), plague);
                    List<Field> plagueFieldList = plague.getFields();
                    for (int i = 0; i < plagueFieldList.size(); i++) {
                        // Replaces each field of the plague's list in place; a field that was not
                        // downloaded becomes a null entry.
                        plagueFieldList.set(i, fieldById.get(plagueFieldList.get(i).getId()));
                    }
                }
                for (ValueListValue value : valueListValues) {
                    if (value.getValueList() != null) value.setValueList(listById.get(value.getValueList().getId()));
                }
                for (PlagueField plagueField : plagueFields) {
                    if (plagueField.getField() != null) plagueField.setField(fieldById.get(plagueField.getField().getId()));
                }
                for (CropPlague cropPlague : cropPlagues) {
                    if (cropPlague.getPlague() != null) cropPlague.setPlague(plagueById.get(cropPlague.getPlague().getId()));
                }
                for (PlotPlague plotPlague : plotPlagues) {
                    if (plotPlague.getPlague() != null) plotPlague.setPlague(plagueById.get(plotPlague.getPlague().getId()));
                }
                for (Plot plot : plots) {
                    if (plot.getMapImage() != null) plot.setMapImage(imageById.get(plot.getMapImage().getId()));
                }
                for (Route route : routes) {
                    if (route.getMapImage() != null) route.setMapImage(imageById.get(route.getMapImage().getId()));
                    route.setModified(0);
                    // The route's plot list is built from the downloaded plots, not from the
                    // stored ones.
                    route.setPlotElementList(routePlots(route));
                }

                // Replacement goes from the referenced rows to the rows that refer to them:
                // images, lists and fields first, plots and routes last.
                replace(dataContext.mapImageSet, mapImages);
                replace(new ObjectSet<>(ValueList.class, dataContext), valueLists);
                replace(dataContext.valueListValueSet, valueListValues);
                replace(dataContext.fieldSet, fields);
                replace(dataContext.plagueSet, plagues);
                replace(dataContext.plagueFieldSet, plagueFields);
                replace(dataContext.cropPlagueSet, cropPlagues);
                replace(dataContext.plotPlagueSet, plotPlagues);
                replace(dataContext.fieldThresholdSet, fieldThresholds);
                replace(dataContext.cropSet, crops);
                replace(dataContext.plotSet, plots);
                replace(dataContext.routeSet, routes);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * The route's plots: those assigned to it, in the order of its plotOrder ids.
         */
        public List<Plot> routePlots(Route route) {
            List<Plot> assigned = new ArrayList<>();
            for (Plot plot : plots) {
                if (route.getId().equals(plot.getAssignedTo())) assigned.add(plot);
            }
            // plotOrder is a whitespace-separated list of plot ids; a null plotOrder gives no
            // ordering.
            final List<String> order = route.getPlotOrder() == null ? new ArrayList<String>()
                    : Arrays.asList(route.getPlotOrder().trim().split("\\s+"));
            List<Plot> sorted = new ArrayList<>();
            for (String id : order) {
                for (Plot plot : assigned) {
                    if (plot.getId().toString().equals(id)) sorted.add(plot);
                }
            }
            // Assigned plots that plotOrder leaves out are appended in download order. Plots 5, 9
            // and 12 with plotOrder " 12 5 " give [12, 5, 9].
            for (Plot plot : assigned) {
                if (!sorted.contains(plot)) sorted.add(plot);
            }
            return sorted;
        }

        public <T extends Entity> void replace(ObjectSet<T> set, T[] rows) {
            // Every stored row is marked deleted and saved, the set is emptied, and then the
            // downloaded rows are added and saved in their place.
            set.fill();
            for (T row : set) row.setStatus(Entity.STATUS_DELETED);
            set.save();
            set.clear();
            set.addAll(Arrays.asList(rows));
            set.save();
            // Cleared again so no loaded rows stay in the shared set.
            set.clear();
        }

        /**
         * Marks the synchronized municipalities or entities of the user, with the date.
         */
        public void recordSelection() {
            DataContext dataContext = ApplicationBase.getDataContext();
            String login = ApplicationBase.getCurrentUser().getLogin();
            // Reuses the user's existing synchronization record, or starts a new one owned by the
            // login.
            SynchronizationData data = dataContext.getSynchronizationData(login);
            if (data == null) {
                data = new SynchronizationData();
                data.userName = login;
            }
            ObjectSet<Entity> changed = new ObjectSet<>(Entity.class, dataContext);
            // Only municipalities already in the record and present in the intent's list are
            // marked; no new ones are added.
            if (data.getMunicipalities() != null && municipalityCodes != null) {
                for (MunicipalityData municipality : data.getMunicipalities()) {
                    if (municipalityCodes.contains(municipality.municipalityCode)) {
                        municipality.municipalitySynchronized = true;
                        municipality.setStatus(Entity.STATUS_UPDATED);
                        changed.add(municipality);
                    }
                }
            }
            if (data.getEntityDataList() != null && entityKeys != null) {
                for (EntityData entity : data.getEntityDataList()) {
                    // entityKey is compared as text against the intent's keys.
                    if (entityKeys.contains(String.valueOf(entity.entityKey))) {
                        entity.entitySynchronized = true;
                        entity.setStatus(Entity.STATUS_UPDATED);
                        changed.add(entity);
                    }
                }
            }
            changed.save();
            data.synchronizationDate = new Date();
            // A record without an ID is inserted, otherwise updated. Its new date makes this login
            // the one that RecoverDataBase.getDataOwner returns.
            data.setStatus(data.getID() == null ? Entity.STATUS_NEW : Entity.STATUS_UPDATED);
            dataContext.synchronizationDataSet.save(data);
        }
    }

    /**
     * Downloads the measurements of the stored plots and shows the outcome.
     */
    public class MeasurementsTask extends MeasurementSyncTask {

        public MeasurementsTask() {
            // Passes the screen's progress bar, title and status views, so the second stage
            // reports progress in the same place.
            super(Synchronize.this.progressBar, Synchronize.this.titleView, Synchronize.this.statusView, null);
        }

        @Override
        public void onSyncResult(Boolean result) {
            if (result) {
                showResult(getString(R.string.sync_done));
            } else {
                // resultCode, taken from MeasurementSyncTask, is filled into the error text.
                showResult(getString(R.string.sync_error_measurements, resultCode));
            }
        }
    }

    public static String join(List<String> values) {
        // Comma-separated with no spaces and no escaping: [a, b] gives "a,b", and an empty list
        // gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(",");
            builder.append(value);
        }
        return builder.toString();
    }
}
