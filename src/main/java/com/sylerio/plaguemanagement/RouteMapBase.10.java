package com.sylerio.plaguemanagement;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.core.base.events.MapEventHandler;
import app.core.map.FilterClickListener;
import app.core.map.FilterRemoveClickListener;
import app.core.map.PlotLoadedRunnable;
import app.core.map.PlotsLoadedRunnable;
import app.core.map.RouteLoadedRunnable;
import app.map.facade.MapLayerController;
import com.android.gsl_map_lib.Coordinates;
import com.sylerio.plaguemanagement.mapviewer.MapViewer;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class RouteMapBase extends MapViewer implements MapEventHandler.MapEventListener {

	public Application application;

	// Ruta que se desea mostrar en el mapa
	public Route route;

	// Se carga la ruta indicada; si no hay ruta, la parcela indicada o,
	// con plotId igual a -1, el listado de parcelas indicado.
	public Long routeId;
	public Long plotId;
	public List<Long> plotIds;
	
	public List<Plot> plots;
	public Plot plot;
	
	// El margen alpha a añadir a los botones de filtros
	public int buttonAlpha = 200;
	public boolean creationEnabled = false;
	public List<Entity> crops = null;
	public HashMap<String, List<String>> cropVarietiesBySpecies;
	public HashMap<String, Crop> cropsByKey;

	public MapLayerController.BaseLayerType mapType;
	
	public boolean professionalShared = false;
	
	public boolean saveChanges = false;
	
	public Boolean lastResult = null;
	
	public String activeFilterName;
	
	public ArrayList<String> filteredValues;
	
	// Si se activa o no el filtro de la capa de parcelas
	public boolean filterEnabled = false;

	public ImageButton btnFilter;
	
	public ImageButton btnFilterRemove;
	
	public boolean hasDockView = false;

	public boolean optionEnabled = true;

	public boolean stateFlag;

	public TextView infoTextView;
	
	// Lista de los nombres de todos los filtros disponibles para el usuario
	public List<String> filterNames;
	
	// Lista de los nombres de todos los filtros disponibles para el usuario que usan multi-estilo
	public List<String> filterNames2;
	
	// Lista de los nombres de los filtros de selección de opción fija
	public List<String> cropNames;
	
	public String routeLabel;
	
	// El mapa de todos los nombres de filtros con su listado de valores
	public HashMap<String, List<String>> filterValues;

	// El mapa de todos los nombres de filtros con su listado de valores de color por estilo de parcela (PlotPolygonStyle)
	public HashMap<String, List<Integer>> filterColors;
	
	public HashMap<String, String> categoryByName;
	
	public enum PlotPolygonStyle {
		PLOT_POLYGON_0,
		PLOT_POLYGON_1,
		PLOT_POLYGON_2,
		PLOT_POLYGON_3,
		PLOT_POLYGON_4,
		PLOT_POLYGON_5,
		PLOT_POLYGON_6
	}

	public enum MapTool {
		LOCATOR,
		MEASURE,
		MAP_FILTER
	}
	
	public String measureFilterName;
	public String monitoringFilterName;
	public String excludedFilterName;
	
	/******************************************************************
	 ************* INICIO PROCESOS ASINCRONOS *************************
	 ******************************************************************/
		
	// Número de parcelas cargadas con id negativo
	public int activeEditCount = 0;
	
	// Lista de todas las tareas ejecutándose
	public ArrayList<RouteMapTask> pendingTasks = new ArrayList<RouteMapTask>();
	
	/**
	 * Holds the viewer through a WeakReference so a running task does not keep it alive.
	 */
	public abstract static class RouteMapTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		
		public WeakReference<RouteMapBase> mapRef;

		public RouteMapTask(RouteMapBase context) {
			mapRef = new WeakReference<RouteMapBase>(context);
		}	
	
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Each task registers itself before running and must be removed in onPostExecute or
			// onCancelled.
			if (mapRef != null) mapRef.get().pendingTasks.add(this);
		}
		
		@Override
		public void onCancelled () {
			onCancelled(null);
		}
		
		@Override
		public void onCancelled (Result result) {
			// Both cancel overloads end here, so the task leaves pendingTasks whether it is
			// cancelled or completes.
			if (mapRef != null) mapRef.get().pendingTasks.remove(this);
		}
		
		@Override
		public void onPostExecute(Result result) {
			super.onPostExecute(result);
			if (mapRef != null) mapRef.get().pendingTasks.remove(this);
		}
		
	}
	
	public static class LoadRouteTask extends RouteMapTask<Void, Object, String> {
		
		public LoadRouteTask(RouteMapBase context) {
			super(context);
		}	
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			RouteMapBase mapViewer = mapRef.get();

			mapViewer.showProgress(mapViewer.getString(R.string.loading_map_data));
		}
		
		@Override
		public String doInBackground(Void... params) {
			RouteMapBase mapViewer = mapRef.get();
			Intent intent = mapViewer.getIntent();

			//Si no hay especificado ruta
			if (mapViewer.routeId == null) {
				
				//Si no hay especificado parcela tampoco
				if (mapViewer.plotId == null) {
					// Having neither a route nor a plot is an error. Returning it makes
					// onPostExecute show it and close the screen.
					return mapViewer.getString(R.string.load_plot_list_error);
					
				} else {					

					// Si se ha indicado un listado de parcelas a cargar, se carga el registro de cada parcela de los indicados.
					if 
					(
						(mapViewer.plotId == -1)
						&&
						(mapViewer.plotIds != null) 
					) {
							try {
								mapViewer.plots = mapViewer.loadPlots(mapViewer.plotIds);
								// creation_enabled is only read when the load threw no exception.
								if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
							} catch (AdaFrameworkException objetoExcepcion) {
								mapViewer.plots = null;
								objetoExcepcion.printStackTrace();
							}
							if (mapViewer.plots == null || mapViewer.plots.isEmpty()) {
								return mapViewer.getString(R.string.load_plot_list_error);
							} else {
								// The runnable is posted to the UI thread because doInBackground
								// runs off it. The edit count below is updated after the post.
								mapViewer.runOnUiThread(new PlotsLoadedRunnable(mapViewer));
							
		            			 for(Plot mTouchedPlot:mapViewer.plots){
		            				 // Plots with a negative id count as pending edits.
		            				 if(mTouchedPlot.getId()<0){
		            					 mapViewer.activeEditCount++;
		            				 }
		            			 }
								
							}
																
					} else {

						//Caso usual, cuando solo se especifica una parcela
						try {
							mapViewer.plot = mapViewer.loadPlotById(mapViewer.plotId);
							if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
						} catch (AdaFrameworkException objetoExcepcion) {
							mapViewer.plot = null;
							objetoExcepcion.printStackTrace();
						}
						if (mapViewer.plot == null) {
							return mapViewer.getString(R.string.load_plot_error)+" "+mapViewer.plotId;
						} else {
							mapViewer.runOnUiThread(new PlotLoadedRunnable(mapViewer));
						
	            			 if(mapViewer.plot.getId()<0){
	            				 mapViewer.activeEditCount++;
	            			 }
						
						}
						
					}
				}
				
			} else {
				
				try {
					mapViewer.route = (Route)
						new Select().
						from(Route.class).
						where("swofi_id = "+mapViewer.routeId).
						execute(ApplicationBase.getDataContext().routeSet).get(0);
					if (intent != null) mapViewer.creationEnabled = intent.getBooleanExtra("creation_enabled", false);
				} catch (AdaFrameworkException e) {
					e.printStackTrace();
				}
				if (mapViewer.route == null) {
					return mapViewer.getString(R.string.load_route_error)+" "+mapViewer.routeId;
				} else {
					mapViewer.runOnUiThread(new RouteLoadedRunnable(mapViewer));
					
					// Route plots are only counted as edits when the route is marked modified (1)
					// and has plots.
					if(mapViewer.route.getModified()==1 && mapViewer.route.getPlotElementList() != null && !mapViewer.route.getPlotElementList().isEmpty()){
							
            			 for(Plot mTouchedPlot:mapViewer.route.getPlotElementList()){
            				 if(mTouchedPlot.getId()<0){
            					 mapViewer.activeEditCount++;
            				 }
            			 }
            			 
					}
					
				}
			}
			
			// Si se han permitido opciones de edición, se cargan todos los cultivos disponibles
			if (mapViewer.creationEnabled) {
				ObjectSet<Crop> cropSet = ApplicationBase.getDataContext().cropSet;
				try {
					mapViewer.crops =
							new Select().
							from(Crop.class).
							execute(cropSet);
				} catch (AdaFrameworkException e) {
					e.printStackTrace();
					mapViewer.crops = null;
				}
				mapViewer.cropVarietiesBySpecies = new HashMap<String, List<String>>();
				mapViewer.cropsByKey = new HashMap<String, Crop>();
				if (mapViewer.crops != null) {
					for (Entity entity :  mapViewer.crops) {
						Crop crop = (Crop) entity;
						String speciesKey = crop.species + "-" + crop.speciesId;
						String varietyKey = (crop.variety != null ? (crop.variety + "-" + crop.varietyId) : "-");
						if (mapViewer.cropVarietiesBySpecies.containsKey(speciesKey)) {
							// The stored list may come from Arrays.asList, which is fixed-size, so
							// it is copied before anything is added.
							ArrayList<String> varietyList = new ArrayList<String>(mapViewer.cropVarietiesBySpecies.get(speciesKey));
							if (varietyList.contains(varietyKey)) {
								// A duplicate variety is skipped, so cropsByKey keeps the first
								// crop found for that key.
								continue;
							}
							if (varietyKey.equals("-")) {
								// The "-" entry means the crop has no variety. It is kept at index
								// 0 so it always leads its species' list.
								varietyList.add(0, varietyKey);
							} else {
								varietyList.add(varietyKey);
							}
							mapViewer.cropVarietiesBySpecies.put(speciesKey, varietyList);
						} else {
							mapViewer.cropVarietiesBySpecies.put(speciesKey, Arrays.asList(new String[] { varietyKey }));
						}
						// For species "Apple" with id 3 and variety "Gala" with id 7, the key is
						// "Apple-3-Gala-7". With no variety it is "Apple-3--".
						mapViewer.cropsByKey.put(speciesKey + "-" + varietyKey, crop);
					}
				}
			}
			
			if (mapViewer.filterEnabled) {
				mapViewer.categoryByName = new HashMap<String, String>();
				mapViewer.filterValues = new HashMap<String, List<String>>();
				mapViewer.filterColors = new HashMap<String, List<Integer>>();
				mapViewer.filterNames = Arrays.asList(mapViewer.getResources().getStringArray(R.array.filter_names));
				mapViewer.filterNames2 = Arrays.asList(mapViewer.getResources().getStringArray(R.array.filter_multi_style_names));
				mapViewer.cropNames = Arrays.asList(mapViewer.getResources().getStringArray(R.array.fixed_option_selection_filter_names));
				try {
					// Any failure reading the initial filter configuration is only logged.
					// activeFilterName and filteredValues are then left unchanged.
					String initialFilterName = mapViewer.getString(R.string.config_initial_filter_selected);
					if (mapViewer.filterNames.contains(initialFilterName)) {
						String[] initialFilterValues = mapViewer.getResources().getStringArray(R.array.config_initial_filter_values_selected);
						if (initialFilterValues.length > 0) {
							mapViewer.activeFilterName = initialFilterName;
							mapViewer.filteredValues = 
									(
										(initialFilterValues.length == 1 && initialFilterValues[0].equals(mapViewer.getString(R.string.config_all_filter_values)))
										? 
										new ArrayList<String>(mapViewer.getFilterValues(mapViewer.activeFilterName)) 
										: 
										new ArrayList<String>(Arrays.asList(initialFilterValues))
									);
						}
					}
				} catch (Exception error2) {
					error2.printStackTrace();
				}
				// Se rellenan las listas de valores para todos los posibles filtros
				for (String filterName : mapViewer.filterNames) {
					mapViewer.filterValues.put(filterName, mapViewer.getFilterValues(filterName));
					List<Integer> colors = new ArrayList<Integer>();
					boolean multi = false;
					// Colour count per filter: measure gets 3, monitoring gets 2, multi-style
					// filters get 8 and other filters get 1. The excluded filter gets an empty
					// list.
					if (filterName.equals(mapViewer.measureFilterName)) {
						colors.add(R.color.plot_polygon_generic);
						colors.add(R.color.plot_polygon_half_measured);
						colors.add(R.color.plot_polygon_measured);
					} else if (filterName.equals(mapViewer.monitoringFilterName)) {
						colors.add(R.color.plot_polygon_generic);
						colors.add(R.color.plot_polygon_measured);
					} else if (!filterName.equals(mapViewer.excludedFilterName)) {
						multi = (mapViewer.filterNames2 != null && mapViewer.filterNames2.contains(filterName));
						if (multi) {
							colors.add(R.color.filter_polygon_0);
							colors.add(R.color.filter_polygon_1);
							colors.add(R.color.filter_polygon_2);
							colors.add(R.color.filter_polygon_3);
							colors.add(R.color.filter_polygon_4);
							colors.add(R.color.filter_polygon_5);
							colors.add(R.color.filter_polygon_6);
							colors.add(R.color.filter_polygon_7);
						} else {
							colors.add(R.color.plot_polygon_generic);
						}
					}
					mapViewer.filterColors.put(filterName, colors);
				}
			}

			return null;
		}
		
		@Override
		public void onPostExecute(String error) {
			super.onPostExecute(error);

			RouteMapBase mapViewer = mapRef.get();
			mapViewer.hideProgress();
			// A null result means success. Any message is shown, and then the screen returns its
			// result and closes.
			if (error != null) {
				Toast.makeText(mapViewer.getApplicationContext(), error, Toast.LENGTH_LONG).show();
				mapViewer.finishWithResult();
				mapViewer.finish();
			} else {

				// Se activa o no el botón de filtros
				if (mapViewer.filterEnabled) {
					mapViewer.setOverlayVisible(true);
					if (mapViewer.btnFilter != null) {
						mapViewer.btnFilter.setVisibility(View.VISIBLE);
						// ImageButton alpha uses the 0–255 range, so 200 is partly transparent.
						mapViewer.btnFilter.setAlpha(mapViewer.buttonAlpha);
						mapViewer.btnFilter.setClickable(true);
						mapViewer.btnFilter.setOnClickListener(new FilterClickListener(mapViewer));
					}
					if (mapViewer.btnFilterRemove != null) {
						mapViewer.btnFilterRemove.setAlpha(mapViewer.buttonAlpha);
						mapViewer.btnFilterRemove.setClickable(true);
						mapViewer.btnFilterRemove.setOnClickListener(new FilterRemoveClickListener(mapViewer));
					}
				}

				// Se cambia el zoom y el centro del mapa y se restauran para forzar su refresco
				int zoomLvl = mapViewer.getFacade().getMapFacade().getMap().getZoomLvl();
				// Forces a map refresh by zooming one level away and back. For example, zoom 5 of
				// 18 goes to 6 and then 5. At or past the last level it steps out one level
				// instead.
				mapViewer.getFacade().getMapFacade().getMap().zoomTo(zoomLvl<mapViewer.getFacade().getMapFacade().getMap().getNumZoomLevels() ? zoomLvl+1 : zoomLvl-1);
				mapViewer.getFacade().getMapFacade().getMap().zoomTo(zoomLvl);
				Coordinates coordinates = new Coordinates(mapViewer.getFacade().getMapFacade().getMap().getCenter());
				// Nudges the centre by 1% of each coordinate and then moves it back, also to force
				// a refresh. For example, x = 1000 moves to 1010 and then to 1000. An axis at 0
				// gets no offset.
				mapViewer.getFacade().getMapFacade().getMap().moveTo(coordinates.getX()+(coordinates.getX()*0.01), coordinates.getY()+(coordinates.getY()*0.01), coordinates.getProjection());
				mapViewer.getFacade().getMapFacade().getMap().moveTo(coordinates.getX(), coordinates.getY(), coordinates.getProjection());

				if (mapViewer.route != null) {
					MapImage mapImage = null;
					String dbBoundingGeometry = ((mapViewer.route.getMapImage() != null) ? mapViewer.route.getMapImage().getDbBoundingGeometry() : null);
					// Without a stored bounding geometry the map extent is fitted to the route's
					// bounding box. Otherwise the offline image is shown.
					if (dbBoundingGeometry == null || "".equals(dbBoundingGeometry)) {
						mapViewer.getFacade().expandExtent(mapViewer.route.getBoundingBox());
					} else {
						try {
							
							mapImage = mapViewer.route.getMapImage();
							
							// The image is re-read from the database by id. If none is found or
							// the query fails, the image attached to the route is used.
							List<Entity> mapImages = 
									new Select().
									from(MapImage.class).
									where("swofi_id = "+mapViewer.route.getMapImage().getId()).
									execute(ApplicationBase.getDataContext().mapImageSet);
							
							if (mapImages != null && !mapImages.isEmpty()) {
								mapImage = (MapImage) mapImages.get(0);
							}
						} catch (AdaFrameworkException e) {
							mapImage = mapViewer.route.getMapImage();
							e.printStackTrace();
						}
						mapViewer.getFacade().showOfflineImage(mapImage);
					} 
				} else {
					if (mapViewer.plot != null) {
						MapImage mapImage = null;
						String dbBoundingGeometry = ((mapViewer.plot.getMapImage() != null) ? mapViewer.plot.getMapImage().getDbBoundingGeometry() : null);
						if (dbBoundingGeometry == null || "".equals(dbBoundingGeometry)) {
							
							// A plot without an image geometry gets a zero-size extent at its
							// location: [x, y, x, y].
							mapViewer.getFacade().expandExtent(new double[] {mapViewer.plot.getLocation().x, mapViewer.plot.getLocation().y, mapViewer.plot.getLocation().x, mapViewer.plot.getLocation().y});
							
						} else {
							try {
								
								mapImage = mapViewer.plot.getMapImage();
								
								// Same lookup as for the route: the database copy is preferred,
								// falling back to the plot's own image.
								List<Entity> mapImages = 
										new Select().
										from(MapImage.class).
										where("swofi_id = "+mapViewer.plot.getMapImage().getId()).
										execute(ApplicationBase.getDataContext().mapImageSet);
				
								if (mapImages != null && !mapImages.isEmpty()) {
									mapImage = (MapImage) mapImages.get(0);
								}
							} catch (AdaFrameworkException e) {
								mapImage = mapViewer.plot.getMapImage();
								e.printStackTrace();
							}
							mapViewer.getFacade().showOfflineImage(mapImage);
						}
					}
				}

				// The base layer is always reset to hybrid after a successful load.
				mapViewer.mapType = MapLayerController.BaseLayerType.GOOGLE_HYBRID;
				mapViewer.getFacade().setMapType(mapViewer.mapType);
				
				mapViewer.updateBottomBarMargins(null);

				// The map data task is only started after a successful load.
				new LoadMapTask(mapViewer).execute(new Void[0]);
				
			}
		}
	}

}
