package com.sylerio.plaguemanagement.mapviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Image;
import com.sylerio.plaguemanagement.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the map screens. onCreate makes the map view and the offline image base layer; once the
 * subclass has set its content, onPostCreate puts the map view under it, registers the Google
 * layer when there is one, runs setupMap and then setupMapView.
 */
public abstract class GenericMapViewer extends Activity {

    public MapView mapView;
    public Layer baseLayer;
    public Google googleLayer;
    /** The facade holding the feature types; set when the MapFacade is built on it. */
    public Facade mapFacade;

    public final Object mapLock = new Object();
    public boolean mapLoaded = false;
    public boolean layersInitialized = false;
    public Boolean layoutReady = Boolean.FALSE;
    public Boolean mapReadyFlag = Boolean.FALSE;
    public ViewGroup containerView;
    public List<View> dockViews = new ArrayList<View>();
    public RelativeLayout.LayoutParams scaleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    public RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    public int pendingWidth = 0;
    public int pendingHeight = 0;
    public ProgressDialog loadingIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mapView = new MapView(this);
        this.baseLayer = new Image(getString(R.string.constant_wmsclient_offline_layer_name));
        this.mapView.getMap().setBaseLayer(this.baseLayer);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isFinishing() || mapView == null) return;

        containerView = (ViewGroup) findViewById(android.R.id.content);
        containerView.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutReady = Boolean.TRUE;
            }
        });

        Map map = mapView.getMap();
        if (googleLayer != null) {
            map.addLayer(googleLayer, false);
            // The Google map view lies under the map view, at the same size.
            View googleView = googleLayer.getGoogleMapObject();
            if (googleView != null && googleView.getParent() == null) containerView.addView(googleView, 0);
        }
        setupMap(map);
        synchronized (mapLock) {
            mapLoaded = true;
            if (pendingWidth > 0 && pendingHeight > 0) map.resize(pendingWidth, pendingHeight);
        }
        setupMapView();
        mapReadyFlag = Boolean.TRUE;
    }

    /**
     * Sets up the map: layers, projection, controls and facades.
     */
    public void setupMap(Map map) {
    }

    /**
     * Called once the map is set up.
     */
    public void setupMapView() {
    }

    public Map getMap() {
        return (mapView != null) ? mapView.getMap() : null;
    }

    /**
     * Keeps a size for the map until it is loaded.
     */
    public void applyMapSize(int width, int height) {
        this.pendingWidth = width;
        this.pendingHeight = height;
    }

    public void showLoadingIndicator(CharSequence message) {
        if (isFinishing()) return;
        if (loadingIndicator == null) loadingIndicator = new ProgressDialog(this);
        loadingIndicator.setMessage(message);
        loadingIndicator.setCancelable(true);
        loadingIndicator.show();
    }

    public void hideLoadingIndicator() {
        if (loadingIndicator != null && loadingIndicator.isShowing()) loadingIndicator.dismiss();
    }

    /**
     * Destroys the map. Repeated calls do nothing more.
     */
    public void releaseResources() {
        hideLoadingIndicator();
        if (mapView != null) {
            mapView.getMap().destroy();
            if (mapView.getParent() != null) ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        mapFacade = null;
        baseLayer = null;
    }
}
