package com.sylerio.plaguemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.map.ui.events.MapEventHandler;
import app.map.core.CancelLocationRequestListener;
import app.map.core.DialogUtils;
import app.map.core.LocationProvider;
import app.map.core.MapEventsActionListener;
import app.map.core.RequestLocationClickListener;
import app.map.core.RouteStyleProvider;
import app.map.core.Styleables;

import app.map.core.facade.ButtonLayoutHelper;
import app.map.core.facade.ExtentChangedListener;
import app.map.facade.LocatorController;
import app.map.facade.MapLayerController;
import app.map.core.facade.MapViewPositionListener;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.CustomVector;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Route;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base de los visores de mapa de rutas
 */
public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

    /** Nombre de la capa de las parcelas */
    public static final String plotsLayerName = ApplicationBase.getAppContext().getString(R.string.plots_layer_name);
    /** Nombre de la capa de los recintos */
    public static final String enclosuresLayerName = ApplicationBase.getAppContext().getString(R.string.enclosures_layer_name);
    /** Nombre base de poligonos de parcela */
    public static final String PLOT_POLYGON_BASE_NAME = ApplicationBase.getAppContext().getString(R.string.constant_wmsclient_polygon_plots_base_name);
    /** Controlador de localizacion */
    public LocatorController controller;
    /**
     * Must be assigned before any tool button is clicked, because every tool activation disables
     * it.
     */
    public ImageButton btnSnapshot;
    public ImageButton btnClearTool;
    /** Boton para crear un punto en la posicion actual */
    public ImageButton createPointButton;
    /** Boton para mover puntos de la ruta */
    public ImageButton btnMovePoint;
    /** Boton para borrar puntos de la ruta */
    public ImageButton erasePointButton;
    /** Boton de la herramienta para medir distancias */
    public ImageButton measureDistanceButton;
    /**
     * Set during setup to the filter polygon base name. The eight filter style names are built
     * from it with suffixes _0 to _7.
     */
    public String lastPlotName;
    /** Boton de la herramienta para medir areas */
    public ImageButton measureAreaButton;
    /** Boton de filtro */
    public ImageButton btnFilter;
    /** Boton para quitar el filtro */
    public ImageButton btnFilterRemove;
    /** Barra de herramientas izquierda */
    public View leftToolbar;
    /** Evento a esperar para detectar creacion de un punto */
    public String featureCreatedEvent;
    /** Evento a esperar para detectar seleccion de un punto */
    public String erasePointEventId;
    /** Evento de inicio de movimiento de un elemento */
    public String cropKey;
    /** Evento de movimiento de un elemento */
    public String enclosureKey;
    /** Evento de fin de movimiento de un elemento */
    public String featureMoveEndEvent;
    /** Listener del evento de creacion de un elemento */
    public ActionListener createPointListener;
    /** Listener de acciones a capturar al usar la herramienta de borrar puntos en el mapa */
    public ActionListener erasePointListener;
    /** Boton de mi ubicacion */
    public ImageView myLocationButton;
    /** Listener de acciones a capturar al usar la herramienta de mover puntos en el mapa */
    public ActionListener featureMoveListener;
    /**
     * When true, setupMapView hides the my-location button.
     */
    public boolean isSelectionMode;
    public View contentView;
    public Long routeId;
    public boolean pendingFlag;
    /**
     * setupMapView always sets this to NORMAL.
     */
    public MapLayerController.BaseLayerType mapType;
    public HashMap<String, List<String>> cropVarietiesBySpecies;
    /** Ruta en uso */
    public Route route;
    /** Transparencia de los controles */
    public int buttonAlpha = 200;
    /** Transparencia de los controles deshabilitados */
    public int disabledAlpha = 100;
    /** Vistas de la barra de herramientas */
    public ArrayList<View> toolbarViews = new ArrayList<>();
    public ArrayList<NameValueList> mapButtonProperties = new ArrayList<>();
    public boolean hasDockView = false;
    /** Capas auxiliares de la aplicacion */
    public List<Layer> customLayers = null;
    public boolean secondaryFlag = false;
    /** Proveedor del icono y de la alineacion de las herramientas */
    public MapLayerController.ToolStyleProvider styleProvider = new MapLayerController.ToolStyleProvider() {
        @Override
        public int getIconResource(String featureType, boolean selected) {
            return R.drawable.ic_map_feature_generic;
        }

        @Override
        public String getAnchor(String featureType, boolean selected) {
            return "TOP";
        }
    };
    /**
     * When true, setupMapView sizes the bitmap layers from the map's current height and width.
     */
    public boolean customPolygonRendering = false;
    public boolean hideBaseLayerWhenOffline = false;
    public boolean activeFlag = true;
    public boolean lockedFlag = false;
    public boolean doneFlag = false;

    /** Extension del mapa con un nombre asociado */
    public static class ExtentEntry {
        public Extent extent;
        public String name;
    }

    /**
     * <p>Metodo para configurar la vista de mapa que comparten todos los mapas visualizadores que cargan campos</p>
     */
    @Override
    public void setupMapView() {
        // contentView joins dockViews only when hasDockView is set before setup.
        if (hasDockView) {
            dockViews.add(contentView);
        }

        // Barra de herramientas izquierda
        leftToolbar = findViewById(R.id.left_toolbar);

        // si estan habilitadas las medidas de distancias/areas
        if (isMeasurementToolsEnabled()) {
            // The overlay is made visible only when measurement tools are enabled.
            setOverlayVisible(true);
            // Obtener Botones imagen de regla y sus eventos
            measureDistanceButton = (ImageButton) findViewById(R.id.btn_measure_distance);
            if (measureDistanceButton != null) {
                measureDistanceButton.setVisibility(View.VISIBLE);
                // View alpha here is on a 0 to 255 scale. buttonAlpha 200 is about 78% opaque, and
                // disabledAlpha 100 about 39%.
                measureDistanceButton.setAlpha(buttonAlpha);
                measureDistanceButton.setClickable(true);
                measureDistanceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pressing the button of the tool that is already active deactivates it.
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                            // When MOVEPOINT is active, this branch does not call activateTool
                            // itself. The requested tool is handed to dispatchAction as the second
                            // argument.
                            dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.MEASURE_DISTANCE);
                        } else {
                            // Desactivar la herramienta activa
                            if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                                dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                            }
                            // Deshabilitar el boton de imagen de captura
                            btnSnapshot.setEnabled(false);
                            btnSnapshot.setAlpha(disabledAlpha);
                            // Deshabilitar el boton de eliminar herramienta
                            btnClearTool.setEnabled(false);
                            btnClearTool.setAlpha(disabledAlpha);
                            // Activar la herramienta
                            getFacade().activateTool(MapLayerController.ToolMode.MEASURE_DISTANCE, measureDistanceButton, styleProvider);
                        }
                    }
                });
            }
            measureAreaButton = (ImageButton) findViewById(R.id.btn_measure_area);
            if (measureAreaButton != null) {
                measureAreaButton.setVisibility(View.VISIBLE);
                measureAreaButton.setAlpha(buttonAlpha);
                measureAreaButton.setClickable(true);
                measureAreaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.MEASURE_AREA);
                        } else {
                            // Desactivar la herramienta activa
                            if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                                dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                            } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                                dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                            }
                            // Deshabilitar el boton de imagen de captura
                            btnSnapshot.setEnabled(false);
                            btnSnapshot.setAlpha(disabledAlpha);
                            // Deshabilitar el boton de eliminar herramienta
                            btnClearTool.setEnabled(false);
                            btnClearTool.setAlpha(disabledAlpha);
                            // Activar la herramienta
                            getFacade().activateTool(MapLayerController.ToolMode.MEASURE_AREA, measureAreaButton, styleProvider);
                        }
                    }
                });
            }

            // Se añade la barra izquierda a las vistas de herramientas
            if (!toolbarViews.contains(leftToolbar)) {
                toolbarViews.add(leftToolbar);
            }
        }
        featureCreatedEvent = getString(R.string.constant_wmsclient_eventAfterFeatureCreated);
        createPointListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getObject() != null) {
                    if (event.getType().compareTo(featureCreatedEvent) == 0) {
                        startCreatePoint();
                    }
                }
                return false;
            }
        };
        // definir listener para borrar puntos
        erasePointEventId = getString(R.string.constant_wmsclient_eventFeatureTouched);
        erasePointListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getObject() != null) {
                    if (event.getType().compareTo(erasePointEventId) == 0) {
                        Feature feature = (Feature) event.getObject();
                        // Solo se pueden borrar los puntos creados en el dispositivo (id negativo)
                        if (Long.parseLong(feature.getId()) < 0L) {
                            // Feature selection is switched off before either outcome. The next
                            // erase then needs a fresh touch event rather than a lingering
                            // selection.
                            feature.getLayer().enableFeatureSelection(false);
                            // With a route loaded, at least one point must remain on the layer;
                            // without one, the layer may be emptied. For example, with a route and
                            // two points, erasing is allowed because 2 > 1. With one point left,
                            // the alert is shown instead.
                            int minFeatures = route != null ? 1 : 0;
                            if (feature.getLayer().getNumFeatures() > minFeatures) {
                                applyToolToFeature(MapLayerController.ToolMode.ERASEPOINT, feature, null);
                            } else {
                                DialogUtils.showAlert(getParent() instanceof RouteMapActivity ? getParent() : RouteMapBase.this,
                                        getString(R.string.alert_dialog_title_erase_feature),
                                        getString(R.string.alert_dialog_erase_feature_error_min_limit));
                                // After a refused erase, the point is unselected and the layer is
                                // redrawn, so no selection highlight stays on screen.
                                feature.unselect();
                                feature.getLayer().enableFeatureSelection(false);
                                feature.getLayer().refresh();
                            }
                        }
                    }
                }
                return false;
            }
        };
        // definir listener para mover puntos
        cropKey = getString(R.string.constant_wmsclient_eventFeatureMoveStart);
        enclosureKey = getString(R.string.constant_wmsclient_eventFeatureMoved);
        featureMoveEndEvent = getString(R.string.constant_wmsclient_eventFeatureMoveEnd);
        featureMoveListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getObject() != null) {
                    // Only the move-start and move-end ids are handled. The enclosureKey event is
                    // also registered for this listener, but it passes through without effect.
                    if (event.getType().compareTo(cropKey) == 0 || event.getType().compareTo(featureMoveEndEvent) == 0) {
                        Feature feature = (Feature) event.getObject();
                        MapLayerController facade = getFacade();
                        // Guardar las coordenadas originales del punto la primera vez que se mueve
                        if (feature != null) {
                            String id = feature.getId();
                            // The cast assumes the moved feature is a Point. Any other geometry
                            // throws ClassCastException here.
                            Point geometry = (Point) feature.getGeometry();
                            // A new Coordinates is built from x, y and projection. Later moves of
                            // the geometry therefore do not alter the stored original.
                            Coordinates coordinates = new Coordinates(geometry.getX(), geometry.getY(), geometry.getProjection());
                            // The map lives on the facade and is keyed by feature id, so it
                            // survives tool switches. Only the first position recorded per id is
                            // kept. A move-end event also stores a position when no start event
                            // was seen for that id.
                            if (!facade.originalCoordinates.containsKey(id)) {
                                facade.originalCoordinates.put(id, coordinates);
                            }
                        }
                    }
                }
                return false;
            }
        };

        // Obtener Botón imagen de creación de punto y sus eventos
        createPointButton = (ImageButton) findViewById(R.id.btn_create_point);
        // When measurement tools are disabled, only the left margin of the create-point button is
        // zeroed. This assumes its parent is a LinearLayout, or the cast throws
        // ClassCastException.
        if(!isMeasurementToolsEnabled()){
            if (createPointButton != null) {

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) createPointButton.getLayoutParams();
                params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                createPointButton.setLayoutParams(params);
            }
        }
        btnMovePoint = (ImageButton) findViewById(R.id.btn_move_point);
        erasePointButton = (ImageButton) findViewById(R.id.btn_erase_point);
        if (createPointButton != null) {
            createPointButton.setAlpha(buttonAlpha);
            createPointButton.setClickable(true);
            createPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean noError = true;

                    // Dialogs use the parent RouteMapActivity when this viewer is embedded in one,
                    // and this activity otherwise.
                    Context context = getParent() instanceof RouteMapActivity ? getParent() : RouteMapBase.this;
                    Activity parentActivity = getParent();

                    // Only fine location permission lets the tool draw. Coarse permission alone
                    // leads to the permission request dialog.
                    if (DialogUtils.hasPermissions(parentActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION"})) {
                        // se comprueban posibles servicios de localizacion deshabilitados
                        if (controller != null && !controller.isLocationDisabled()) {
                            // A null location is not reported as an error. Location updates are
                            // requested instead, and the user has to press the button again.
                            Location location = controller.getLocation();

                            // se comprueban posibles errores de conexion con el servicio de localizacion
                            if (location != null) {
                                // If the facade is null, nothing is drawn and the error dialog
                                // below is shown.
                                if (getFacade() != null) {
                                    DrawFeatures draw = getFacade().drawFeatures;
                                    if (draw != null) {
                                        try {
                                            // Coordinates are passed in longitude, latitude order
                                            // in the WGS84 geographic system.
                                            draw.drawFeature(new Coordinates(location.getLongitude(), location.getLatitude(), "EPSG:4326"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            noError = false;
                                        }
                                    } else {
                                        // A missing draw control counts as a failure, just like an
                                        // exception while drawing.
                                        noError = false;
                                    }
                                    // On success, point creation starts and the method returns
                                    // before the error dialog.
                                    if (noError) {
                                        startCreatePoint();
                                        return;
                                    }
                                }
                                // mostrar dialogo de error en la herramienta de creacion de puntos
                                DialogUtils.showAlertById(context, getErrorCreatingPointTitle(), getErrorCreatingPointMessage());
                            } else {
                                // Solicitar actualizacion del servicio de localizacion
                                controller.requestUpdates(true);
                            }
                        } else if (controller != null) {
                            LocationProvider.LocationStatus status = LocationProvider.LocationStatus.GPS_DISABLED;
                            // When the controller is null, pressing the button does nothing at
                            // all.
                            showDialog(3);
                        }
                    } else {
                        // Se pide el permiso de localizacion
                        RequestLocationClickListener acceptAction = new RequestLocationClickListener(RouteMapBase.this, context);
                        CancelLocationRequestListener cancelAction = new CancelLocationRequestListener(RouteMapBase.this);
                        if (context != null) {
                            DialogUtils.showConfirmDialog(context,
                                    context.getString(R.string.location_needed_for_tool_title),
                                    context.getString(R.string.location_needed_for_tool_message),
                                    acceptAction, cancelAction, null,
                                    context.getString(R.string.request_location_btn),
                                    context.getString(R.string.alert_dialog_button_cancel),
                                    null, false, null);
                        }
                    }
                }
            });
        }

        if (btnMovePoint != null) {
            btnMovePoint.setAlpha(buttonAlpha);
            btnMovePoint.setClickable(true);
            btnMovePoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.MOVEPOINT, null);
                    } else {
                        // Desactivar la herramienta activa
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        }

                        // Deshabilitar el boton de imagen de captura
                        btnSnapshot.setEnabled(false);
                        btnSnapshot.setAlpha(disabledAlpha);
                        // Deshabilitar el boton de eliminar herramienta
                        btnClearTool.setEnabled(false);
                        btnClearTool.setAlpha(disabledAlpha);
                        // Activar la herramienta
                        getFacade().activateTool(MapLayerController.ToolMode.MOVEPOINT, btnMovePoint, styleProvider);

                        // Registrar el listener de movimiento de elementos
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, cropKey);
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, enclosureKey);
                        getFacade().getMapFacade().getMap().getEvents().register(featureMoveListener, featureMoveEndEvent);
                    }
                }
            });
        }
        if (erasePointButton != null) {
            erasePointButton.setAlpha(buttonAlpha);
            erasePointButton.setClickable(true);
            erasePointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFacade().getToolActive() == MapLayerController.ToolMode.ERASEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.ERASEPOINT, null);
                    } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MOVEPOINT) {
                        dispatchAction(MapLayerController.ToolMode.MOVEPOINT, MapLayerController.ToolMode.ERASEPOINT);
                    } else {
                        // Desactivar la herramienta activa
                        if (getFacade().getToolActive() == MapLayerController.ToolMode.CREATEPOINT) {
                            dispatchAction(MapLayerController.ToolMode.CREATEPOINT, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_DISTANCE) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_DISTANCE, null);
                        } else if (getFacade().getToolActive() == MapLayerController.ToolMode.MEASURE_AREA) {
                            dispatchAction(MapLayerController.ToolMode.MEASURE_AREA, null);
                        }

                        // Deshabilitar el boton de imagen de captura
                        btnSnapshot.setEnabled(false);
                        btnSnapshot.setAlpha(disabledAlpha);
                        // Deshabilitar el boton de eliminar herramienta
                        btnClearTool.setEnabled(false);
                        btnClearTool.setAlpha(disabledAlpha);
                        // Activar la herramienta
                        getFacade().activateTool(MapLayerController.ToolMode.ERASEPOINT, erasePointButton, styleProvider);
                        // The erase listener is registered each time the erase tool is activated.
                        getFacade().getMapFacade().getMap().getEvents().register(erasePointListener, erasePointEventId);
                    }
                }
            });
        }

        // button filter
        btnFilter = (ImageButton) findViewById(R.id.btn_filter);

        // button filter remove
        btnFilterRemove = (ImageButton) findViewById(R.id.btn_filter_remove);

        // Se añade la barra izquierda a las vistas de herramientas
        if (!toolbarViews.contains(leftToolbar)) {
            toolbarViews.add(leftToolbar);
        }

        // Cargar las capas auxiliares de la aplicacion
        String localAppLayerKeys[] = getResources().getStringArray(R.array.custom_layer_names);
        ArrayList<Layer> layersLocal = null;
        // With no custom layer names configured, customLayers stays null rather than becoming an
        // empty list.
        if (localAppLayerKeys.length > 0) {
            MapLayerController layerController = getFacade();
            layersLocal = new ArrayList<>();
            for (String layerKey : localAppLayerKeys) {
                // Each created layer is cast to CustomVector. A null result is skipped, so
                // customLayers holds only layers that were created.
                CustomVector vector = (CustomVector) layerController.createLayer(layerKey, null, false, false, true, null);
                if (vector != null) {
                    // Layer names are matched ignoring case. If several keys match, the last one
                    // wins.
                    if (layerKey.equalsIgnoreCase(plotsLayerName)) {
                        layerController.plotsLayer = vector;
                    } else if (layerKey.equalsIgnoreCase(enclosuresLayerName)) {
                        layerController.enclosuresLayer = vector;
                    }
                    // Custom layers start hidden.
                    vector.setVisibility(false);
                    layersLocal.add(vector);
                }
            }
            // Escuchar los cambios de extension y zoom si hay capa de parcelas o de recintos
            if ((layerController.plotsLayer != null || layerController.enclosuresLayer != null) && layerController.extentListener == null) {
                String extentChanged = getString(R.string.constant_wmsclient_event_extent_changed);
                String zoomOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
                String zoomIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
                layerController.extentListener = new ExtentChangedListener(layerController, extentChanged, zoomIn, zoomOut);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, extentChanged);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, zoomIn);
                layerController.getMapFacade().getMap().getEvents().register(layerController.extentListener, zoomOut);
            }
            // Mover la capa superpuesta a la ultima posicion
            if (layerController.overlayLayer != null) {
                layerController.mapFacade.getMap().changeLayerPosition(layerController.overlayLayer,
                        layerController.mapFacade.getMap().getNumLayers() - 1);
            }
        }
        customLayers = layersLocal;
        // Layers count as initialized even when no custom layer was created.
        layersInitialized = true;

        // Leer los parametros del mapa y procesarlos
        TypedArray a = obtainStyledAttributes(Styleables.Map);
        // Calcular la tolerancia de toque en pixeles
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Indexes 2 and 1 of Styleables.Map are read as integers in dp, defaulting to 0 when
        // absent.
        float radiusSnappingEdges = a.getInteger(2, 0);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusSnappingEdges, dm);
        float radiusTouchScreen = a.getInteger(1, 0);
        // This converts dp to pixels and truncates with the int cast. For example, 10 dp at
        // density 2.0 gives 20 px, and 7 dp at density 1.5 gives 10 px (10.5 truncated).
        int touchingTolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusTouchScreen, dm);
        // The TypedArray must not be read after recycle, so every attribute is read above this
        // line.
        a.recycle();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Paint stroke width is in pixels, not dp, so the route line looks thinner on denser
        // screens.
        paint.setStrokeWidth(8);

        // Copying the base paint keeps anti-aliasing, round caps and joins, and the stroke style
        // for the route line.
        Paint paintPolylineLine = new Paint(paint);
        paintPolylineLine.setColor(getResources().getColor(R.color.line_route));

        Paint paintPolylineAlternativeRoute = new Paint(paintPolylineLine);
        // The selected route uses the same color forced fully opaque.
        paintPolylineAlternativeRoute.setAlpha(255);

        // Se añade el tipo de feature para las rutas
        FeatureTypeGraphicConf routeNewConfig = new FeatureTypeGraphicConf(getString(R.string.constant_wmsclient_geoJSONStringTypeRoute));
        routeNewConfig.setStyle(paintPolylineLine);
        routeNewConfig.setSelectedStyle(paintPolylineAlternativeRoute);
        routeNewConfig.setDrawGeometrySegments(true);
        routeNewConfig.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
        routeNewConfig.setTouchingTolerance(touchingTolerance);
        getFacade().getMapFacade().addFeatureType(routeNewConfig);

        // Se establece el styleProvider que obtiene el recurso de la chincheta
        styleProvider = new RouteStyleProvider(this);

        // Se buscan los nombres de los tipos de punto genericos antiguos y nuevo
        String oldGenericType = getString(R.string.constant_wmsclient_geoJSONStringTypeGeneric);
        String newGenericType = getString(R.string.constant_wmsclient_geoJSONStringTypeGenericNew);
        String secondaryPointType = getString(R.string.constant_secondary_point_feature_type);
        // One maptip ViewGroup is shared by the old and new generic point types. It is also shared
        // by every polygon style that does not match the plots or enclosures names.
        ViewGroup genericPointTipConfig = createMaptip(oldGenericType);

        // Se añaden los dos tipos de chincheta genericas con el mismo maptip
        FeatureTypeGraphicConf oldGenericConfig = new FeatureTypeGraphicConf(oldGenericType, R.drawable.ic_map_feature_generic, R.drawable.ic_map_feature_generic_sel, "TOP", "TOP");
        oldGenericConfig.setMapTipContent(genericPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(oldGenericConfig);
        FeatureTypeGraphicConf newGenericConfig = new FeatureTypeGraphicConf(newGenericType, R.drawable.ic_map_feature_generic, R.drawable.ic_map_feature_generic_sel, "TOP", "TOP");
        newGenericConfig.setMapTipContent(genericPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(newGenericConfig);

        // Se añade el tipo de chincheta para puntos secundarios
        ViewGroup secondaryPointTipConfig = createMaptip(secondaryPointType);
        FeatureTypeGraphicConf secondPointConfig = new FeatureTypeGraphicConf(secondaryPointType, R.drawable.ic_map_feature_secondary, R.drawable.ic_map_feature_secondary_selected, "TOP", "TOP");
        secondPointConfig.setMapTipContent(secondaryPointTipConfig, true, false, true, true, true);
        getFacade().getMapFacade().addFeatureType(secondPointConfig);

        // se crea el maptip que usaran los poligonos de las capas de parcelas y recintos
        ViewGroup polygonMaptipConfig = createMaptip(plotsLayerName);

        // Nombre base de los poligonos de filtro
        lastPlotName = getString(R.string.constant_wmsclient_polygon_filter_base_name);

        // Cargar los nombres de los tipos de poligono de parcela
        String styles[] = {
            PLOT_POLYGON_BASE_NAME + "_0",
            PLOT_POLYGON_BASE_NAME + "_1",
            PLOT_POLYGON_BASE_NAME + "_2",
            PLOT_POLYGON_BASE_NAME + "_3",
            PLOT_POLYGON_BASE_NAME + "_4",
            PLOT_POLYGON_BASE_NAME + "_5",
            PLOT_POLYGON_BASE_NAME + "_6",
            PLOT_POLYGON_BASE_NAME + "_" + plotsLayerName,
            PLOT_POLYGON_BASE_NAME + "_" + enclosuresLayerName,
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonGeneric),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonMeasured),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonHalfMeasured),
            "filter_disabled",
            lastPlotName + "_0",
            lastPlotName + "_1",
            lastPlotName + "_2",
            lastPlotName + "_3",
            lastPlotName + "_4",
            lastPlotName + "_5",
            lastPlotName + "_6",
            lastPlotName + "_7",
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonInspected),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonAnnulled),
            getString(R.string.constant_wmsclient_geoJSONStringTypePlotPolygonUpcomingReview)
        };

        // Cargar los colores de borde
        int fillColors[] = {
                R.color.plot_polygon_0,
                R.color.plot_polygon_1,
                R.color.plot_polygon_2,
                R.color.plot_polygon_3,
                R.color.plot_polygon_4,
                R.color.plot_polygon_5,
                R.color.plot_polygon_6,
                R.color.plot_polygon_plot,
                R.color.plot_polygon_enclosure,
                R.color.plot_polygon_generic,
                R.color.plot_polygon_measured,
                R.color.plot_polygon_half_measured,
                R.color.plot_polygon_disabled,
                R.color.filter_polygon_0,
                R.color.filter_polygon_1,
                R.color.filter_polygon_2,
                R.color.filter_polygon_3,
                R.color.filter_polygon_4,
                R.color.filter_polygon_5,
                R.color.filter_polygon_6,
                R.color.filter_polygon_7,
                R.color.plot_inspected,
                R.color.plot_annulled,
                R.color.plot_upcoming_review
        };
        // borderColors is used only for the selected border. The normal border and the fill both
        // take fillColors. The two lists differ only at the plots and enclosures entries (indices
        // 7 and 8).
        int borderColors[] = {
                R.color.plot_polygon_0,
                R.color.plot_polygon_1,
                R.color.plot_polygon_2,
                R.color.plot_polygon_3,
                R.color.plot_polygon_4,
                R.color.plot_polygon_5,
                R.color.plot_polygon_6,
                R.color.plot_polygon_plot_selected,
                R.color.plot_polygon_enclosure_selected,
                R.color.plot_polygon_generic,
                R.color.plot_polygon_measured,
                R.color.plot_polygon_half_measured,
                R.color.plot_polygon_disabled,
                R.color.filter_polygon_0,
                R.color.filter_polygon_1,
                R.color.filter_polygon_2,
                R.color.filter_polygon_3,
                R.color.filter_polygon_4,
                R.color.filter_polygon_5,
                R.color.filter_polygon_6,
                R.color.filter_polygon_7,
                R.color.plot_inspected,
                R.color.plot_annulled,
                R.color.plot_upcoming_review
        };

        // These parallel arrays are indexed together with styles in the loop below. Each must hold
        // exactly as many entries as styles (24 now), or the loop throws
        // ArrayIndexOutOfBoundsException. Adding a style means adding one entry to every array at
        // the same position.
        int fillStyle[] = {
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal()
        };
        // Alpha 0 at indices 7 and 8 makes the unselected plot and enclosure fill fully
        // transparent. Those polygons show only the opaque border set in the loop.
        int fillAlpha[] = {
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                0,
                0,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                128
        };
        int borderStyle[] = {
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal(),
                Paint.Style.FILL_AND_STROKE.ordinal()
        };
        // This is the selected fill alpha out of 255. It is 128 for the first seven plot types, 50
        // for plots and enclosures, and 182 for all remaining types.
        int borderAlpha[] = {
                128,
                128,
                128,
                128,
                128,
                128,
                128,
                50,
                50,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182,
                182
        };
        // Every polygon type gets a touch tolerance of 0. Only the route type uses the tolerance
        // computed from the map attributes.
        int touchTolerance[] = {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        };
        // With every entry false, every polygon type below is set to LOW touch priority.
        boolean highTouchPriority[] = {
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        };

        // Recorrer estilos
        for (int i = 0; i < styles.length; i++) {
            // Crear el estilo para el borde
            Paint borderPaint = new Paint(paint);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(6);
            borderPaint.setColor(getResources().getColor(fillColors[i]));
            // setColor also replaces the alpha with the color resource's own. Forcing 255
            // afterwards keeps borders opaque whatever alpha the resource defines.
            borderPaint.setAlpha(255);

            // Crear el estilo de relleno
            Paint styleFillPaint = new Paint(borderPaint);
            styleFillPaint.setStyle(Paint.Style.values()[fillStyle[i]]);
            if (fillStyle[i] != Paint.Style.STROKE.ordinal()) {
                // The fill alpha is applied after copying the border paint, so the fill shares the
                // border color but not its opacity.
                styleFillPaint.setAlpha(fillAlpha[i]);
            }

            // Crear el estilo seleccionado del borde
            Paint borderPaintSelected = new Paint(paint);
            borderPaintSelected.setStyle(Paint.Style.STROKE);
            borderPaintSelected.setAlpha(255);
            borderPaintSelected.setStrokeWidth(6);
            borderPaintSelected.setColor(getResources().getColor(borderColors[i]));

            // Crear el estilo seleccionado del relleno
            Paint stylefillPaintSelected = new Paint(borderPaintSelected);
            stylefillPaintSelected.setStyle(Paint.Style.values()[borderStyle[i]]);
            if (borderStyle[i] != Paint.Style.STROKE.ordinal()) {
                stylefillPaintSelected.setAlpha(borderAlpha[i]);
            }

            // Crear el tipo de geometria para el estilo
            FeatureTypeGraphicConf genericPolygonConf = new FeatureTypeGraphicConf(styles[i]);
            genericPolygonConf.setMaptipPositioningMode(Feature.MaptipPositioning.ONTOUCH);
            genericPolygonConf.setStyle(styleFillPaint);
            genericPolygonConf.setSelectedStyle(stylefillPaintSelected);

            // Si el estilo no es solo de borde, se establecen tambien los estilos de borde
            if (fillStyle[i] != Paint.Style.STROKE.ordinal()) {
                genericPolygonConf.setBorderStyle(borderPaint);
                genericPolygonConf.setSelectedBorderStyle(borderPaintSelected);
            }

            // Polygons do not draw their segments, unlike the route type, which enables them.
            genericPolygonConf.setDrawGeometrySegments(false);
            genericPolygonConf.setTouchingTolerance(touchTolerance[i]);

            // Establecer el maptip segun el nombre del estilo
            ViewGroup tip = (styles[i].contains(enclosuresLayerName) || styles[i].contains(plotsLayerName)) ? polygonMaptipConfig : genericPointTipConfig;
            genericPolygonConf.setMapTipContent(tip, true, false, true, true, true);

            // Establecer la prioridad del tipo de poligono
            if (!highTouchPriority[i]) {
                genericPolygonConf.setTouchPriority(Feature.TouchPriority.LOW);
            }

            // Se añade el tipo de estilo
            getFacade().getMapFacade().addFeatureType(genericPolygonConf);
        }

        String eventMapTipIsGonnaShow = getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
        String eventZoomOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
        String eventZoomIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
        String eventResize = getString(R.string.constant_wmsclient_eventMapResize);
        String eventResizeContainer = getString(R.string.constant_wmsclient_eventMapContainerResize);
        String eventStartZooming = getString(R.string.constant_wmsclient_eventMapStartZooming);
        String extentChangedEvent = getString(R.string.constant_wmsclient_event_extent_changed);

        // One handler is registered for all seven map events. It receives the event ids in the
        // constructor so it can tell them apart.
        MapEventsActionListener handlerEvents = new MapEventsActionListener(this, eventMapTipIsGonnaShow, extentChangedEvent, eventZoomOut, eventZoomIn, eventResize, eventResizeContainer, eventStartZooming);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventMapTipIsGonnaShow);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventZoomOut);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventZoomIn);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventResize);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventResizeContainer);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, eventStartZooming);
        getFacade().getMapFacade().getMap().getEvents().register(handlerEvents, extentChangedEvent);

        // This config value always overrides the field's initial false.
        hideBaseLayerWhenOffline = getResources().getBoolean(R.bool.config_hide_base_layer_if_offline);
        // Height is passed before width.
        if (customPolygonRendering) {
            updateBitmapLayers(getFacade().getMapFacade().getMap().getHeight(), getFacade().getMapFacade().getMap().getWidth());
        }

        // APP MODE
        mapType = MapLayerController.BaseLayerType.NORMAL;

        MapLayerController facade = getFacade();
        // Traer al frente las vistas que quiera añadir el desarrollador
        ArrayList<View> appMapViews = facade.mapView.getAppMapViews();
        int size = appMapViews.size();
        // Each view is brought to front separately, so a failure on one view does not stop the
        // rest.
        for (int i = 0; i < size; i++) {
            try {
                View v = appMapViews.get(i);
                v.bringToFront();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Reposicionando los botones de la APP
        ArrayList<ImageButton> newMapButtons = facade.mapView.getAppMapButtons();
        ArrayList<NameValueList> newMapButtonsProperties = facade.mapView.getAppMapButtonsProperties();
        if (newMapButtons != null) {
            boolean newButtons = false;
            // Positions are applied only when there is exactly one properties entry per button.
            // Otherwise every button keeps its current layout and is only brought to front.
            if (newMapButtonsProperties != null && newMapButtonsProperties.size() == newMapButtons.size()) {
                newButtons = true;
            }
            int buttonsLen = newMapButtons.size();
            for (int i = 0; i < buttonsLen; i++) {
                ImageButton img = newMapButtons.get(i);
                if (newButtons) {
                    NameValueList properties = newMapButtonsProperties.get(i);
                    int x = 0;
                    if (properties.getValue("offsetx") != null) {
                        // offsetx and offsety must be Integer values, because these casts sit
                        // outside any try block.
                        x = (Integer) properties.getValue("offsetx");
                    }
                    int y = 0;
                    if (properties.getValue("offsety") != null) {
                        y = (Integer) properties.getValue("offsety");
                    }
                    if (properties.getValue("align") != null) {
                        String align = (String) properties.getValue("align");
                        // Align values are compared exactly and in lowercase. An unknown value
                        // leaves the offsets unchanged. For example, "bottom" with a map height of
                        // 1200 and offsety -100 gives a top margin of 1100.
                        if (align.compareTo("top") == 0 || align.compareTo("topleft") == 0 || align.compareTo("left") == 0) {
                            // Sin desplazamiento
                            y += 0;
                        } else if (align.compareTo("bottom") == 0 || align.compareTo("bottomleft") == 0) {
                            y += facade.mapFacade.getMap().getHeight();
                        } else if (align.compareTo("right") == 0 || align.compareTo("topright") == 0) {
                            x += facade.mapFacade.getMap().getWidth();
                        } else if (align.compareTo("bottomright") == 0) {
                            x += facade.mapFacade.getMap().getWidth();
                            y += facade.mapFacade.getMap().getHeight();
                        }
                    } else {
                        // Relative alignment is used only when there is no align key. A failure
                        // while reading the target is logged, and the offsets gathered so far are
                        // kept. The target must have RelativeLayout params.
                        try {
                            ImageView alignimg;
                            if (properties.getValue("alignleftto") != null) {
                                alignimg = (ImageView) properties.getValue("alignleftto");
                                x += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).leftMargin;
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("alignrightto") != null) {
                                alignimg = (ImageView) properties.getValue("alignrightto");
                                // The button is placed after the target's right edge. For example,
                                // a left margin of 20, a width of 48 and offsetx 8 give a left
                                // margin of 76. The width is 0 if the target has not been laid out
                                // yet.
                                x += alignimg.getWidth();
                                x += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).leftMargin;
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("aligntopto") != null) {
                                alignimg = (ImageView) properties.getValue("aligntopto");
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).topMargin;
                            } else if (properties.getValue("alignbottomto") != null) {
                                alignimg = (ImageView) properties.getValue("alignbottomto");
                                y += ((RelativeLayout.LayoutParams) alignimg.getLayoutParams()).leftMargin
                                        + alignimg.getHeight();
                            }
                        } catch (Exception ex) {
                            Log.e(ButtonLayoutHelper.class.getSimpleName(), "CalculatePosition: Error al leer el objeto de alineacion del boton");
                        }
                    }

                    // The new WRAP_CONTENT params replace the button's existing ones. Only the two
                    // margins survive, and any layout rules set before are dropped.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = y;
                    params.leftMargin = x;
                    img.setLayoutParams(params);
                }
                // Every button is brought to front, whether or not its position was changed.
                img.bringToFront();
            }
        }
        // Si tiene acceso al control del mapa, añadir controlador de posicion del objeto mapview
        if (facade.mapFacade.getMap() != null) {
            MapViewPositionListener fv = new MapViewPositionListener(facade);
            // These three event ids are literal strings, not string resources like the other map
            // events.
            facade.mapFacade.getMap().getEvents().register(fv, "mapviewresized");
            facade.mapFacade.getMap().getEvents().register(fv, "addoverlayedelement");
            facade.mapFacade.getMap().getEvents().register(fv, "viewchanged");
        }

        // Se comprueba si esta en modo seleccion
        if (isSelectionMode) {
            // Se oculta el boton de mi ubicacion
            myLocationButton = (ImageView)findViewById(R.id.btn_mylocation);
            // In selection mode the layout must contain btn_mylocation, or this throws
            // NullPointerException.
            myLocationButton.setVisibility(View.GONE);
        }

        // The parent is notified last, so it sees a map with all feature types, listeners and
        // buttons already set up.
        if (getParent() instanceof RouteMapActivity) {
            RouteMapActivity tempParent = (RouteMapActivity) getParent();
            tempParent.onMapInitialized();
        }
    }
}
