package com.sylerio.plaguemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.mobandme.ada.ObjectSet;

/**
 * Database recovery (MainBase request 3): the stored data are kept for the logged user when the
 * last synchronization was that user's. The selection it was given is then returned as it came;
 * otherwise result_logged_user_not_owner is returned with RESULT_FIRST_USER, which both request 3
 * and the recovery prompt's request 4 handle.
 */
public class RecoverDataBase extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.recovery_database_process_message);
        setContentView(message);

        String owner = getDataOwner();
        String login = ApplicationBase.getCurrentUser().getLogin();
        if (owner == null || owner.equals(login)) {
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        } else {
            setResult(RESULT_FIRST_USER, new Intent().putExtra("result_logged_user_not_owner", true));
        }
        finish();
    }

    /**
     * The user who synchronized last, or null when nobody did.
     */
    public String getDataOwner() {
        ObjectSet<SynchronizationData> set = ApplicationBase.getDataContext().synchronizationDataSet;
        set.fill(SynchronizationData.SYNCHRONIZATION_DATE_FIELD + " IS NOT NULL", null,
                SynchronizationData.SYNCHRONIZATION_DATE_FIELD + " DESC", 1);
        String owner = set.isEmpty() ? null : set.get(0).userName;
        set.clear();
        return owner;
    }
}
