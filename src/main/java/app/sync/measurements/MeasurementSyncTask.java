/*
 * Pulls measurements from a REST server into the local database, replacing any local copy of each
 * downloaded measurement. onPreExecute binds the data context's object sets and creates empty work
 * lists. doInBackground, on the worker thread, asks the server for a count and then fetches
 * measurements either in one request or plot by plot. For each response, syncMeasurementsFromUrl
 * fills the lists with local rows marked deleted and new rows to insert, and downloads photos to
 * disk. onPostExecute saves the deletions before the insertions, records the highest stored
 * measurement id and passes the outcome to onSyncResult, while progress flows through
 * publishProgress to onProgressUpdate.
 */
package app.sync.measurements;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.res.util.FeatureVisibility;
import common.app.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Downloads measurements from the REST API and stores them with their photos in place of their
 * local copies, which are deleted. Parameters are plot ids, progress is a running count, and the
 * result tells whether the sync ran without errors. Subclasses receive the outcome through
 * onSyncResult.
 */
public abstract class MeasurementSyncTask extends AsyncTask<Long, Integer, Boolean> {

    /**
     * Views supplied by the caller. The task writes the title and status text and drives the bar's
     * mode, max and progress only from the UI-thread callbacks.
     */
    public TextView titleView;
    public TextView statusView;
    public ProgressBar progressBar;

    /**
     * Last error code, read from the config integer resources and starting at the ok code. It is
     * written only through setResultCode, which merges a remove failure followed by a store
     * failure into one combined code.
     */
    public int resultCode;

    /**
     * totalCount holds the server's count and becomes the bar's max; onPreExecute sets it to 1
     * until the count is known. progressCount is the next value to publish and starts at 1.
     * totalUnknown switches to plot-by-plot download and an indeterminate bar.
     */
    public int totalCount;
    public int progressCount;
    public boolean totalUnknown;

    /**
     * Server ids to pass over; null means none. A skipped measurement still advances the progress
     * count, because its progress is published before the check.
     */
    public List<Long> skippedMeasurementIds;

    /**
     * Local copies of downloaded measurements and their measures, already marked STATUS_DELETED.
     * onPostExecute saves them before any new rows, typed values first, then measures, then
     * measurements.
     */
    public List<Measurement> syncedMeasurements;
    public List<Measure> syncedMeasures;

    /**
     * One list per value type of the deleted copies. A measure whose field has a positive vector
     * length goes to the vector list whatever its field type.
     */
    public List<DoubleMeasure> syncedDoubleMeasures;
    public List<LongMeasure> syncedLongMeasures;
    public List<BooleanMeasure> syncedBooleanMeasures;
    public List<StringMeasure> syncedStringMeasures;
    public List<VectorMeasure> syncedVectorMeasures;

    /**
     * New rows built from the server response and held until onPostExecute. Each Measure here
     * refers to its typed value object in the lists below, and each measurement carries its
     * rebuilt measure list.
     */
    public List<Measurement> measurementsToStore;
    public List<Measure> measuresToStore;

    public List<DoubleMeasure> doubleMeasuresToStore;
    public List<LongMeasure> longMeasuresToStore;
    public List<BooleanMeasure> booleanMeasuresToStore;
    public List<StringMeasure> stringMeasuresToStore;
    public List<VectorMeasure> vectorMeasuresToStore;

    /**
     * Bound from ApplicationBase's data context in onPreExecute. onPostExecute clears and refills
     * these sets between its delete and insert batches.
     */
    public DataContext dataContext;
    public ObjectSet<Plot> plotSet;
    public ObjectSet<Measurement> measurementSet;
    public ObjectSet<Measure> measureSet;
    public ObjectSet<MeasurementPhoto> measurementPhotoSet;

    public ObjectSet<DoubleMeasure> doubleMeasureSet;
    public ObjectSet<LongMeasure> longMeasureSet;
    public ObjectSet<BooleanMeasure> booleanMeasureSet;
    public ObjectSet<StringMeasure> stringMeasureSet;
    public ObjectSet<VectorMeasure> vectorMeasureSet;

    /**
     * Set by the caller before execution, and only their nullness is read here. A non-null value
     * list picks the filter_by_criteria suffix, criteria alone pick filter_by, and both null leave
     * the URL unfiltered.
     */
    public List<String> plotFilterCriteria;
    public List<String> plotFilterValues;

    /**
     * Called as the last step of onPostExecute, on the UI thread, with the final success flag.
     * Every path that makes it false first records a code through setResultCode.
     */
    public abstract void onSyncResult(Boolean result);

