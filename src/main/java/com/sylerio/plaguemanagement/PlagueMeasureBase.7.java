package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import common.core.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity{
	
	public  enum RequestCode  {
		LOCATOR,
		ACTION_IMAGE_CAPTURE,
		REQUEST_ENABLE_LOCATION
	}
    	
    // group of fields for every row
	public View detailView;
	
	public View firstFocusView;
	
	// holds all the current field edittext
	public ArrayList<View> fieldViews = new ArrayList<>(); 
	
	// for unsaved data
	public boolean hasUnsavedState = false; 
	
	public boolean hasMeasurements = false; // se ha delle misure precedenti


	//PER LE GPS NOTIFICATIONS
	public boolean notificationsStatusChanged = false;
	
	
	public class FieldNameList{
		public ArrayList<String> values = new ArrayList<>();
		public int selectedPosition;
		
		public FieldNameList(Long id, ArrayList<String> val, int selectedPos){
			
			// The strings are copied into this object's own list, so later changes to the passed
			// list do not affect values.
			for (String measureVal : val)
				this.values.add(measureVal);
			
			this.selectedPosition = selectedPos;
		}
	}
	
	public String[] fieldNames2;
	

	/**
	 * Button to take a new field photo
	 */
	public ImageButton photoButton;
	
	public String photoPath = "";
	
	
	// Menu item for the measurement history
	public MenuItem historyItem;
	
	
	public static class HistoryTag{
		public HistoryTag(Long pl, Long pg, Long fId, String plotName){
			this.plotId = pl;
			this.plagueId= pg;
			this.fieldId = fId;
			this.label = plotName;
		}
		public Long fieldId;
		public Long plotId;
		public Long plagueId;
		public String label;
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		historyItem = menu.add(R.string.alert_dialog_title_show_history);
		historyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Without earlier measurements the item only gets the disabled icon and no click listener,
		// so tapping it does nothing.
		if(!hasMeasurements) {
			historyItem.setIcon(R.drawable.ic_historical_disabled);
		} else {
			historyItem.setTitle(R.string.act_title_history);
			historyItem.setIcon(R.drawable.ic_historical);
			historyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					cancelToast();
					Intent myIntent = new Intent();
					myIntent.setClass(PlagueMeasureBase.this, PlagueMeasureHistory.class);
					// The plot and plague ids are passed on from this activity's own extras
					// unchanged.
					myIntent.putExtra("plotID", (Long) getIntent().getExtras().get("plotID"));
					myIntent.putExtra("plagueID", (Long)getIntent().getExtras().get("plagueID"));
					startActivity(myIntent);
					return true;
				}
	    	});
		}
		return true;
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		// Restore state members from saved instance
		restoreState(savedInstanceState);
		// Anything restored from a saved instance counts as pending changes, so leaving afterwards
		// goes through the discard prompt.
		hasUnsavedState = true;
		
	}

	
	

	public void loadFieldNames()
	{
		try {		
			this.fieldNames2 = getResources().getStringArray(R.array.custom_param_field_name_list);
		} catch (Exception ex) {
			 ex.printStackTrace();
			// On failure the names are null rather than empty, so readers must check for null.
			this.fieldNames2 = null;

		}
	}
	
	

		
	
	public final void showDiscardDialog() {
		// Create confirmation dialog and finish activity
		
		Activity activityAlertDialog = this;
		
		// When this screen is nested in a RouteMapActivity, the dialog is built on the parent
		// activity as its context instead of on this one.
		if (this.getParent() instanceof RouteMapActivity)
			activityAlertDialog = this.getParent();
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activityAlertDialog, ConnectivityUtils.getAlertDialogThemeResource());
		builder.setTitle(R.string.alert_dialog_title_pending_changes);
		builder.setMessage(R.string.alert_dialog_msg_pending_changes);
		builder.setPositiveButton(R.string.alert_dialog_msg_discard_changes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
     
						// Photo views are removed before the list is cleared, since clearing first
						// would leave nothing to iterate.
						for (View view : fieldViews) {
							removePhotoView(view, true);
						}
						
							
						fieldViews.clear();
						
						final Intent mIntent = new Intent();
						
						// The extra is set only when notification status changed, so callers see
						// it missing otherwise.
						if (notificationsStatusChanged) 
							mIntent.putExtra("field_notifications_status_changed", true);
						
						
						setResult(1, mIntent);
						finish();
					}
				});
		builder.setNegativeButton(
				android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
 
		AlertDialog ad = builder.create();
		ad.show();
	}

	
}
