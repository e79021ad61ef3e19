package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.map.engine.events.MapEventHandler;
import app.map.core.ConnectivityUtils;
import app.map.facade.MapLayerController;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.layer.CustomVector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RouteMapBase extends MapViewer implements 
		MapEventHandler.MapEventListener {

	/**
	 * Both layer names are read from the application context when the class loads, so that context
	 * must be available before any use of this class.
	 */
	public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name); 
	public static final String enclosuresLayerName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_name);
	
	public enum ToolMode { LOCATOR, MEASURE, MAP_FILTER }
	
	public enum PlotPolygonStyle {
		PLOT_POLYGON_0, PLOT_POLYGON_1, PLOT_POLYGON_2, PLOT_POLYGON_3, PLOT_POLYGON_4, PLOT_POLYGON_5, PLOT_POLYGON_6
	};
	
	public List<String> filterNames;
	
	public String mapName;
	public ImageButton btnClearTool;
    public ImageButton btnSnapshot;
    public View leftToolbar;
    
    public Boolean locationReceived = null;
    public Boolean lastResult = null;
    
    public MapLayerController.BaseLayerType mapType;
    public Double googleScale;
    public Double areaValue;
    
    public View contentView;
    public TextView messageView;
    public String scaleFormat;
    public boolean hasDockView = false;

    public boolean customPolygonRendering = false;

	public ProgressDialog progressDialog;
    
    public boolean ignoreLocation;
    
    // Layers whose bitmap references follow the map view size
    public List<Layer> layers = new ArrayList<Layer>();
    
    // When set, the layer bitmaps are no longer updated
    public boolean isReleased = false;
    
    
    public static class ExtentInfo {
    	public Extent extent;
    	public String label;
    }
    
    /**
     * Holds the activity only weakly so a running task does not keep it alive. While the task runs
     * it is listed in pendingTasks.
     */
    public abstract static class RouteMapTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    	public WeakReference<RouteMapBase> mapRef;
    	
    	public RouteMapTask(RouteMapBase activity){
    		mapRef = new WeakReference<RouteMapBase>(activity);
    	}
    	
    	@Override
    	public void onPreExecute() {
    		super.onPreExecute();
    		
    		if(mapRef != null){
    			RouteMapBase activity = mapRef.get();
    			activity.pendingTasks.add(this);
    		}
    	}

		@Override
		public void onPostExecute(Result result) {
			super.onPostExecute(result);
			
			if(mapRef != null){
    			RouteMapBase activity = mapRef.get();
    			activity.pendingTasks.remove(this);
    		}
		}
		
		@Override
		public void onCancelled() {
			// Routes the no-argument cancel callback through the same removal from pendingTasks.
			onCancelled(null);
		}
		
		@Override
		public void onCancelled(Result result) {
			if(mapRef != null){
    			RouteMapBase activity = mapRef.get();
    			activity.pendingTasks.remove(this);
    		}
		}
    }
    
    /**
     * The parameter is the previously applied base layer type and this.mapType the new one. The
     * scale, logo and content margins are shifted relative to their current values: the old type's
     * offset is removed and the new type's offset is added. A null parameter means no earlier
     * offset was applied. If the parameter equals this.mapType, only the two button margins are
     * reset.
     */
    public void updateBottomBarMargins(MapLayerController.BaseLayerType mapType){
    	if(this.mapType == MapLayerController.BaseLayerType.NORMAL){
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnSnapshot.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
    		btnSnapshot.setLayoutParams(params);
    		
    		params = (RelativeLayout.LayoutParams) btnClearTool.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
    		btnClearTool.setLayoutParams(params);
    		
    		if(contentView != null){
    			int scaleToolNormalMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_normal_margin_bottom);
    			int scaleToolGoogleMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_google_margin_bottom);
    			
    			// Coming from a non-NORMAL type, remove the offset that type added before adding
    			// the NORMAL offset below.
    			if(mapType != null && mapType != MapLayerController.BaseLayerType.NORMAL){
    				scaleParams.bottomMargin -= scaleToolGoogleMarginBottomPx;
    				logoParams.bottomMargin -= scaleToolGoogleMarginBottomPx;
    			}
    			
    			if(mapType == null || mapType != MapLayerController.BaseLayerType.NORMAL){
	    			params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
	    			if(mapType != null) params.bottomMargin -= scaleToolGoogleMarginBottomPx;
	    			params.bottomMargin += scaleToolNormalMarginBottomPx;
	    			contentView.setLayoutParams(params);
	    			
	    			scaleParams.bottomMargin += scaleToolNormalMarginBottomPx;
	    			logoParams.bottomMargin += scaleToolNormalMarginBottomPx;
    			}
    			
    		}
    		
    	}
    	else{
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnSnapshot.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
    		btnSnapshot.setLayoutParams(params);
    		
    		params = (RelativeLayout.LayoutParams) btnClearTool.getLayoutParams();
    		params.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
    		btnClearTool.setLayoutParams(params);
    		
    		if(contentView != null){
    			int scaleToolNormalMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_normal_margin_bottom);
    			int scaleToolGoogleMarginBottomPx = (int) getResources().getDimension(R.dimen.scale_tool_google_margin_bottom);
    			
    			// Coming from NORMAL, remove its offset before the offset for the other type is
    			// added.
    			if(mapType != null && mapType == MapLayerController.BaseLayerType.NORMAL){
    				scaleParams.bottomMargin -= scaleToolNormalMarginBottomPx;
    				logoParams.bottomMargin -= scaleToolNormalMarginBottomPx;
    			}
    			if(mapType == null || mapType == MapLayerController.BaseLayerType.NORMAL){
	    			scaleParams.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			logoParams.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			
	    			params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
	    			params.bottomMargin -= scaleToolNormalMarginBottomPx;
	    			params.bottomMargin += scaleToolGoogleMarginBottomPx;
	    			contentView.setLayoutParams(params);
    			}
    		}
    	}
    }
    
    public ViewGroup createMaptip(String featureTypeName){
    	ViewGroup maptipView = null;
    	
    	// The feature type name is compared without case to pick one of three maptip layouts.
    	if(featureTypeName.equalsIgnoreCase(getString(R.string.constant_secondary_point_feature_type))){

    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip_secondary, null);
    	}
    	else if(featureTypeName.equalsIgnoreCase(plotsLayerName) || featureTypeName.equalsIgnoreCase(enclosuresLayerName)){
    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip_pac, null);
    		
    		View view = maptipView.findViewById(R.id.copy_btn);
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Copy the tag text to the clipboard
					Activity activity = RouteMapBase.this;
					// Whoever fills the maptip must set the copy button's tag, otherwise there is
					// nothing to copy.
					String text = v.getTag().toString();
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
					if(clipboard != null){
						clipboard.setPrimaryClip(ClipData.newPlainText("", text));
						ConnectivityUtils.showMessage(activity, R.string.copied_to_clipboard_success);
					}
				}
			});
    	}
    	else {
    		maptipView = (ViewGroup) View.inflate(this, R.layout.maptip, null);
    		
    		View view = maptipView.findViewById(R.id.maptip_button);
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button tag carries the plot id passed to openMeasure.
					Object tag = v.getTag();
					openMeasure(tag.toString());
				}
			});
    	}
    	
		return maptipView;
    }
    
    /**
     * The arguments go to updateBitmapLayers in (height, width) order, matching that method's
     * signature.
     */
    public void onMapViewResized(int width, int height){
    	View container = mapView;
    	if(container == null){
    		return;
    	}
    	
    	if(customPolygonRendering){
    		updateBitmapLayers(height, width);
    	}
    	
    	if(getFacade().getToolActive() == MapLayerController.ToolType.CREATEPOINT){
    		if(customDialog != null && customDialog.isShowing()){
    			// Get the app bar height to calculate the title bar height
    			int actionBarHeight = 0;
    			
    			// The cast requires the parent to be a RouteMapActivity whenever a point is being
    			// created.
    			ActionBar actionBar = ((RouteMapActivity)getParent()).getActivityActionBar();
    			if(actionBar != null){
    				actionBarHeight = actionBar.getHeight();
    			}
    			
    			// The dialog is sized to the map plus the app bar so it covers both.
    			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    			layoutParams.height = container.getHeight() + actionBarHeight;
    			layoutParams.width = container.getWidth();
    			
    			if(customDialog.getWindow() != null){
    				customDialog.getWindow().setAttributes(layoutParams);
    				
    				// Match the dialog title height to the app bar height
    				LinearLayout toolbar = (LinearLayout) customDialog.getWindow().findViewById(R.id.tool_custom_dialog_title);
    				if(toolbar != null){
    					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
    					params.height = actionBarHeight;
    					toolbar.setLayoutParams(params);
    				}
    			}
    		}
    	}
    	
    	// Moving to the current center re-positions the NORMAL map after its size changes.
    	if(mapType == MapLayerController.BaseLayerType.NORMAL){
    		getMap().moveTo(getMap().getCenter());
    	}
    }
    
    /**
     * With a null message the previous text is kept. Nothing happens when no progress dialog
     * exists.
     */
    public void showProgress(String message){
    	if(progressDialog != null){
    		if(message != null){
    			progressDialog.setMessage(message);
    		}
    		if(!progressDialog.isShowing()){
    			progressDialog.show();
    		}
    	}
    }
	
	/**
	 * Returns null, not an empty list, when no filter is set. Otherwise it returns a copy, so
	 * callers cannot change filterNames.
	 */
	public List<String> getPlotIds(){
		List<String> plotIds = null;
		if(filterNames != null && !filterNames.isEmpty()){
			plotIds = new ArrayList<String>(filterNames);
		}
		return plotIds;
	}
	
	/**
	 * Opens the measure selector for the plot with the specified id
	 */
	public void openMeasure(String plotID){
		Intent intent = new Intent();
		Activity activity = this;
		// When hosted inside a RouteMapActivity, the parent starts the selector, so the result is
		// delivered to the parent.
		if(getParent() instanceof RouteMapActivity){
			activity = getParent();
		}
		
		intent.setClass(activity, MeasureSelector.class);
		intent.putExtra("plotID", plotID);

		ToolMode toolMode = ToolMode.MEASURE;
		// The request code is the ordinal of MEASURE, which is 1.
		activity.startActivityForResult(intent, toolMode.ordinal());
	}

	public void setOverlayVisible(boolean visible){
		if (leftToolbar != null)
		{
			leftToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The value depends on the base layer type: areaValue for NORMAL, googleScale otherwise.
	 * Either may be null.
	 */
	public Double getCurrentScale(){
		if (mapType == MapLayerController.BaseLayerType.NORMAL)
		{
			return areaValue;
		}
		else
		{
			return googleScale;
		}
	}
	
	public int getErrorCreatingPointMessage(){
		return R.string.error_creating_new_poi_msg;
	}
	
	public int getErrorCreatingPointTitle(){
		return R.string.error_creating_new_poi_title;
	}
	
	public int getLoadAllPlotsErrorResource(){
		return R.string.load_all_plots_offline_error;
	}
	
	public int getLoadFilteredPlotsErrorResource(){
		return R.string.load_filtered_plots_offline_error;
	}
	
	@Override
	public MapEventHandler getLocatorMap(){
		return null;
	}
    
    public void updateScaleText(){
    	if(messageView != null){
        	if(hasDockView && contentView != null && contentView.getVisibility() != View.VISIBLE){
        		contentView.setVisibility(View.VISIBLE);
        	}
        	
    		// scaleFormat must hold exactly one floating-point placeholder, because the value is a
    		// double.
    		double value = getMap().getMapScale();
    		messageView.setText(String.format(scaleFormat, value));
    	}
    }

	
	public boolean getIgnoreLocation(){
		return ignoreLocation;
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are handled by the hosting parent activity.
		getParent().onBackPressed();
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Sizes are read only once the layout pass after the change has run, when the container
		// holds its new dimensions.
		final View container = mapView;
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

					synchronized(mapLock){
						if(customPolygonRendering){
							updateBitmapLayers(container.getHeight(), container.getWidth());
						}
						
						layoutReady.booleanValue();
						
						if (getFacade().getToolActive() == MapLayerController.ToolType.CREATEPOINT && customDialog != null && customDialog.isShowing()){
							// Get the app bar height to calculate the title bar height
		            		int actionBarHeight = 0;
		            		
		            		ActionBar actionBar = ((RouteMapActivity)getParent()).getActivityActionBar();
		            		if(actionBar != null){
		            			actionBarHeight = actionBar.getHeight();
		            		}
		            		
		            		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		            		layoutParams.height = container.getHeight() + actionBarHeight;
		            		layoutParams.width = container.getWidth();
		            		
			            	customDialog.getWindow().setAttributes(layoutParams);
			            	
			            	// Match the dialog title height to the app bar height
			            	LinearLayout toolbar = (LinearLayout) customDialog.getWindow().findViewById(R.id.tool_custom_dialog_title);
			            	if(toolbar != null){
			            		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
			            		params.height = actionBarHeight;
			            		toolbar.setLayoutParams(params);
			            	}
		            	}
						
						// The listener removes itself after its first call, so it runs once per
						// configuration change. The method name changed at API 16, hence the
						// branch.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			            } else {
			            	container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            }	
					
				}
			}
		});

	}
    
	/*
	 * DIALOGS
	 */
	
	public Dialog customDialog;
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

    
    public void hideProgress(){
    	if(progressDialog != null && progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}
    }
    
    
    @Override
	public Dialog onCreateDialog(int id) {
        return onCreateDialog2(id);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem layersItem = menu.add(R.string.alert_dialog_title_select_map);
    	layersItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	layersItem.setIcon(R.drawable.btn_layer);
    	layersItem.setTitle(R.string.act_title_layers);
    	layersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Failures while opening the layer dialog are swallowed. The click is still
				// reported as handled.
				try {
					showMapLayerDialog();
				} catch (Exception e) {
					// Ignored
				}
				return true;
			}
		});
    	return true;
    }
	
	/**
	 * The config flag is read once and cached in lastResult.
	 */
	public boolean isMeasurementToolsEnabled() {
		if(lastResult == null){
			lastResult =  getResources().getBoolean(R.bool.config_measurement_tools_enabled);
		}
		return lastResult;
	}
	
	/**
	 * The config flag is read once and cached in locationReceived.
	 */
	public boolean isMapInfoEnabled() {
		if(locationReceived == null){
			locationReceived =  getResources().getBoolean(R.bool.config_show_map_info);
		}
		return locationReceived;
	}
	
	/**
	 * Nothing is updated after the layers are released, or while either dimension is 0, as it is
	 * before the first layout. Only CustomVector layers hold size-dependent bitmaps.
	 */
	public void updateBitmapLayers(int height, int width){
		if(isReleased == true){
			return;
		}
		
		if(width != 0 && height != 0){
			// Update Layers
			if(layers != null)
				for(Layer layer : layers){
					if(layer instanceof CustomVector){
						((CustomVector)layer).updateBitmapReference(height, width);
					}
				}
		}
	}
}
