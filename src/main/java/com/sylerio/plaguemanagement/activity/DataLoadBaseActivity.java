package com.sylerio.plaguemanagement.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import common.app.utils.ConnectivityUtils;

/**
 * Screen whose data is loaded off the main thread: loadData runs loadDataInBackground in a
 * background task, with a progress dialog when wanted, then onDataLoaded on the main thread when
 * the load succeeded.
 */
public abstract class DataLoadBaseActivity extends AppCompatActivity {

    /** Progress dialog shown while the data loads */
    public ProgressDialog progressDialog;

    /** Message of the progress dialog */
    public abstract String getLoadingMessage();

    /** Loads the data; runs off the main thread. Returns whether it succeeded. */
    public abstract boolean loadDataInBackground();

    /** Whether the progress dialog is shown while the data loads */
    public abstract boolean shouldShowProgressDialog();

    /** Shows the loaded data; runs on the main thread. */
    public abstract void onDataLoaded();

    public void loadData() {
        if (shouldShowProgressDialog()) {
            if (progressDialog == null) {
                progressDialog = ConnectivityUtils.createProgressDialog(this, null, getLoadingMessage(), true, false);
            }
            progressDialog.show();
        }
        new DataLoadTask(this).execute();
    }

    /**
     * Runs the screen's background load, then hides the progress dialog and hands over the data.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Boolean> {
        public DataLoadBaseActivity activity;

        public DataLoadTask(DataLoadBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return activity.loadDataInBackground();
        }

        @Override
        public void onPostExecute(Boolean loaded) {
            // The dialog is gone when the screen was destroyed meanwhile.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            if (loaded && !activity.isDestroyed()) {
                activity.onDataLoaded();
            }
        }
    }
}