    /**
     * The measurements given are skipped during sync. Null skips none. The result code
     * starts as ok.
     */
    public MeasurementSyncTask(ProgressBar progressBar, TextView titleView, TextView statusView, Measurement[] skippedMeasurements){
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.statusView = statusView;

        setResultCode(ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok));

        // Only the ids are kept, so the skip check compares each server id against this list with
        // List.contains.
        if(skippedMeasurements != null){
            skippedMeasurementIds = new ArrayList<>();

            for(Measurement measurement : skippedMeasurements){
                skippedMeasurementIds.add(measurement.id);
            }
        }else{
            skippedMeasurementIds = null;
        }

        totalUnknown = false;
    }

    /**
     * Runs on the worker thread. The plot ids are used only in per-plot mode, when the total
     * exceeds the configured maximum. Returns true only when the count request, each measurement
     * list request and each photo list request succeed. Failed single photo downloads don't affect
     * the result.
     */
    @Override
    public Boolean doInBackground(Long... plotIds) {
        boolean noErrors = true;

        //Get Current User
        User user = ApplicationBase.getCurrentUser();

        //Create authentication header
        HttpBasicAuthentication authHeader = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
        // This header object is shared by the count request, the measurement requests and all
        // photo requests. syncMeasurementsFromUrl also sets its content type to JSON.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAuthorization(authHeader);
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);

        // Create Spring http client
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(ConnectivityUtils.messageConverter);

        //REST API Call
        StringBuilder urlBuilder = new StringBuilder();
        String plotsUrl = null;
        String lastIdParam = null;

        // Measurements URL: the server URL, the API path, the measurements path and, when
        // filtering, a filter suffix. It is used as built only when the total fits under the
        // maximum; per-plot mode replaces it.
        urlBuilder.append(ApplicationBase.getServerUrl());
        urlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
        urlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));

        boolean filtered = ((plotFilterCriteria != null) || (plotFilterValues != null));

        String filteredByValue = "";
        if(filtered){
            int filterSuffixId = (plotFilterValues != null) ? R.string.config_url_service_plots_filter_by_criteria : R.string.config_url_service_plots_filter_by;
            filteredByValue = ApplicationBase.getAppContext().getString(filterSuffixId);
        }
        urlBuilder.append(filteredByValue);

        plotsUrl = urlBuilder.toString();

        // Get last synchronized measurement id
        Long lastId = ApplicationBase.getLastSyncMeasurementId();

        // Prepare url param
        if(lastId != 0L){
            // With a last id of 0, no parameter is built and each request goes without it. For a
            // last id of 123, the parameter is the configured name followed by "=123".
            lastIdParam = ApplicationBase.getAppContext().getString(R.string.config_param_measurements_lastId) + "=" + lastId.toString();
        }

        /*
            Get the total of measurements to sync.
        */

        // Request measurements count from REST API
        long total = 0;
        // If the count request fails, total stays 0 and the task returns false without syncing
        // anything.
        try{
            // Count URL: the same base as the measurements URL plus "/" and the count path,
            // followed by the same filter suffix.
            urlBuilder = new StringBuilder();

            urlBuilder.append(ApplicationBase.getServerUrl());
            urlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
            urlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));
            urlBuilder.append("/").append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements_count));

            filtered = ((plotFilterCriteria != null) || (plotFilterValues != null));

            filteredByValue = "";
            if(filtered){
                int filterSuffixId = (plotFilterValues != null) ? R.string.config_url_service_plots_filter_by_criteria : R.string.config_url_service_plots_filter_by;
                filteredByValue = ApplicationBase.getAppContext().getString(filterSuffixId);
            }
            urlBuilder.append(filteredByValue);

            String urlCommand = urlBuilder.toString();

            //Prepare url param
            if (lastId != 0L) {
                // The last-id parameter is added through FeatureVisibility.concat with a "?"
                // separator, since the count URL has no query yet.
                urlCommand = FeatureVisibility.concat(urlCommand, "?", lastIdParam);
            }

            ResponseEntity<Long> responseCount = restTemplate.exchange(urlCommand, HttpMethod.GET, new HttpEntity<>(requestHeaders), Long.class);
            total = responseCount.getBody();

        }catch(RestClientException e1) {
            e1.printStackTrace();
            // The same response-error code is used when a measurement list request fails in
            // syncMeasurementsFromUrl.
            setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_plot_measurement_response_error));
            noErrors = false;
        }

        // If the configured maximum is not a number, maxTotal stays -1, so any positive total
        // counts as unknown and per-plot download is used.
        long maxTotal = -1;
        try{
            maxTotal = Long.parseLong(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_max));
        }catch(NumberFormatException nfe){}

        // A count of zero or less ends the run before any progress is published. noErrors tells an
        // empty server apart from a failed count, and the bar stays indeterminate as set in
        // onPreExecute.
        if(total <= 0){
            return noErrors;
        }

        this.totalCount = (int) total;
        // Example: with a maximum of 500, a total of 800 switches to per-plot requests, while a
        // total of 300 is fetched in one request.
        this.totalUnknown = total > maxTotal;

        //Init Progress Bar
        publishProgress(0);
        this.progressCount = 1;

        //Request measurements plot by plot
        if(totalUnknown){
            // Per-plot mode: the base switches to the plots service, and each plot gets the URL
            // plots/<id>/<measurements path> with size and page parameters. The filter suffix is
            // not used here.
            StringBuilder builder = new StringBuilder();
            builder.append(ApplicationBase.getServerUrl());
            builder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
            builder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_plots));

            plotsUrl = builder.toString();

            for (Long plotId : plotIds) {
                // Page size multiplier: the number of comma-separated entries in the plot's plague
                // order, or in its crop's when the plot has none. Example: a plague order of
                // "a,b,c" gives 3. It stays 1 if neither is found or a lookup throws.
                int pageMultiplier = 1;

                try {
                    // The plot is looked up locally by its server id. When no local plot matches,
                    // the multiplier stays 1.
                    List<Entity> entities = new Select().from(Plot.class)
                                                        .where("swofi_id = " + plotId)
                                                        .execute(this.plotSet);
                    if(entities != null && entities.size() > 0){
                        Plot plot = (Plot) entities.get(0);

                        if(plot.getPlagueOrder() == null || plot.getPlagueOrder().isEmpty()){
                            entities = new Select().from(Crop.class)
                                                    .where("swofi_id = " + plot.getCropId())
                                                    .execute(ApplicationBase.getDataContext().cropSet);
                            if(entities != null && entities.size() > 0){
                                Crop crop = (Crop) entities.get(0);
                                if(crop.getPlagueOrder() != null && !crop.getPlagueOrder().isEmpty()){
                                    String[] plagues = crop.getPlagueOrder().split(",");
                                    pageMultiplier = plagues.length;
                                }
                            }
                        }else{
                            //Get plagues number
                            String[] plagues = plot.getPlagueOrder().split(",");
                            pageMultiplier = plagues.length;
                        }
                    }
                }catch(AdaFrameworkException e){
                    e.printStackTrace();
                    pageMultiplier = 1;
                }

                StringBuilder plotUrlBuilder = new StringBuilder();
                plotUrlBuilder.append(plotsUrl).append("/").append(plotId);
                plotUrlBuilder.append("/");
                plotUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));

                plotUrlBuilder.append("?");
                // Size is the configured page size times the multiplier; for example, a configured
                // 20 with three plagues requests 60. The page value comes from config unchanged.
                plotUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_param_measurements_size)).append("=").append(Integer.parseInt(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_size)) * pageMultiplier);
                plotUrlBuilder.append("&");
                plotUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_param_measurements_page)).append("=").append(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_page));

                String plotMeasurementsUrl = plotUrlBuilder.toString();

                // Appended with "&", because "?" already opens the query here.
                if (lastId != 0L) {
                    plotMeasurementsUrl = FeatureVisibility.concat(plotMeasurementsUrl, "&", lastIdParam);
                }

                // The first plot whose request fails stops the loop, and later plots go unsynced.
                // Measurements queued from earlier plots still reach onPostExecute.
                if (!syncMeasurementsFromUrl(plotMeasurementsUrl, requestHeaders, restTemplate)) {
                    noErrors = false;
                    break;
                }
            }
        }else{
            // Single-request mode: the filtered measurements URL, plus the last-id parameter after
            // "?" when there is one.
            if (lastId != 0L) {
                plotsUrl = FeatureVisibility.concat(plotsUrl, "?", lastIdParam);
            }

            // Sync measurement data from REST API
            noErrors = syncMeasurementsFromUrl(plotsUrl, requestHeaders, restTemplate);
        }

        return noErrors;
    }

    /**
     * Fetches one array of measurements. For each that is not skipped, it queues the local copy
     * for deletion, rebuilds the measures from local field definitions, downloads new photos and
     * queues the measurement for insertion. Returns false on a null body, a failed list request or
     * a photo list failure. A photo list failure stops the rest of the array, while measurements
     * already queued stay queued.
     */
    public final Boolean syncMeasurementsFromUrl(String measurementsUrl, HttpHeaders requestHeaders, RestTemplate restTemplate){
        boolean noErrors = true;

        try {
            //Call REST API
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            ResponseEntity<Measurement[]> responseEntity = restTemplate.exchange(measurementsUrl, HttpMethod.GET, new HttpEntity<>(requestHeaders), Measurement[].class);

            Measurement[] measurements = responseEntity.getBody();

            // A null body queues nothing from this URL. An empty array instead returns true with
            // nothing queued.
            if(measurements == null){
                //Fill resultCode
                setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_plot_measurement_null));
                return false;
            }

            //Init measurements photos
            HashMap<Long, MeasurementPhoto> localMeasurementPhotos = null;

            for (Measurement measurement : measurements) {
                //Progress Bar
                publishProgress(this.progressCount++);

                if (localMeasurementPhotos == null) {
                    localMeasurementPhotos = new HashMap<>();
                } else {
                    localMeasurementPhotos.clear();
                }

                if (skippedMeasurementIds != null && skippedMeasurementIds.contains(measurement.id)) {
                    continue;
                }

                //Get measurement from application database
                Measurement localMeasurement = ApplicationBase.getDataContext().findMeasurementById(measurement.id);

                // The local copy is deleted with its measures: the downloaded measurement takes its
                // place.
                if (localMeasurement != null) {
                    if (localMeasurement.getMeasures() != null) {
                        for (Measure localMeasure : localMeasurement.getMeasures()) {
                            // Typed values are reached through the local field. A measure whose
                            // field no longer exists locally is left unchanged: neither its value
                            // nor the measure itself is marked deleted.
                            Long fieldId = localMeasure.getFieldId();

                            Field localField = this.dataContext.findFieldById(fieldId);

                            if (localField == null) {
                                continue;
                            }

                            Field.FieldType fieldType = localField.getFieldType();
                            int vectorLength = localField.getVectorLength();
                            // A positive vector length selects the vector value whatever the field
                            // type. Otherwise the field type picks one of four typed values, and
                            // any other type marks only the measure itself.
                            if (vectorLength > 0) {
                                VectorMeasure vectorMeasure = localMeasure.getVectorMeasure();
                                if (vectorMeasure != null) {
                                    vectorMeasure.setStatus(Entity.STATUS_DELETED);

                                    //Save measurement data
                                    this.syncedVectorMeasures.add(vectorMeasure);
                                }
                            } else {
                                switch (fieldType) {
                                    case Boolean:
                                        BooleanMeasure booleanMeasure = localMeasure.getBooleanMeasure();
                                        if (booleanMeasure != null) {
                                            booleanMeasure.setStatus(Entity.STATUS_DELETED);

                                            //Save measurement data
                                            this.syncedBooleanMeasures.add(booleanMeasure);
                                        }
                                        break;
                                    case String:
                                        StringMeasure stringMeasure = localMeasure.getStringMeasure();
                                        if (stringMeasure != null) {
                                            stringMeasure.setStatus(Entity.STATUS_DELETED);

                                            //Save measurement data
                                            this.syncedStringMeasures.add(stringMeasure);
                                        }
                                        break;
                                    case Long:
                                        LongMeasure longMeasure = localMeasure.getLongMeasure();
                                        if (longMeasure != null) {
                                            longMeasure.setStatus(Entity.STATUS_DELETED);

                                            //Save measurement data
                                            this.syncedLongMeasures.add(longMeasure);
                                        }
                                        break;
                                    case Double:
                                        DoubleMeasure doubleMeasure = localMeasure.getDoubleMeasure();
                                        if (doubleMeasure != null) {
                                            doubleMeasure.setStatus(Entity.STATUS_DELETED);

                                            //Save measurement data
                                            this.syncedDoubleMeasures.add(doubleMeasure);
                                        }
                                        break;
                                }
                            }

                            // The measure is marked and queued after its typed value, in every
                            // case that reaches this line.
                            localMeasure.setStatus(Entity.STATUS_DELETED);

                            //Save measure
                            syncedMeasures.add(localMeasure);
                        }
                    }

                    localMeasurement.setStatus(Entity.STATUS_DELETED);

                    //Save measurement
                    syncedMeasurements.add(localMeasurement);

                    // Photos of the local copy are remembered by id, so the server's photo list
                    // can reuse them without downloading.
                    boolean hasPhotos = ((localMeasurement.getPhotos() != null) && !localMeasurement.getPhotos().isEmpty());
                    if (hasPhotos) {
                        for (MeasurementPhoto photo : localMeasurement.getPhotos()) {
                            localMeasurementPhotos.put(photo.id, photo);
                        }
                    }
                }

                //Store measures
                ArrayList<Measure> measures = new ArrayList<>();
                Measure newMeasure;
                if (measurement.getMeasures() != null) {
                    for (Measure measure : measurement.getMeasures()) {
                        Long fieldId = measure.getFieldId();

                        Field localField = this.dataContext.findFieldById(fieldId);

                        if (localField == null) {
                            continue;
                        }

                        newMeasure = new Measure();
                        newMeasure.setFieldId(fieldId);
                        newMeasure.setFieldName(localField.getName());
                        newMeasure.setMeasurementId(measurement.getId());

                        Field.FieldType fieldType = localField.getFieldType();
                        int vectorLength = localField.getVectorLength();
                        // A positive vector length takes precedence over the field type.
                        if (vectorLength > 0) {
                            String vectorValues = null;
                            switch (fieldType) {
                                case BooleanVector:
                                    if (measure.getBooleanVector() != null) {
                                        vectorValues = measure.getBooleanVector().toString();
                                    }
                                    break;
                                case StringVector:
                                    if (measure.getStringVector() != null) {
                                        vectorValues = measure.getStringVector().toString();
                                    }
                                    break;
                                case LongVector:
                                    if (measure.getLongVector() != null) {
                                        vectorValues = measure.getLongVector().toString();
                                    }
                                    break;
                                case DoubleVector:
                                    if (measure.getDoubleVector() != null) {
                                        vectorValues = measure.getDoubleVector().toString();
                                    }
                                    break;
                            }

                            // Only a non-null vector of the field's vector type yields a
                            // VectorMeasure. A vector length combined with a scalar field type
                            // leaves vectorValues null, and the measure has no vector value.
                            if (vectorValues != null) {
                                //Create vector measure
                                VectorMeasure vectorMeasure = new VectorMeasure();

                                // The vector's toString text goes through
                                // FeatureVisibility.trimValue with 1 and 1. Each ", " then becomes
                                // VectorMeasure.STRING_SEPARATOR, and the result is stored as the
                                // text value.
                                vectorValues = FeatureVisibility.trimValue(vectorValues, 1, 1);
                                vectorValues = vectorValues.replaceAll(", ", VectorMeasure.STRING_SEPARATOR);

                                vectorMeasure.setVectorValue(vectorValues);

                                // The typed values are read back from this VectorMeasure and
                                // written to it again, after its text value has been set above.
                                switch (fieldType) {
                                    case BooleanVector:
                                        vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                                        break;
                                    case StringVector:
                                        vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                                        break;
                                    case LongVector:
                                        vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                                        break;
                                    case DoubleVector:
                                        vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                                        break;
                                }

                                vectorMeasuresToStore.add(vectorMeasure);

                                newMeasure.setVectorMeasure(vectorMeasure);
                            } else {
                                newMeasure.setVectorMeasure(null);
                            }
                        } else {
                            // A null server value leaves the typed field null and adds nothing to
                            // the typed lists. Otherwise the value is cast to the type the local
                            // field declares.
                            switch (fieldType) {
                                case Boolean:
                                    BooleanMeasure booleanMeasure = null;
                                    if (measure.getValue() != null) {
                                        Boolean booleanValue = (Boolean) measure.getValue();
                                        booleanMeasure = new BooleanMeasure();
                                        booleanMeasure.setBooleanValue(booleanValue);

                                        this.booleanMeasuresToStore.add(booleanMeasure);
                                    }
                                    newMeasure.setBooleanMeasure(booleanMeasure);
                                    break;
                                case String:
                                    String stringValue = null;
                                    StringMeasure stringMeasure = null;
                                    if (measure.getValue() != null) {
                                        stringValue = (String) measure.getValue();
                                        stringMeasure = new StringMeasure();
                                        stringMeasure.setStringValue(stringValue);

                                        this.stringMeasuresToStore.add(stringMeasure);
                                    }
                                    newMeasure.setStringMeasure(stringMeasure);
                                    break;
                                case Long:
                                    LongMeasure longMeasure = null;
                                    if (measure.getValue() != null) {
                                        // Read as a Number, so any numeric box the JSON parser
                                        // yields fits. For example, an integer 7 gives 7L here, or
                                        // 7.0 in the Double case.
                                        Number longValue = (Number) measure.getValue();
                                        longMeasure = new LongMeasure();
                                        longMeasure.setLongValue(longValue.longValue());

                                        this.longMeasuresToStore.add(longMeasure);
                                    }
                                    newMeasure.setLongMeasure(longMeasure);
                                    break;
                                case Double:
                                    DoubleMeasure doubleMeasure = null;
                                    if (measure.getValue() != null) {
                                        Number doubleValue = (Number) measure.getValue();
                                        doubleMeasure = new DoubleMeasure();
                                        doubleMeasure.setDoubleValue(doubleValue.doubleValue());

                                        this.doubleMeasuresToStore.add(doubleMeasure);
                                    }
                                    newMeasure.setDoubleMeasure(doubleMeasure);
                                    break;
                            }
                        }

                        // Added both to the batch for onPostExecute and to this measurement's own
                        // measure list.
                        this.measuresToStore.add(newMeasure);

                        measures.add(newMeasure);
                    }
                }

                //Get photos
                if (measurement.hasPhotos) {

                    StringBuilder photosUrlBuilder = new StringBuilder();
                    photosUrlBuilder.append(ApplicationBase.getServerUrl());
                    photosUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
                    photosUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));
                    photosUrlBuilder.append("/");
                    photosUrlBuilder.append(measurement.getId());
                    photosUrlBuilder.append("/");
                    photosUrlBuilder.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_photos));
                    String photosUrl = photosUrlBuilder.toString();

                    try {
                        ResponseEntity<MeasurementPhoto[]> photosResponse = restTemplate.exchange(photosUrl, HttpMethod.GET, new HttpEntity<>(requestHeaders), MeasurementPhoto[].class);

                        MeasurementPhoto[] photos = photosResponse.getBody();
                        MeasurementPhoto photo;

                        if (photos.length > 0) {
                            // Files go under the app's external pictures directory, in
                            // MeasurementPhotos/<plot>, which is created when missing.
                            File directory = new File(ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "MeasurementPhotos" + File.separator + measurement.getPlot());
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }

                            //New Rest Template and use byte array converter for image
                            RestTemplate photoRestTemplate = new RestTemplate();
                            ((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory()).setReadTimeout(1800000);
                            ((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory()).setConnectTimeout(1800000);
                            // A separate template with a byte array converter downloads each image
                            // body from the photo's own URL.
                            photoRestTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());

                            HttpEntity<byte[]> entity = new HttpEntity<>(requestHeaders);

                            // Collects the photos for this measurement: reused local ones plus
                            // those downloaded, written to disk and inserted. A photo that fails
                            // to download, write or insert is left out without failing the sync.
                            ArrayList<MeasurementPhoto> currentMeasurementPhotos = new ArrayList<>();
                            MeasurementPhoto localPhoto;
                            for (int i = 0; i < photos.length; i++) {
                                photo = photos[i];
                                long photoId = photo.id;

                                // A photo id already held by the local copy is reused without
                                // downloading. Removing it from the map matches each local photo
                                // at most once.
                                if (localMeasurementPhotos.containsKey(photoId)) {
                                    localPhoto = localMeasurementPhotos.get(photoId);
                                    //set on list, but dont get image again
                                    currentMeasurementPhotos.add(localPhoto);

                                    //remove from localMeasurementPhotos
                                    localMeasurementPhotos.remove(photoId);
                                    continue;
                                }

                                try {
                                    ResponseEntity<byte[]> response = photoRestTemplate.exchange(photo.url, HttpMethod.GET, entity, byte[].class);

                                    byte[] image = response.getBody();

                                    // An empty body fails here, before an existing file is replaced.
                                    int size = image.length;

                                    String imageName = photo.name;
                                    File file = new File(directory, imageName);
                                    // The server's name must resolve below the directory. A name
                                    // such as "../x" resolves outside it, and that photo is
                                    // skipped.
                                    if (!isInsideDirectory(directory, file)) {
                                        Log.e("MeasurementsAsyncTask", "Invalid measurement photo name: " + imageName);
                                        continue;
                                    }
                                    // An existing file of the same name is replaced by the new
                                    // download.
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                                        fos.write(image);

                                    } catch (IOException e) {
                                        Log.e("MeasurementsAsyncTask", "Error saving measurement photo", e);
                                        continue;
                                    }

                                    // The path and the SAVED state are set before the insert, so
                                    // the stored row points at the written file.
                                    photo.setPath(file.getPath());
                                    photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SAVED.ordinal());

                                    try {
                                        // Photo rows are inserted at once, unlike measurements,
                                        // which wait for onPostExecute. If the insert fails, the
                                        // written file stays on disk but the photo is not listed.
                                        new Insert().into(MeasurementPhoto.class).values(photo).execute(measurementPhotoSet);
                                    } catch (AdaFrameworkException e) {
                                        e.printStackTrace();
                                        continue;
                                    }

                                    currentMeasurementPhotos.add(photo);
                                } catch (RestClientException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Replaces the measurement's photo list with the collected ones. An
                            // empty server list leaves the list untouched.
                            measurement.setPhotos(currentMeasurementPhotos);
                        }
                    } catch (RestClientException e) {
                        // A failed photo list request ends the whole method. The current
                        // measurement is not queued, and the remaining ones in the array are not
                        // processed.
                        e.printStackTrace();
                        setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_photos_request_error));
                        measurement.setPhotos(null);
                        return false;
                    } catch (Exception e) {
                        // Any other error while handling the photos fails the sync like a failed photo request.
                        Log.e("Sync - Measurements", FeatureVisibility.newBuilder("Error getting ").append(measurement.getId()).append(" photos from:\n").append(photosUrl).toString());
                        e.printStackTrace();
                        setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_photos_request_error));
                        measurement.setPhotos(null);
                        return false;
                    }
                }

                //Measures
                measurement.setMeasures(measures);

                //Storing measurement for local database
                measurementsToStore.add(measurement);
            }
        }catch(RestClientException e1){
            // The measurement list request failed, so nothing from this URL is queued beyond what
            // the loop had already added.
            setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_plot_measurement_response_error));
            e1.printStackTrace();
            noErrors = false;
        }

        return noErrors;
    }

    /**
     * Runs on the UI thread after doInBackground and writes in three steps: delete the replaced
     * local copies, insert the new rows, then record the highest measurement id. success starts
     * from doInBackground's result, and any save failure turns it false.
     */
    @Override
    public void onPostExecute(Boolean result) {
        Boolean success = result;

        this.progressBar.setIndeterminate(false);

        //Clear object sets
        this.vectorMeasureSet.clear();
        this.doubleMeasureSet.clear();
        this.longMeasureSet.clear();
        this.booleanMeasureSet.clear();
        this.stringMeasureSet.clear();
        this.measureSet.clear();
        this.measurementSet.clear();
        this.measurementPhotoSet.clear();

        // The local copies of downloaded measurements are deleted first. A failure here sets the
        // remove_measure code and marks the run unsuccessful.
        if (this.syncedMeasurements.size() > 0) {

            // In both the delete and the insert step, typed values are saved before measures, and
            // measures before measurements.
            this.vectorMeasureSet.addAll(this.syncedVectorMeasures);
            this.doubleMeasureSet.addAll(this.syncedDoubleMeasures);
            this.longMeasureSet.addAll(this.syncedLongMeasures);
            this.booleanMeasureSet.addAll(this.syncedBooleanMeasures);
            this.stringMeasureSet.addAll(this.syncedStringMeasures);
            this.measureSet.addAll(this.syncedMeasures);
            this.measurementSet.addAll(this.syncedMeasurements);

            try {
                this.vectorMeasureSet.save();
                this.doubleMeasureSet.save();
                this.longMeasureSet.save();
                this.booleanMeasureSet.save();
                this.stringMeasureSet.save();
                this.measureSet.save();
                this.measurementSet.save();
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                //Fill resultCode
                setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_remove_measure));
                success = Boolean.FALSE;
            }

            //Clear upload measurements
            this.vectorMeasureSet.clear();
            this.doubleMeasureSet.clear();
            this.longMeasureSet.clear();
            this.booleanMeasureSet.clear();
            this.stringMeasureSet.clear();
            this.measureSet.clear();
            this.measurementSet.clear();
        }

        //Store new measurements
        this.vectorMeasureSet.addAll(this.vectorMeasuresToStore);
        this.doubleMeasureSet.addAll(this.doubleMeasuresToStore);
        this.longMeasureSet.addAll(this.longMeasuresToStore);
        this.booleanMeasureSet.addAll(this.booleanMeasuresToStore);
        this.stringMeasureSet.addAll(this.stringMeasuresToStore);
        this.measureSet.addAll(this.measuresToStore);
        this.measurementSet.addAll(this.measurementsToStore);

        // Insert step for values and measures. Measurements are held back for the check below.
        try {
            this.vectorMeasureSet.save();
            this.doubleMeasureSet.save();
            this.longMeasureSet.save();
            this.booleanMeasureSet.save();
            this.stringMeasureSet.save();
            this.measureSet.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            //Fill resultCode
            setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_store_measure));
            success = Boolean.FALSE;
        }

        // Measurements are saved only while success holds. A sync that ended with an error, or a
        // failed delete or measure save, leaves the new measures stored without their
        // measurements.
        if (success) {
            try {
                this.measurementSet.save();
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                //Fill resultCode
                setResultCode(getConfigInteger(R.integer.config_result_code_sync_measure_store_measurements));
                success = Boolean.FALSE;
            }
        }

        // Sets measurement last id
        try {
            // Reloads the set with the single row of highest swofi_id and stores its id under
            // "last_measurement". This runs even after failures, and an empty table leaves the
            // preference unchanged.
            this.measurementSet.fill("swofi_id DESC", 1);
            if (this.measurementSet.size() > 0) {
                Measurement measurement = this.measurementSet.get(0);
                Long lastMeasurementId = measurement.getId();
                SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
                editor.putLong("last_measurement", lastMeasurementId);
                editor.commit();
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        onSyncResult(success);
    }

    /**
     * Runs on the UI thread for each publishProgress. In determinate mode, 0 sets the max and
     * later values update the bar and show progress of max. In unknown mode, the bar spins and the
     * text shows only the count.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        int progress = values[0];

        this.progressBar.setIndeterminate(this.totalUnknown);
        String progressMessage = null;

        if(!this.totalUnknown){
            if(progress == 0){
                this.progressBar.setMax(this.totalCount);
                return;
            }else {
                this.progressBar.setProgress(progress);
                int max = this.progressBar.getMax();
                // If more measurements arrive than were counted, the shown max follows the
                // progress: 105 of 105 rather than 105 of 100. The bar's own max stays unchanged.
                if(progress > max){
                    max = progress;
                }
                progressMessage = String.format(ApplicationBase.getAppContext().getString(R.string.sync_measurements_updated), progress, max);
            }
        }else{
            if(progress == 0){
                return;
            }else{
                progressMessage = String.format(ApplicationBase.getAppContext().getString(R.string.sync_measurements_no_total_updated), progress);
            }
        }

        this.statusView.setText(progressMessage);
    }

    /**
     * Runs on the UI thread before doInBackground, as AsyncTask orders them. It binds the data
     * context's sets and creates every list, which the other methods then use without null checks.
     */
    @Override
    public void onPreExecute(){
        this.dataContext = ApplicationBase.getDataContext();
        this.plotSet = this.dataContext.plotSet;
        this.measurementSet = this.dataContext.measurementSet;
        this.measureSet = this.dataContext.measureSet;
        this.measurementPhotoSet = this.dataContext.measurementPhotoSet;

        this.doubleMeasureSet = this.dataContext.doubleMeasureSet;
        this.longMeasureSet = this.dataContext.longMeasureSet;
        this.booleanMeasureSet = this.dataContext.booleanMeasureSet;
        this.stringMeasureSet = this.dataContext.stringMeasureSet;
        this.vectorMeasureSet = this.dataContext.vectorMeasureSet;

        this.syncedMeasurements = new ArrayList<>();
        this.syncedMeasures = new ArrayList<>();
        this.syncedDoubleMeasures = new ArrayList<>();
        this.syncedLongMeasures = new ArrayList<>();
        this.syncedBooleanMeasures = new ArrayList<>();
        this.syncedStringMeasures = new ArrayList<>();
        this.syncedVectorMeasures = new ArrayList<>();

        this.measurementsToStore = new ArrayList<>();
        this.measuresToStore = new ArrayList<>();
        this.doubleMeasuresToStore = new ArrayList<>();
        this.longMeasuresToStore = new ArrayList<>();
        this.booleanMeasuresToStore = new ArrayList<>();
        this.stringMeasuresToStore = new ArrayList<>();
        this.vectorMeasuresToStore = new ArrayList<>();

        // A placeholder max until doInBackground reads the server count.
        this.totalCount = 1;

        this.progressBar.setIndeterminate(true);

        this.titleView.setText(ApplicationBase.getAppContext().getString(R.string.sync_measurements));
        this.statusView.setText(ApplicationBase.getAppContext().getString(R.string.sync_connecting));
    }

    /**
     * Reads an integer resource from the application context; every result code is looked up this
     * way.
     */
    public int getConfigInteger(int resourceId){
        return ApplicationBase.getAppContext().getResources().getInteger(resourceId);
    }

    /**
     * True only when the file's canonical path lies strictly below the directory's. The separator
     * added to the base rejects siblings sharing a prefix: with base /p/12, the path /p/123/x
     * fails. The directory itself and any canonicalization error give false.
     */
    private static boolean isInsideDirectory(File directory, File file){
        try {
            String basePath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Merges a store_measure failure into remove_and_store when a remove_measure failure is
     * already recorded; any other code simply replaces the current one. Example: if onPostExecute
     * fails to delete and then fails to save measures, the combined code remains.
     */
    public void setResultCode(int code){
        boolean storeMeasureError = (code == getConfigInteger(R.integer.config_result_code_sync_measure_store_measure));
        storeMeasureError = storeMeasureError && (resultCode == getConfigInteger(R.integer.config_result_code_sync_measure_remove_measure));

        if(storeMeasureError){
            code = getConfigInteger(R.integer.config_result_code_sync_measure_remove_and_store_measure);
        }

        this.resultCode = code;
    }
}
