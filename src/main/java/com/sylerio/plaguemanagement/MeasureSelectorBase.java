package com.sylerio.plaguemanagement;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import common.app.utils.ConnectivityUtils;

import lib.html.text.tags.HtmlTagHandler;

import com.sylerio.plaguemanagement.activity.BaseLocationActivity;
import com.sylerio.plaguemanagement.model.Point;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Insert;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MeasureSelectorBase extends BaseLocationActivity {
  /**
   * Request codes are passed as ordinal(), and onActivityResult maps them back with
   * values()[requestCode]. Reordering the constants therefore changes the codes in use, and only 0
   * (LOCATOR) and 1 (MEASURE) can be mapped back.
   */
  public enum RequestCode {LOCATOR, MEASURE};

  /**
   * Set once updateView has made the fill-unmeasured row visible and formatted its caption with
   * fillUnmeasuredValue, so that setup runs only on the first redraw of this activity.
   */
  public boolean fillUnmeasuredShown = false;

  /**
   * Null when the layout has no such checkbox; updateView and showHeader check for null before
   * touching it.
   */
  public CheckBox fillUnmeasuredCheck;
  public View fillUnmeasuredCaption;
  /**
   * Location flags: startLocation sets usingLocation and stopLocation clears it, while both clear
   * locationRequested and set locationPending. onResume calls requestLocation only while
   * locationRequested and locationPending are both false, which holds on the first resume because
   * both start false.
   */
  public boolean usingLocation = false;
  public boolean locationRequested = false;
  public boolean locationPending = false;

  /**
   * Queue of plot ids in multi-plot mode; its head is the plot on screen, and finalizeMeasurement
   * removes the head and loads the new one. It is null in single-plot mode, which several checks
   * use to tell the two modes apart. measuredPlotIds collects the plots newly finalized during
   * this session, for the result intent.
   */
  public List<Long> pendingPlotIds = null;
  public List<Long> measuredPlotIds = null;

  /**
   * While false, plagues in hiddenPlagueIds have their buttons set to GONE and are left out of the
   * unmeasured counts. loadPlot sets it when a hidden plague already has a measurement, and
   * scrollToFirstPlague sets it to reveal them.
   */
  public boolean hiddenPlaguesShown = false;
  /**
   * Set only while the delayed load of the next queued plot is pending; onDestroy removes its
   * callbacks so the runnable cannot run after the activity is gone. progressDialog is created in
   * onCreate only in multi-plot mode and is shown during that delay.
   */
  public Handler handler;
  public ProgressDialog progressDialog;

  /**
   * Read from a config integer in onCreate. It is written as the value of numeric fields (and of
   * each Long or Double vector element) in auto-filled measurements, and it is shown in the
   * fill-unmeasured caption and dialogs.
   */
  public int fillUnmeasuredValue = 0;

  /**
   * Captured in onCreateOptionsMenu and null until the menu exists, which updateUnableMenuTitle
   * tolerates.
   */
  public MenuItem unableToMeasureItem;

  /**
   * The plot on screen. reset sets it to null and findPlot fills it. Most methods dereference it
   * without a check, so they assume loadPlot has succeeded.
   */
  public Plot plot;
  public Crop crop;
  public boolean hasLastMeasured = false;

  /**
   * plagues and plagueIds hold every loaded plague, the phenologic one included. plagueNames and
   * plagueButtonIds are always appended together, so they stay index-aligned, and they hold only
   * the plagues drawn as ordinary buttons; index z of both describes button z in updateView.
   */
  public ArrayList<Plague> plagues;
  public ArrayList<Long> plagueIds;
  /**
   * Plague or phenologic ids that already have a local measurement for this plot; onActivityResult
   * adds an id only if it is absent. hiddenPlagueIds lists plagues whose buttons stay hidden until
   * hiddenPlaguesShown is set.
   */
  public ArrayList<Long> measuredPlagueIds;
  public ArrayList<Long> hiddenPlagueIds;
  public ArrayList<String> plagueNames;
  public ArrayList<Long> plagueButtonIds;
  public ArrayList<View> buttonViews;
  /**
   * The first loaded plague whose name matches a phenologic state name. It gets the wide button
   * instead of a grid button; a null id means the plot has no such entry.
   */
  public String phenologicStateName;
  public Long phenologicStateId;
  public List<String> phenologicStateNames;
  /**
   * Computed at the end of showHeader from the state at load time, and read by finishWithResult.
   */
  public boolean hasMeasurements;
  /**
   * noValue and yesValues are read from resources on first use by indexOfNoValue and
   * isYesNoValueList, then kept.
   */
  public String noValue;
  public String [] yesValues;
  /**
   * Set when the measurement sheet reports a change in field notifications; finishWithResult
   * passes the flag on to the caller.
   */
  public boolean fieldNotificationsChanged = false;

  /**
   * The last toast shown, kept so cancelToast can drop it before another message replaces it.
   */
  public Toast toast;

  public ScrollView scrollView;
  public LinearLayout finalizeButton;

  /**
   * Its tag holds the toolbar, set in onCreate. The header height plus the toolbar height is the
   * offset used when scrolling a view into sight.
   */
  public View headerView;

  /**
   * Decides whether a plague may be auto-filled. Outside strict mode every plague passes. In
   * strict mode a null field list fails, an empty list passes, and each field must either have no
   * value list or have a yes/no list. For example, fields [count, yes/no] pass, while one field
   * with a three-value list fails the whole plague.
   */
  public boolean validateFields(Plague plague, List<Field> plagueFields, boolean strictMode) {
    boolean result = true;
    if(strictMode) {
      if(plagueFields != null) {
        // A field with a value list is only valid if it's a yes/no list...
        for (Field field : plagueFields) {
          boolean fieldValid = false;
          ValueList vl = field.getValueList();
          if (vl != null && !isYesNoValueList(vl)) {

          } else {
            fieldValid = true;
          }

          if (!fieldValid) {
            result = false;
            break;
          }
        }
      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * Lowers the shared locator request count only when this screen was using location and the
   * application has no location manager, and never below zero. The flags end with locationPending
   * set, so the next onResume does not call requestLocation again.
   */
  @Override
  public void stopLocation() {
    if(usingLocation) {
      if (ApplicationBase.getLocationManager() == null) {
        if (ApplicationBase.locatorRequestCount > 0) {
          ApplicationBase.locatorRequestCount--;
        }
      }
    }
    usingLocation = false;
    locationRequested = false;
    locationPending = true;
  }

  /**
   * Creates the application's location manager if this screen was not yet using location and none
   * exists. It starts the shared locator only when it has no listeners, so screens share one
   * locator, and then marks this screen as using location.
   */
  @Override
  public void startLocation() {
    if(!usingLocation) {
      if (ApplicationBase.getLocationManager() == null) {
        ApplicationBase.initLocationManager(this);
      }
    }
    if(ApplicationBase.getLocatorListeners() == 0) {
      ApplicationBase.startLocator();
    }
    usingLocation = true;
    locationRequested = false;
    locationPending = true;
  }

  /**
   * Looks the plot up by its swofi_id column and keeps the first row; for example plotID "42"
   * gives the filter "swofi_id = 42". plot is cleared first, so a null id or no match leaves it
   * null, which loadPlot treats as failure.
   */
  public void findPlot(String plotID) throws AdaFrameworkException {
    plot = null;
    if(plotID != null) {
      String filter = "swofi_id = " + plotID;
      List<Entity> listPlot = new Select().from(Plot.class).where(filter).execute(ApplicationBase.getDataContext().plotSet);
      if(listPlot != null && listPlot.size() > 0) {
        plot = (Plot) listPlot.get(0);
      }
    }
  }

  /**
   * Counts the phenologic entry too, unlike the similar check in updateView. For example, buttons
   * [5, 7], phenologic 9 and measured [5, 9] leave [7], so the result is false. Hidden plagues are
   * ignored while they are not shown.
   */
  public boolean allPlaguesMeasured() {
    ArrayList<Long> unmeasuredIds = new ArrayList<>();
    if(plagueButtonIds != null) {
      unmeasuredIds.addAll(plagueButtonIds);
    }
    if (phenologicStateId != null) {
      unmeasuredIds.add(phenologicStateId);
    }
    if(measuredPlagueIds != null) {
      unmeasuredIds.removeAll(measuredPlagueIds);
    }
    if(!hiddenPlaguesShown && hiddenPlagueIds != null) {
      unmeasuredIds.removeAll(hiddenPlagueIds);
    }
    return unmeasuredIds.size() == 0;
  }

  /**
   * Marks the current plot as measured and moves on. measured records whether the plot was already
   * finalized before this call, so only plots finalized now are added to measuredPlotIds. An
   * unfinalized plot first needs every hidden plague measured: missing ones are auto-filled
   * non-strictly through validateAndFill(true, false), and if that fails a toast is shown and the
   * hidden plagues are revealed. A database failure while saving the plot shows a toast and stops
   * here.
   */
  public void finalizeMeasurement() {
    boolean canContinue = false;
    final boolean measured = plot.getMeasured() == 1;

    if(plot.getMeasured() != 1) {
      boolean allHiddenMeasured = measuredPlagueIds.containsAll(hiddenPlagueIds);
      if (!allHiddenMeasured) {
        allHiddenMeasured = validateAndFill(true, false);
      }
      if (!allHiddenMeasured) {
        cancelToast();
        toast = Toast.makeText(getApplicationContext(), getString(R.string.error_fill_unmeasured_hidden_plagues), Toast.LENGTH_LONG);
        toast.show();
        scrollToFirstPlague();
      } else {
        try{

          // A measured value of 1 is what updateView, finishWithResult and the finalize click
          // treat as a finished plot. Status 2 is the same value updatePlot writes on every plot
          // change.
          plot.setMeasured(1);
          plot.setStatus(2);

          new Update(Plot.class).set(plot).execute(ApplicationBase.getDataContext().plotSet);
          canContinue = true;

        } catch(AdaFrameworkException e) {
          cancelToast();
          toast = Toast.makeText(getApplicationContext(), getString(R.string.finalize_measurement_error), Toast.LENGTH_LONG);
          toast.show();
          e.printStackTrace();
        }
      }
    } else {
      canContinue = true;
    }
    if(canContinue) {
      // In multi-plot mode the next plot is loaded after a 1000 ms delay, with the progress dialog
      // shown meanwhile. In single-plot mode the activity returns at once.
      if (pendingPlotIds != null && !pendingPlotIds.isEmpty()) {
        if(progressDialog != null) {
          if(!progressDialog.isShowing()) {
            progressDialog.show();
          }
        }
        handler = new Handler();
        Runnable runnable = new Runnable() {
          public void run() {
            if(progressDialog != null) {
              if (progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
            }
            // The head of the queue is the plot just finalized, so after its removal the new head,
            // if any, is the next plot to load. If that load fails, the screen is cleared and the
            // header blanked instead of closing the activity.
            Long plotId = pendingPlotIds.remove(0);
            // Keep the plots that have been measured now
            if (!measured) {
              if (measuredPlotIds == null) {
                measuredPlotIds = new ArrayList<>();
              }
              measuredPlotIds.add(plotId);
            }
            if (!pendingPlotIds.isEmpty()) {
              if(!loadPlot("" + pendingPlotIds.get(0))) {
                cancelToast();
                toast = Toast.makeText(getApplicationContext(), String.format(getString(R.string.load_next_plot_error), " " + (plotId == null ? "null" : plotId)), Toast.LENGTH_LONG);
                toast.show();
                reset();
                showHeader("", "", null);
              }
            } else {
              finishWithResult(Activity.RESULT_OK);
              finish();
            }
            // The handler drops itself once the step is done, so onDestroy has nothing left to
            // cancel.
            handler.removeCallbacksAndMessages(null);
            handler = null;
          }
        };
        handler.postDelayed(runnable, 1000);
      } else {
        finishWithResult(Activity.RESULT_OK);
        finish();
      }
    }
  }

  /**
   * Rebuilds the plague grid, the phenologic button, the no-plagues message and the finalize
   * button from the current fields. It runs after every change to measured or hidden plagues, so
   * it clears each container before refilling it.
   */
  public void updateView() {
    if(!fillUnmeasuredShown) {
      View fillUnmeasuredCheckContainer = findViewById(R.id.select_measurement_fill_unmeasured_check_container);
      if(fillUnmeasuredCheckContainer != null) {
        fillUnmeasuredCheckContainer.setVisibility(View.VISIBLE);
      }

      TextView fillUnmeasuredTextView = (TextView) findViewById(R.id.select_measurement_fill_unmeasured_caption);
      if(fillUnmeasuredTextView != null) {
        fillUnmeasuredTextView.setText(String.format(getString(R.string.select_measurement_fill_unmeasured_text), fillUnmeasuredValue));
      }

      fillUnmeasuredShown = true;
    }

    // When every visible plague button is measured, the checkbox and its caption are disabled.
    // Otherwise the box is unticked, which leaves both enabled. The phenologic entry is not
    // counted here.
    if(fillUnmeasuredCheck != null) {
      boolean allMeasured = true;
      ArrayList<Long> unmeasuredIds = new ArrayList<>();
      if(plagueButtonIds != null) {
        unmeasuredIds.addAll(plagueButtonIds);
      }
      if(measuredPlagueIds != null) {
        unmeasuredIds.removeAll(measuredPlagueIds);
      }
      if(!hiddenPlaguesShown && hiddenPlagueIds != null) {
        unmeasuredIds.removeAll(hiddenPlagueIds);
      }
      allMeasured = unmeasuredIds.size() == 0;
      if(allMeasured) {
        fillUnmeasuredCheck.setEnabled(false);
        if(fillUnmeasuredCaption != null) {
          fillUnmeasuredCaption.setEnabled(false);
        }
      } else {
        fillUnmeasuredCheck.setChecked(false);
        fillUnmeasuredCheck.setEnabled(!fillUnmeasuredCheck.isChecked());
        if(fillUnmeasuredCaption != null) {
          fillUnmeasuredCaption.setEnabled(!fillUnmeasuredCheck.isChecked());
        }
      }
    }

    // The column count works in density-independent units. On a 360 dp wide screen with 80 dp
    // buttons and 8 dp margins, each button takes 96 dp, and 360 / 96 = 3.75 rounds to 4 columns;
    // 10 buttons then need ceil(10 / 4) = 3 rows. At least one column is kept, and with no buttons
    // rows is 0, so no row is built.
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    double screenWidth = displayMetrics.widthPixels / displayMetrics.density;
    int buttonWidth = (int) (getResources().getDimension(R.dimen.measurement_button_width) / displayMetrics.density);
    int buttonMargin = (int) (getResources().getDimension(R.dimen.measurement_button_margin) / displayMetrics.density);
    int buttonCount = plagueNames.size();
    double buttonFullWidth = buttonWidth + 2.0 * buttonMargin;
    int cols = (int) Math.round(screenWidth / buttonFullWidth);
    if (cols == 0) {
      cols = 1;
    }
    double fRows = buttonCount / (double) cols;
    int rows = (int) Math.ceil(fRows);
    if (fRows - rows > 0) {
      rows++;
    }
    // Create buttons
    TableLayout buttonContainer = (TableLayout) findViewById(R.id.select_measurement_button_container);
    buttonContainer.removeAllViews();
    if(buttonViews != null) {
      buttonViews.clear();
    } else {
      buttonViews = new ArrayList<>();
    }
    boolean finishedButtons = false;
    boolean showHidden = hiddenPlaguesShown;

    // Button z = i * cols + j fills rows left to right. The break at z == buttonCount - 1 stops
    // both loops, so the last row may be shorter than cols. A row is hidden when every button it
    // holds is hidden.
    for (int i = 0; i < rows; i++) {
      TableRow tableRow = new TableRow(MeasureSelectorBase.this);
      int hiddenCols = 0;
      for (int j = 0; j < cols; j++) {
        int z = (i * cols) + j;
        // Each image button carries its plague and plot ids as tags. The root view of the button
        // is tagged with the plague id so scrollToFirstPlague can find it.
        Long plagueID = plagueButtonIds.get(z);
        Long plotID = plot.getId();

        View button = getLayoutInflater().inflate(R.layout.measure_selector_button, null);
        ImageButton imageButton = (ImageButton) button.findViewById(R.id.button_container_button);
        imageButton.setTag(R.id.plague_id, plagueID);
        imageButton.setTag(R.id.plot_id, plotID);

        // Measured plagues get the done icon. A hidden plague's button stays in the row, but its
        // image and text are GONE.
        int buttonID = measuredPlagueIds.contains(plagueID) ? R.drawable.ic_plague_done_btn : R.drawable.ic_plague_btn;
        imageButton.setImageResource(buttonID);
        boolean hidden = hiddenPlagueIds.contains(plagueID) && !showHidden;
        if(hidden) {
          hiddenCols++;
        }
        imageButton.setVisibility(hidden ? View.GONE : View.VISIBLE);

        TextView buttonText = (TextView) button.findViewById(R.id.button_container_text);
        buttonText.setText(plagueNames.get(z));
        buttonText.setTag(R.id.plague_id, plagueID);
        buttonText.setVisibility(hidden ? View.GONE : View.VISIBLE);
        button.setTag(plagueButtonIds.get(z));
        buttonViews.add(button);
        tableRow.addView(button);

        imageButton.setClickable(true);
        // The listener reads the ids back from the tapped view's tags and opens the measurement
        // sheet with the plot's unableToMeasure flag. The sheet's result comes back to
        // onActivityResult under the MEASURE code.
        imageButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Long plagueID = (Long) v.getTag(R.id.plague_id);
            Long plotID = (Long) v.getTag(R.id.plot_id);
            if (plagueID != null && plotID != null) {
              Intent intent = new Intent();
              intent.putExtra("plotID", plotID);
              intent.putExtra("plagueID", plagueID);
              intent.putExtra("unableToMeasure",plot.unableToMeasure);
              intent.setClass(MeasureSelectorBase.this, PlagueMeasureSheet.class);
              startActivityForResult(intent, MeasureSelectorBase.RequestCode.MEASURE.ordinal());
            }
          }
        });

        if(z == buttonCount - 1) {
          finishedButtons = true;
          break;
        }
      }
      if(tableRow.getChildCount() == hiddenCols) {
        tableRow.setVisibility(View.GONE);
      }
      buttonContainer.addView(tableRow);
      if(finishedButtons) {
        break;
      }
    }
    // The wide phenologic button is inflated even when there is no phenologic entry. Its icon
    // check then uses a null id, which contains() reports as not measured, and the container is
    // hidden.
    View phenologicButton = getLayoutInflater().inflate(R.layout.measure_selector_wide_button, null);
    ImageButton imageButton = (ImageButton) phenologicButton.findViewById(R.id.button_container_button);
    int phButtonID = measuredPlagueIds.contains(phenologicStateId) ? R.drawable.ic_phenology_done_btn : R.drawable.ic_phenology_btn;
    imageButton.setImageResource(phButtonID);
    ViewGroup phContainer = (ViewGroup) findViewById(R.id.phenologic_state_button_container);
    phContainer.removeAllViews();
    if(phenologicStateId != null) {
      phContainer.setVisibility(View.VISIBLE);
      TextView textView = (TextView) phenologicButton.findViewById(R.id.button_container_text);
      textView.setText(phenologicStateName);
      phContainer.addView(phenologicButton);
      imageButton.setTag(R.id.plague_id, phenologicStateId);
      imageButton.setTag(R.id.plot_id, plot.getId());
      imageButton.setClickable(true);
      imageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Long plagueID = (Long) v.getTag(R.id.plague_id);
          Long plotID = (Long) v.getTag(R.id.plot_id);
          if (plagueID != null && plotID != null) {
            Intent intent = new Intent();
            intent.putExtra("plotID", plotID);
            intent.putExtra("plagueID", plagueID);
            intent.putExtra("unableToMeasure",plot.unableToMeasure);
            intent.setClass(MeasureSelectorBase.this, PlagueMeasureSheet.class);
            startActivityForResult(intent, MeasureSelectorBase.RequestCode.MEASURE.ordinal());
          }
        }
      });
    } else {
      phContainer.setVisibility(View.GONE);
    }

    // With neither plague buttons nor a phenologic entry, a no-plagues message replaces the
    // fill-unmeasured controls.
    if(plagueButtonIds.size() == 0 && phenologicStateId == null) {
      findViewById(R.id.select_measurement_no_plagues_message).setVisibility(View.VISIBLE);
      findViewById(R.id.select_measurement_fill_unmeasured_check).setVisibility(View.GONE);
      findViewById(R.id.select_measurement_fill_unmeasured_caption).setVisibility(View.GONE);
    } else {
      findViewById(R.id.select_measurement_no_plagues_message).setVisibility(View.GONE);
      findViewById(R.id.select_measurement_fill_unmeasured_check).setVisibility(View.VISIBLE);
      findViewById(R.id.select_measurement_fill_unmeasured_caption).setVisibility(View.VISIBLE);
    }

    // The label reads next-plot only in multi-plot mode once the current plot is finalized. The
    // enabling rules apply in order and the later ones win: the button is disabled once the plot
    // is finalized, disabled when there is nothing to measure, but always enabled while plots
    // remain in the queue.
    if(finalizeButton != null) {
      boolean multiPlotEnabled = pendingPlotIds != null && !pendingPlotIds.isEmpty();
      boolean plotMeasured = plot != null && plot.getMeasured() == 1;

      int labelResource = multiPlotEnabled && plotMeasured ? R.string.button_measure_next_plot : R.string.button_finalize;
      // onCreate stored the label view as a tag on the button, so it is reached here without a
      // view lookup.
      TextView finalizeButtonText = (TextView) finalizeButton.getTag(R.id.select_measurement_finalize_button_text);
      if(finalizeButtonText != null) {
        finalizeButtonText.setText(labelResource);
      }

      finalizeButton.setEnabled(!plotMeasured);
      if(plagueButtonIds.size() == 0 && phenologicStateId == null) {
        finalizeButton.setEnabled(false);
      }
      if(multiPlotEnabled) {
        finalizeButton.setEnabled(true);
      }
    }
  }

  /**
   * A LOCATOR result restarts the shared locator. A MEASURE result with code 3 expects extras
   * holding plagueID; the id is added once, and the plot's measured value is moved off 1 so the
   * plot no longer counts as finalized. Any other MEASURE result only passes on a
   * field-notifications change.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (RequestCode.values()[requestCode]) {
      case LOCATOR: {
        if (ApplicationBase.locator != null) {
          ApplicationBase.locator.restart(true);
        }
        break;
      }
      case MEASURE: {
        // The measurement sheet saved a measurement
        if (resultCode == 3) {
          boolean somethingMeasured = true;
          Long plagueID = (Long) data.getExtras().get("plagueID");
          if(!measuredPlagueIds.contains(plagueID)) {
            measuredPlagueIds.add(plagueID);
          }
          plot.setMeasured(-1);
          // If the sheet reports unableToMeasure as false while the plot is flagged, the flag is
          // cleared through setUnableToMeasure, which already saves the plot, and the menu title
          // flips. updatePlot is then skipped.
          if(data.getExtras().get("unableToMeasure") != null && plot.unableToMeasure){
            if(!data.getExtras().getBoolean("unableToMeasure")){
              setUnableToMeasure(false,null);
              updateUnableMenuTitle(false);
              somethingMeasured = false;
            }
          }
          try {
            if(somethingMeasured) {
              updatePlot();
            }
          } catch(AdaFrameworkException e) {
            e.printStackTrace();
          }
          updateView();
        } else if(data != null && data.getBooleanExtra("field_notifications_status_changed", false)) {
          fieldNotificationsChanged = true;
          updateView();
        }
        break;
      }
    }
  }

  /**
   * The cancel result is set before the dispatcher closes the screen, so the caller still receives
   * the measured and half-measured extras.
   */
  @Override
  public void onBackPressed() {
    cancelToast();
    finishWithResult(Activity.RESULT_CANCELED);
    getOnBackPressedDispatcher().onBackPressed();
  }

  /**
   * Sets up the toolbar, reads one plot or a queue of plots from the intent, wires the finalize
   * button and the fill-unmeasured checkbox, then loads the first plot. Any exception during setup
   * shows an error message and closes the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.select_measure);

      phenologicStateNames = Arrays.asList(getResources().getStringArray(R.array.phenologic_state_name_list));

      fillUnmeasuredValue = getResources().getInteger(R.integer.config_fill_unmeasured_value);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setDisplayShowHomeEnabled(false);

          // Setup activity title
          actionBar.setDisplayShowTitleEnabled(true);
          actionBar.setDisplayUseLogoEnabled(false);
        }
      }


      String plotId = null;

      // A plotIdList long array selects multi-plot mode: the whole array becomes the queue and its
      // first entry is loaded first. An empty array makes get(0) throw, which lands in the outer
      // catch. Otherwise plotID is read as a string extra.
      if(getIntent().hasExtra("plotIdList")){
        // Multi-plot selected.
        long[] values = getIntent().getLongArrayExtra("plotIdList");
        pendingPlotIds = new ArrayList<>();
        for(long value : values) {
          pendingPlotIds.add(value);
        }
        plotId = "" + pendingPlotIds.get(0);

        String msg = getString(R.string.loading_data_msg);
        if (progressDialog == null) {
          progressDialog = ConnectivityUtils.createProgressDialog(this, null, msg, false, false);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setOnCancelListener(null);
        }

      } else if (getIntent().hasExtra("plotID")) {
        // Single plot selected.
        plotId = getIntent().getStringExtra("plotID");
      }

      finalizeButton = (LinearLayout) findViewById(R.id.select_measurement_finalize_button);
      if (finalizeButton != null) {
        View view = finalizeButton.findViewById(R.id.select_measurement_finalize_button_text);
        finalizeButton.setTag(R.id.select_measurement_finalize_button_text, view);
        finalizeButton.setClickable(true);
        finalizeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Finalizes at once when the number of measured ids equals the buttons plus the
            // phenologic entry. Otherwise the phenologic entry must be measured, and every button
            // plague must be measured, hidden or not prospected. For example, buttons [1, 2, 3],
            // phenologic 9, measured [1, 9] and not prospected [2, 3] leave nothing, so finalizing
            // goes on; with only [2] not prospected, plague 3 is left and the alert is shown.
            int totalPlagueCount = plagueButtonIds.size();
            if (phenologicStateId != null) {
              totalPlagueCount++;
            }

            boolean finalize = true;
            if (measuredPlagueIds.size() != totalPlagueCount) {
              int phPlagueCount = 0;
              if (hiddenPlagueIds != null) {
                phPlagueCount = hiddenPlagueIds.size();
              }
              int npPlagueCount = 0;
              if (plot.getNotProspectedPlagueList() != null && !plot.getNotProspectedPlagueList().isEmpty()) {
                npPlagueCount = plot.getNotProspectedPlagueList().size();
              }
              finalize = false;
              boolean phStateMeasured = phenologicStateId == null || measuredPlagueIds.contains(phenologicStateId);
              if(phStateMeasured) {
                // Check the plagues left, not counting hidden and not prospected ones...
                List<Long> plaguesLeft = new ArrayList<Long>(plagueButtonIds);
                if(hiddenPlagueIds != null) {
                  plaguesLeft.removeAll(hiddenPlagueIds);
                }
                if(measuredPlagueIds != null) {
                  plaguesLeft.removeAll(measuredPlagueIds);
                }
                if(plot.getNotProspectedPlagueList() != null && !plot.getNotProspectedPlagueList().isEmpty()) {
                  plaguesLeft.removeAll(plot.getNotProspectedPlagueList());
                }
                if(plaguesLeft.size() == 0) {
                  finalize = true;
                }
              }
              if(!phStateMeasured || !finalize) {
                boolean msgPh = !phStateMeasured;
                // Show alert
                AlertDialog.Builder builder = new AlertDialog.Builder(MeasureSelectorBase.this, ConnectivityUtils.getAlertDialogThemeResource());
                builder.setTitle(R.string.alert_dialog_title_incomplete_measurement);
                builder.setMessage(msgPh ? R.string.alert_dialog_msg_phenologic_sate_unmeasured : R.string.alert_dialog_msg_plagues_unmeasured);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // Do nothing, continue...
                  }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
              }
            }

            if(finalize) {
              // Hidden plagues that are still hidden trigger a confirmation first. Yes continues
              // into finalizeMeasurement, which fills any of them still unmeasured, while no or
              // cancel leaves the screen as it is. The return keeps the direct call below from
              // also running.
              if(!hiddenPlaguesShown && hiddenPlagueIds != null && !hiddenPlagueIds.isEmpty()) {

                ConnectivityUtils.showConfirmDialog(MeasureSelectorBase.this, getString(getMeasureHiddenPlaguesDialogTitleResource()), getString(getMeasureHiddenPlaguesDialogMessageResource()), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    finalizeMeasurement();
                  }
                }, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Nothing
                  }
                }, null, getString(getMeasureHiddenPlaguesDialogOkResource()), getString(getMeasureHiddenPlaguesDialogCancelResource()), null, false, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    // Nothing
                  }
                }, null, null);
                return;
              }
              finalizeMeasurement();
            }
          }
        });
      }

      fillUnmeasuredCheck = (CheckBox) findViewById(R.id.select_measurement_fill_unmeasured_check);
      if(fillUnmeasuredCheck != null) {
        fillUnmeasuredCheck.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Ticking the box while unmeasured plagues remain asks for confirmation. Continue
            // fills them strictly through validateAndFill(false, true) and shows an alert naming
            // any plague that failed. Cancel, back, or ticking when everything is already measured
            // unticks the box.
            boolean allMeasured = allPlaguesMeasured();
            CheckBox checkBox = (CheckBox) v;
            if(!allMeasured) {
              if(checkBox.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MeasureSelectorBase.this, ConnectivityUtils.getAlertDialogThemeResource());
                builder.setTitle(String.format(getString(R.string.alert_dialog_title_fill_unmeasured_forms), fillUnmeasuredValue));
                builder.setMessage(String.format(getString(R.string.alert_dialog_msg_fill_unmeasured_forms), fillUnmeasuredValue));
                builder.setPositiveButton(R.string.alert_dialog_button_continue, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    validateAndFill(false, true);
                  }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    fillUnmeasuredCheck.setChecked(false);
                  }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    fillUnmeasuredCheck.setChecked(false);
                  }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
              }
            } else {
              checkBox.setChecked(false);
            }
          }
        });
      }
      // The toolbar is stored as the header's tag so the scrolling code can add its height to the
      // header's.
      fillUnmeasuredCaption = findViewById(R.id.select_measurement_fill_unmeasured_caption);

      scrollView = (ScrollView) findViewById(R.id.activity_scroll_view);
      headerView = findViewById(R.id.select_measurement_header);
      headerView.setTag(toolbar);


      // Loads the associated data
      if(!loadPlot(plotId)) {
        // A missing or unreadable plot is reported with its id (or the word null), and the screen
        // closes with a cancel result.
        cancelToast();
        toast = Toast.makeText(getApplicationContext(), getString(R.string.load_plot_error) + " " + (plotId == null ? "null" : plotId), Toast.LENGTH_LONG);
        toast.show();
        finishWithResult(Activity.RESULT_CANCELED);
        finish();
      }
    } catch (Exception e) {
      e.printStackTrace();
      ConnectivityUtils.showErrorMessage(this, R.string.error_msg_load_info_try_again);
      finish();
    }
  }

  /**
   * Pending next-plot loads are cancelled and the progress dialog is dismissed before the activity
   * goes, so neither touches a destroyed window.
   */
  @Override
  public void onDestroy() {
    if(handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = null;
    if(progressDialog != null) {
      if(progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
    progressDialog = null;
    super.onDestroy();
  }

  /**
   * Handled items return false. Items this class does not handle go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home: {
        finishWithResult(Activity.RESULT_CANCELED);
        cancelToast();
        finish();
        return false;
      }
      case R.id.menu_set_rest_not_prospected: {
        return false;
      }
      case R.id.menu_unable_to_measure: {
        // Clearing the flag first gives this plot's local measurements and their measures status 3
        // through saveMeasurements(false, null); if that fails, the previous cause and flag are
        // put back and a toast is shown. On success the plot is marked unmeasured (0), the flag is
        // cleared in the database, and every loaded plague is removed from measuredPlagueIds, so
        // all buttons show as unmeasured again.
        if(plot != null) {
          boolean unableToMeasure = plot.unableToMeasure;
          if (unableToMeasure) {
            boolean result = false;
            if (plot != null) {
              String cause = plot.unableToMeasureCause;
              result = saveMeasurements(false, null);
              if (!result) {
                plot.unableToMeasureCause = cause;
                plot.unableToMeasure = unableToMeasure;
              }
            }
            if(!result) {
              cancelToast();
              toast = Toast.makeText(this, R.string.error_setting_plot_able_to_measure, Toast.LENGTH_SHORT);
              toast.show();
            } else {
              plot.setMeasured(0);
              result = setUnableToMeasure(false, null);
              for(Plague plague : plagues) {
                measuredPlagueIds.remove(plague.getId());
              }
              updateView();
            }
            // The title receives !result, so after a successful clear the menu offers to set the
            // flag again, and after a failure it still offers to unset it.
            updateUnableMenuTitle(!result);
          } else {
            // Setting the flag asks for a reason, pre-filled with the previous cause. The OK
            // button is enabled only while the text is non-empty; this is checked once on show and
            // again after each edit. Cancel, back or an outside touch resets the menu title from
            // the plot's current flag.
            final DialogInterface.OnCancelListener negative = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                updateUnableMenuTitle(plot != null && plot.unableToMeasure);
              }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ConnectivityUtils.getAlertDialogThemeResource());

            builder.setTitle(R.string.alert_dialog_title_unable_to_measure);
            final EditText input = new EditText(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(params);
            input.setHint(R.string.input_unable_to_measure_reason_hint);
            input.setHintTextColor(getResources().getColor(R.color.input_hint_text_custom_dialog_color));
            input.setMinHeight((int) getResources().getDimension(R.dimen.min_edit_text_dialog_height));
            input.setTextColor(getResources().getColor(R.color.input_text_custom_dialog_color));

            if(plot != null && plot.unableToMeasureCause != null) {
              input.setText(plot.unableToMeasureCause);
            }

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setPadding((int) getResources().getDimension(R.dimen.custom_dialog_margin), 0, (int) getResources().getDimension(R.dimen.custom_dialog_margin), 0);
            linearLayout.addView(input);
            builder.setView(linearLayout);

            builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK stores the flag and reason through setUnableToMeasure, which saves the plot,
                // and the title follows the save result.
                boolean result = setUnableToMeasure(true, input.getText().toString());
                updateUnableMenuTitle(result);
              }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                negative.onCancel(dialogInterface);
                dialogInterface.cancel();
              }
            });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
              @Override
              public void onShow(DialogInterface dialogInterface) {
                final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                input.addTextChangedListener(new TextWatcher() {
                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                  }

                  @Override
                  public void afterTextChanged(Editable s) {
                    okButton.setEnabled(s.length() > 0);
                  }
                });
                okButton.setEnabled(input.getText().length() > 0);
              }
            });
            dialog.setOnCancelListener(negative);
            dialog.show();
          }
        }
        return false;
      }
      case R.id.menu_point_observations: {
        showPointCommentDialog(null);
        return false;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Only a screen that is using location stops the shared locator and gives back one request,
   * keeping the count at zero or above.
   */
  @Override
  public void onPause() {
    if(usingLocation) {
      if (ApplicationBase.locator != null) {
        if (ApplicationBase.locatorRequestCount > 0) {
          ApplicationBase.locatorRequestCount--;
        }
        ApplicationBase.locator.stop();
      }
    }
    super.onPause();
  }

  /**
   * When neither flag is set, as on the first resume, location is requested once. After
   * startLocation or stopLocation has set locationPending and cleared locationRequested, a resume
   * instead drops location use if fine-location permission is missing, and otherwise makes sure
   * the manager exists and the shared locator runs. While locationRequested stays true, nothing
   * happens here.
   */
  @Override
  public void onResume() {
    super.onResume();
    if(!locationRequested) {
      if(!locationPending) {
        locationRequested = true;
        requestLocation();
      } else {
        String [] permissions = new String[1];
        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!ConnectivityUtils.hasPermissions(MeasureSelectorBase.this, permissions)) {
          usingLocation = false;
        }

        if(usingLocation) {
          if (ApplicationBase.getLocationManager() == null) {
            ApplicationBase.initLocationManager(this);
          }
          if(ApplicationBase.getLocatorListeners() == 0) {
            ApplicationBase.startLocator();
          }
        }
        locationPending = true;
      }
    }
  }

  /**
   * Auto-fills every plague still unmeasured and returns whether none failed. Candidates are the
   * button plagues plus the phenologic entry, minus hidden plagues (unless they are shown or
   * hiddenPlagues is true), minus not-prospected and already measured ones; for buttons [1, 2],
   * phenologic 9, hidden [2] and measured [9], only 1 remains. With hiddenPlagues true,
   * measurements are created non-strictly; otherwise strictly, so rejected plagues return 0 and
   * count as neither done nor failed. It also returns false when the data context check fails.
   */
  public boolean validateAndFill(boolean hiddenPlagues, boolean showAlert) {
    String plagueErrors = "";
    ArrayList<Long> unmeasuredIds = new ArrayList<Long>();
    if(plagueButtonIds != null && plagueButtonIds.size() > 0) {
      unmeasuredIds.addAll(plagueButtonIds);
    }
    if(phenologicStateId != null) {
      unmeasuredIds.add(phenologicStateId);
    }
    if(!hiddenPlaguesShown && !hiddenPlagues && hiddenPlagueIds != null && !hiddenPlagueIds.isEmpty()) {
      unmeasuredIds.removeAll(hiddenPlagueIds);
    }
    if(plot.getNotProspectedPlagueList() != null && !plot.getNotProspectedPlagueList().isEmpty()) {
      unmeasuredIds.removeAll(plot.getNotProspectedPlagueList());
    }
    if(measuredPlagueIds != null) {
      unmeasuredIds.removeAll(measuredPlagueIds);
    }
    if (ApplicationBase.checkDataContext(MeasureSelectorBase.this)) {
      if (this.plagues != null && this.plagues.size() > 0) {

        // Fill the plagues that are still unmeasured...
        for(Plague plague : this.plagues) {
          // Only loaded plagues in the candidate list are filled. A created plague is added to
          // measuredPlagueIds so the redraw below shows it as done. Failed plagues with a
          // non-empty name are listed one per line in the optional alert.
          if( unmeasuredIds.contains(plague.getId())) {
            int result = createPlagueMeasurement(plague, !hiddenPlagues);
            if (result == -1) {
              // Error
              if (plague.getName() != null && !plague.getName().isEmpty()) {
                boolean noName = plague.getName().isEmpty();
                plagueErrors = plagueErrors + "\n - " + (noName ? getString(R.string.alert_fill_plague_no_name_caption) : plague.getName());
              }
            } else if(result == 1) {
              // Created!
              measuredPlagueIds.add(plague.getId());
            }
          }
        }
      }
      updateView();
      if(!plagueErrors.isEmpty()) {
        if (showAlert) {
          String title = getString(R.string.alert_fill_plague_form_title);
          String message = getString(R.string.alert_fill_plague_msg) + plagueErrors;
          ConnectivityUtils.showMessageDialog(MeasureSelectorBase.this, title, message);
        }
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Stores the plot's comments and copies them into every local measurement of this plot (swofi_id
   * < 0). The change test handles null: null to "x", "x" to null and "x" to "y" count as changes,
   * while null to null and equal strings do not, in which case nothing is saved and no toast is
   * shown. If saving the plot fails, the old comments are restored; a toast reports either kind of
   * failure.
   */
  public void setElementComments(String comments) {
    boolean commentsChanged = (plot.elementComments == null && comments != null) || (plot.elementComments != null && (comments == null || !plot.elementComments.equals(comments)));
    boolean result = !commentsChanged;
    if(commentsChanged) {
      String oldComments = plot.elementComments;
      plot.elementComments = comments;
      boolean updated = true;
      try {
        updatePlot();
      } catch(AdaFrameworkException e) {
        e.printStackTrace();
        updated = false;
        plot.elementComments = oldComments;
      }
      if(updated) {
        // Save comments in all measurements for rapid comment edition...
        try {
          // The shared measurement set is filled with this plot's local measurements, which get
          // the new comments, the current date and status 2. They are saved, and the set is
          // cleared again for other users. The plot's measured value is then moved off 1.
          ApplicationBase.getDataContext().measurementSet.fill("(swofi_id < 0) AND (swofi_plot_id = " + plot.getId() + ")", null, "swofi_id DESC");
          ArrayList<Measurement> measurements = new ArrayList<>();
          if (ApplicationBase.getDataContext().measurementSet != null) {
            measurements.addAll(ApplicationBase.getDataContext().measurementSet);
          }
          if (!measurements.isEmpty()) {
            Date date = new Date();
            for (Measurement measurement : measurements) {
              measurement.setPlotComments(comments);
              measurement.setDate(date);
              measurement.setStatus(2);
            }
            ApplicationBase.getDataContext().measurementSet.clear();
            ApplicationBase.getDataContext().measurementSet.addAll(measurements);
            ApplicationBase.getDataContext().measurementSet.save();
            ApplicationBase.getDataContext().measurementSet.clear();
          }

          plot.setMeasured(-1);
          updateView();
          result = true;

        } catch (AdaFrameworkException e) {
          e.printStackTrace();
        }
      }
    }

    if(!result) {
      String errorMessage = getString(R.string.error_setting_point_comments);
      cancelToast();
      toast = Toast.makeText(ApplicationBase.getAppContext(), errorMessage, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Builds the result intent for the caller. measuredPlotIds becomes a long array, and
   * next_control_point carries the current plot in multi-plot mode. At most one plot status extra
   * is added, chosen in order: finalized when measured is 1, half-measured when any plague is
   * measured, and measure-removed when none is but hasMeasurements was set at load time. For
   * example, a plot with measured -1 and measured ids [4] gets control_point_half_measured.
   */
  public void finishWithResult(int result) {
    Intent data = new Intent();
    if(plot != null) {
      if (measuredPlotIds != null) {
        long[] measuredIds = new long[measuredPlotIds.size()];
        int i = 0;
        for (Long plotId : measuredPlotIds) {
          measuredIds[i] = plotId;
          i++;
        }
        data.putExtra("control_point_measured_list", measuredIds);
      }

      if (pendingPlotIds != null) {
        data.putExtra("next_control_point", plot.getId());
      }

      if (plot.getMeasured() == 1) {
        data.putExtra("control_point_measured", plot.getId());
      } else if (!measuredPlagueIds.isEmpty()) {
        data.putExtra("control_point_half_measured", plot.getId());
      } else if (measuredPlagueIds.isEmpty() && hasMeasurements) {
        data.putExtra("control_point_measure_removed", plot.getId());
      }
    }
    if(fieldNotificationsChanged) {
      data.putExtra("field_notifications_status_changed", true);
    }

    setResult(result, data);
  }

  /**
   * Loads a plot and its plagues into the screen state and redraws the header. Returns false only
   * when the plot is not found or cannot be read. Database errors after that are logged, and the
   * plot is still shown.
   */
  public boolean loadPlot(String plotID) {
    ObjectSet cropSet = ApplicationBase.getDataContext().cropSet;
    ObjectSet cropPlagueSet = ApplicationBase.getDataContext().cropPlagueSet;
    ObjectSet plotPlagueSet = ApplicationBase.getDataContext().plotPlagueSet;
    ObjectSet measurementSet = ApplicationBase.getDataContext().measurementSet;
    String lastMeasured = null;

    try {
      // reset runs first so no plague, measured or hidden list keeps data from an earlier plot, as
      // happens when multi-plot mode moves to the next plot.
      reset();
      findPlot(plotID);
      if(plot == null) {
        return false;
      }
      String cropFilter = "swofi_id = " + plot.getCropId();
      List<Entity> listCrop = new Select().from(Crop.class).where(cropFilter).execute(cropSet);
      if(listCrop != null && listCrop.size() > 0) {
        this.crop = (Crop) listCrop.get(0);
      }

      // Loads the plot plagues...
      String filterPreparedStatement = "plot_id = " + plot.getId();
      // Plot-specific plagues, in sort_order, take precedence; the crop's plague list is read only
      // when the plot has none. With neither, updateView later shows the no-plagues message.
      List<Entity> listPlotPlagues = new Select().from(PlotPlague.class).where(filterPreparedStatement).orderBy("sort_order ASC").execute(plotPlagueSet);
      if(listPlotPlagues != null && listPlotPlagues.size() > 0) {
        loadPlotPlagues(listPlotPlagues);
      } else {
        filterPreparedStatement = "crop_id = " + plot.getCropId();
        List<Entity> listCropPlagues = new Select().from(CropPlague.class).where(filterPreparedStatement).orderBy("sort_order ASC").execute(cropPlagueSet);
        if(listCropPlagues != null && listCropPlagues.size() > 0) {
          loadCropPlagues(listCropPlagues);
        }
      }

      String comments = null;

      // Each button plague and the phenologic entry is checked for a local measurement (swofi_id <
      // 0) of this plot, and a hit marks it measured. A failed query for one plague is logged and
      // the loop goes on. The first measurement found supplies the plot comments, which replace
      // the plot's own when they differ and are then saved.
      ArrayList<Long> plagueIdsToCheck = new ArrayList<>();
      if(plagueButtonIds != null && plagueButtonIds.size() > 0) {
        plagueIdsToCheck.addAll(plagueButtonIds);
      }
      if (phenologicStateId != null) {
        plagueIdsToCheck.add(phenologicStateId);
      }
      for(Long plagueId : plagueIdsToCheck) {
        try {
          String measurementFilter = "swofi_id < 0 AND swofi_plot_id = " + plot.getId() + " AND plague = " + plagueId;
          List<Entity> plaguesMeasured = new Select().from(Measurement.class).where(measurementFilter).execute(measurementSet);
          if(plaguesMeasured != null && plaguesMeasured.size() > 0) {
            measuredPlagueIds.add(plagueId);
            Measurement measurement = (Measurement) plaguesMeasured.get(0);
            if(comments == null && measurement != null) {
              comments = measurement.getPlotComments();
            }
          }
        } catch(AdaFrameworkException e) {
          e.printStackTrace();
        }
      }
      if(comments != null && (plot.elementComments == null || !plot.elementComments.equals(comments))) {
        plot.elementComments = comments;
        updatePlot();
      }

      // A hidden plague that already has a measurement makes all hidden plagues visible from the
      // start.
      if(!hiddenPlaguesShown && hiddenPlagueIds != null) {
        for(Long plagueId : hiddenPlagueIds) {
          if(measuredPlagueIds.contains(plagueId)) {
            hiddenPlaguesShown = true;
            break;
          }
        }
      }
    } catch(AdaFrameworkException e) {
      // A database error after the plot was found is logged, and the screen still loads with what
      // was read.
      e.printStackTrace();
      if(plot == null) {
        return false;
      }
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(String.format(getString(R.string.act_label_select_measure), plot.getName()));
    }

    // The last-measured date comes from server measurements (swofi_id > 0) sorted by date
    // ascending, so the last row is the newest. It is formatted as day/month/year
    // hour:minutes:seconds, with only minutes and seconds padded to two digits; 7 minutes and 5
    // seconds past 9 becomes 9:07:05.
    String cropName = crop != null ? crop.getName() : "-";
    String pacCode = plot != null ? plot.getPacCode() : null;
    try {
      if(plot != null) {
        String filterPreparedStatement = "swofi_id > 0 AND swofi_plot_id = " + plot.getId();
        List<Entity> list = new Select().from(Measurement.class).where(filterPreparedStatement).orderBy("date ASC").execute(measurementSet);
        if (list != null && list.size() > 0) {
          Measurement measurement = (Measurement) list.get(list.size() - 1);
          Date date = measurement.getDate();
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(date);
          lastMeasured = "" + calendar.get(Calendar.DATE);
          lastMeasured += "/" + (calendar.get(Calendar.MONTH) + 1);
          lastMeasured += "/" + calendar.get(Calendar.YEAR);
          lastMeasured += " " + calendar.get(Calendar.HOUR_OF_DAY);
          int mins = calendar.get(Calendar.MINUTE);
          lastMeasured += ":" + (mins < 10 ? "0" : "") + mins;
          int secs = calendar.get(Calendar.SECOND);
          lastMeasured += ":" + (secs < 10 ? "0" : "") + secs;
        }
      }
    } catch(AdaFrameworkException e) {
      e.printStackTrace();
    }

    showHeader(String.format(getString(R.string.select_measurement), cropName), pacCode, lastMeasured);

    return true;
  }

  /**
   * Fills the header, then redraws the buttons. The fill-unmeasured box is unticked, and its
   * caption follows the box's enabled state. A null pacCode leaves the code text unchanged, and a
   * null date shows the no-value text and clears hasLastMeasured. A description, when present, is
   * rendered as HTML with images and extra tags, and tapping it scrolls it into view below the
   * header and toolbar.
   */
  public void showHeader(String subtitle, String pacCode, String lastMeasureDate) {
    if (fillUnmeasuredCheck != null) {
      fillUnmeasuredCheck.setChecked(false);
      if (fillUnmeasuredCaption != null) {
        fillUnmeasuredCaption.setEnabled(fillUnmeasuredCheck.isEnabled());
      }
    }

    // Subtitle
    TextView textView = (TextView) findViewById(R.id.select_measurement_header_subtitle);
    if (textView != null) {
      textView.setText(subtitle);
    }

    // Code
    View container = findViewById(R.id.select_measurement_sigpac_container);
    if (container != null) {
      container.setVisibility(View.VISIBLE);
    }

    textView = (TextView) findViewById(R.id.select_measurement_sigpac_code);
    if (textView != null && pacCode != null) {
      textView.setText(pacCode);
    }

    // Last Measurement Date
    textView = (TextView) findViewById(R.id.select_measurement_last_measured_value);
    if (textView != null && lastMeasureDate != null) {
      hasLastMeasured = true;
      textView.setText(lastMeasureDate);
    } else {
      hasLastMeasured = false;
      if (textView != null) {
        textView.setText(getString(R.string.no_value));
      }
    }

    // Description
    String description = (plot != null && plot.description != null && !plot.description.isEmpty()) ? plot.description : null;
    container = findViewById(R.id.select_measurement_description_container);
    final TextView descriptionView = (TextView) findViewById(R.id.select_measurement_description_value);
    if (container != null && descriptionView != null && description != null) {
      container.setVisibility(View.VISIBLE);
      descriptionView.setText(Html.fromHtml(description, new ConnectivityUtils.HtmlImageGetter(this), new HtmlTagHandler()));
      descriptionView.setTag(description);
      descriptionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(scrollView != null) {
            int headerHeight = 0;
            if(headerView != null) {
              headerHeight = headerView.getHeight();
              Toolbar toolbar = (Toolbar) headerView.getTag();
              if(toolbar != null) {
                headerHeight += toolbar.getHeight();
              }
            }
            ConnectivityUtils.scrollToView(scrollView, view, headerHeight);
          }
        }
      });
      // The layout listener removes itself on its first call, so it runs only once.
      descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }

    updateUnableMenuTitle(plot != null && plot.unableToMeasure);

    updateView();

    // hasMeasurements records whether, at load time, the plot was finalized, any plague was
    // measured, or any plague was marked not prospected. finishWithResult uses it to report that
    // measurements were removed.
    hasMeasurements = (plot != null && plot.getMeasured() == 1) || (measuredPlagueIds != null && !measuredPlagueIds.isEmpty()) || (plot != null && plot.getNotProspectedPlagueListCount() > 0);
  }

  /**
   * Creates and stores a default measurement for one plague on the current plot. It returns 1 when
   * created, and 0 when validateFields rejects the plague under strict mode, in which case nothing
   * is written. It returns -1 on a database error, on a list value that cannot be parsed as a
   * number, or when the row count does not rise by exactly one. On success the plot's measured
   * value is moved off 1 and the plot is saved; a failure of that save is only logged.
   */
  public int createPlagueMeasurement(Plague plague, boolean strict) {
    int result = 0;

    try {
      Measurement measurement = new Measurement();
      // The id comes from the data context's sequence, which is then lowered by one so the next
      // new measurement gets the next lower id. Filters elsewhere treat swofi_id < 0 as a local
      // measurement.
      Long id = ApplicationBase.getDataContext().getSequenceId();
      Long newSequence = id - 1;

      measurement.setId(id);
      ApplicationBase.getDataContext().setSequenceId(newSequence);
      measurement.setPlot(plot.getId());
      measurement.setCrop(plot.getCropId());
      measurement.setDate(new Date());
      measurement.setPlague(plague.getId());

      Point point = null;
      Location location = ApplicationBase.getCurrentLocation();

      // The current location, when known, is stored as a point with longitude first and latitude
      // second.
      if(location != null) {
        point = new Point();
        double [] coordinates = new double[2];
        coordinates[0] = location.getLongitude();
        coordinates[1] = location.getLatitude();
        point.setCoordinates(coordinates);
      }

      if(point != null) {
        measurement.setLocation(point);
      }

      ArrayList<Measure> measures = new ArrayList<>();
      List<Field> fields = getPlagueFields(plague);
      boolean valid = validateFields(plague, fields, strict);

      if(valid) {
        boolean created = true;
        if (fields != null) {
          for (Field field : fields) {
            // Observation and plot-comment fields get no measure, so only value fields are filled.
            if(isObservationsField(field) || isPlotCommentsField(field)) {
              continue;
            }
            Field.FieldType fieldType = field.getFieldType();
            Measure measure = new Measure();

            measure.setFieldId(field.getId());
            measure.setMeasurementId(measurement.getId());
            // A vector field stores its fieldLength elements as one string joined by
            // VectorMeasure.STRING_SEPARATOR. Long and Double elements take fillUnmeasuredValue,
            // String elements are empty, and Boolean elements are false. With length 3 and a fill
            // value of 5, this gives 5, separator, 5, separator, 5.
            Integer fieldLength = field.getVectorLength();
            if (fieldLength != null && fieldLength > 0) {
              VectorMeasure vectorMeasure = new VectorMeasure();
              String value = null;
              for(int i = 0; i < fieldLength; i++) {
                if (value == null) {
                  value = "";
                }
                switch (fieldType) {
                  case Long:
                  case Double: {
                    value += fillUnmeasuredValue;
                  }
                  break;
                  case String: {
                    value += "";
                  }
                  break;
                  case Boolean: {
                    value += false;
                  }
                  break;
                }
                if (i < (fieldLength - 1)) {
                  value += VectorMeasure.STRING_SEPARATOR;
                }
              }
              if (value != null) {
                vectorMeasure.setVectorValue(value);
                switch (fieldType) {
                  case Long: {
                    vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
                  }
                  break;
                  case Double: {
                    vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
                  }
                  break;
                  case String: {
                    vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
                  }
                  break;
                  case Boolean: {
                    vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
                  }
                  break;
                }
                new Insert().into(VectorMeasure.class).values(vectorMeasure).execute(ApplicationBase.getDataContext().vectorMeasureSet);

                measure.setVectorMeasure(vectorMeasure);
              }
            } else {
              if (fieldType == Field.FieldType.Boolean) {
                BooleanMeasure booleanMeasure = new BooleanMeasure();
                booleanMeasure.setBooleanValue(false);

                new Insert().into(BooleanMeasure.class).values(booleanMeasure).execute(ApplicationBase.getDataContext().booleanMeasureSet);

                measure.setBooleanMeasure(booleanMeasure);
              } else {
                // A scalar non-Boolean field picks a value from its value list, with index 0 as
                // the default. For the phenologic plague's state field, the index is the position
                // of the state string in this plot's latest measurable server measurement. A
                // yes/no list always uses its no value. A value not found gives -1, which falls
                // back to 0, and a field with no list or an empty list gets no value.
                ValueList vl = field.getValueList();
                String value = null;

                // Choose the value from the value list...
                if(vl != null) {
                  List<String> values = getValueListValues(vl);
                  int index = 0;
                  // The phenologic state field takes its last measured value...
                  if(isPhenologicStateName(plague.getName())) {
                    if(isPhenologicStateField(field)) {
                      index = 0;
                      String lastValue = null;
                      ApplicationBase.getDataContext().measurementSet.clear();
                      // The shared measurement set is cleared before and after this query.
                      // Not-measurable measurements are removed from a copy, so the last remaining
                      // entry by ascending date is the newest real one.
                      ApplicationBase.getDataContext().measurementSet.fill("(plague = " + plague.getId() + ") AND (swofi_plot_id = " + plot.getId() + ") AND (swofi_id > 0)", null, "date ASC");
                      List<Measurement> tempList = new ArrayList<Measurement>(ApplicationBase.getDataContext().measurementSet);
                      for (Measurement localMeasurement : ApplicationBase.getDataContext().measurementSet) {
                        if (localMeasurement.getNotMeasurable()) {
                          tempList.remove(localMeasurement);
                        }
                      }
                      ApplicationBase.getDataContext().measurementSet.clear();
                      if (tempList != null && !tempList.isEmpty()) {
                        Measurement lastMeasurement = tempList.get(tempList.size() - 1);
                        List<Measure> lastMeasures = lastMeasurement.getMeasures();
                        if (lastMeasures != null) {
                          Measure lastMeasure = null;
                          for (Measure m : lastMeasures) {
                            if (m.getFieldId().equals(field.getId())) {
                              lastMeasure = m;
                              break;
                            }
                          }
                          if (lastMeasure != null && lastMeasure.getStringMeasure() != null) {
                            lastValue = lastMeasure.getStringMeasure().getStringValue();
                          }
                        }
                        if (lastValue != null) {
                          index = values.indexOf(lastValue);
                        }
                      }
                      tempList.clear();
                    }
                  }

                  if (!values.isEmpty()) {
                    if (isYesNoValueList(vl)) {
                      index = indexOfNoValue(values);
                    }
                    if (index < 0) {
                      index = 0;
                    }
                    value = values.get(index);
                  }
                }
                // Double and Long fields parse the chosen value, or use fillUnmeasuredValue when
                // there is none. A non-numeric list value raises NumberFormatException, which
                // stops the field loop and makes the result -1. Other types store the value as a
                // string, empty when none was chosen.
                try {
                  if(fieldType == Field.FieldType.Double) {
                    DoubleMeasure doubleMeasure = new DoubleMeasure();
                    double doubleValue = 0;
                    if (value != null) {
                      doubleValue = Double.parseDouble(value);
                    } else {
                      doubleValue = fillUnmeasuredValue;
                    }
                    doubleMeasure.setDoubleValue(doubleValue);

                    new Insert().into(DoubleMeasure.class).values(doubleMeasure).execute(ApplicationBase.getDataContext().doubleMeasureSet);

                    measure.setDoubleMeasure(doubleMeasure);
                  } else if(fieldType == Field.FieldType.Long) {
                    LongMeasure longMeasure = new LongMeasure();
                    long longValue = 0;
                    if (value != null) {
                      longValue = Long.parseLong(value);
                    } else {
                      longValue = fillUnmeasuredValue;
                    }
                    longMeasure.setLongValue(longValue);

                    new Insert().into(LongMeasure.class).values(longMeasure).execute(ApplicationBase.getDataContext().longMeasureSet);

                    measure.setLongMeasure(longMeasure);
                  } else {
                    StringMeasure stringMeasure = new StringMeasure();
                    if (value == null) {
                      value = "";
                    }
                    stringMeasure.setStringValue(value);

                    new Insert().into(StringMeasure.class).values(stringMeasure).execute(ApplicationBase.getDataContext().stringMeasureSet);

                    measure.setStringMeasure(stringMeasure);
                  }
                } catch(NumberFormatException e) {
                  e.printStackTrace();
                  created = false;
                  break;
                }
              }
            }
            // Each Measure row is inserted right after its typed value and is linked to the
            // measurement by id.
            new Insert().into(Measure.class).values(measure).execute(ApplicationBase.getDataContext().measureSet);

            measures.add(measure);
          }
        }
        if(!created) {
          result = -1;
        } else {
          // Only a fully built measurement gets its measures, an empty photo list, empty comments
          // and the plot's comments before it is inserted.
          measurement.setMeasures(measures);
          measurement.setPhotos(new ArrayList<String>());
          measurement.setNotMeasurable(false);
          measurement.setComments("");
          measurement.setPlotComments(plot.elementComments);

          // The measurements of this plot are counted before and after the insert; anything other
          // than exactly one more row counts as a failure.
          int countBefore = 0;

          String plotFilter = "swofi_plot_id=" + measurement.getPlot();
          List<Entity> list = new Select().from(Measurement.class).where(plotFilter).execute(ApplicationBase.getDataContext().measurementSet);
          if(list != null) {
            countBefore = list.size();
          }

          new Insert().into(Measurement.class).values(measurement).execute(ApplicationBase.getDataContext().measurementSet);

          int countAfter = 0;
          list = new Select().from(Measurement.class).where(plotFilter).execute(ApplicationBase.getDataContext().measurementSet);
          if(list != null) {
            countAfter = list.size();
          }

          if(countBefore + 1 != countAfter) {
            result = -1;
          } else {
            // Update the measured state of the plot
            plot.setMeasured(-1);
            plot.setStatus(2);
            try {
              new Update(Plot.class).set(plot).execute(ApplicationBase.getDataContext().plotSet);
            } catch(AdaFrameworkException e) {
              e.printStackTrace();
            }
            result = 1;
          }
        }
      }
    } catch(AdaFrameworkException e) {
      e.printStackTrace();
      result = -1;
    } catch(Exception e) {
      e.printStackTrace();
      result = -1;
    }

    return result;
  }

  /**
   * Returns the position of the no value in the list, trying the exact text first and then its
   * lower-case form, or -1 when neither is present. For a list [Yes, no] and a no value of No, the
   * second try finds index 1.
   */
  public int indexOfNoValue(List<String> values) {
    if(noValue == null) {
      noValue = getString(R.string.constant_boolean_list_value_no_value);
    }
    int index = values.indexOf(noValue);
    if(index == -1) {
      // Accept the value in lower case too...
      index = values.indexOf(noValue.toLowerCase());
    }
    return index;
  }

  /**
   * Builds, without saving, a not-measurable measurement for a plague on the current plot, with no
   * measures, the given comments and the plot's comments. It takes the next sequence id the same
   * way createPlagueMeasurement does, so the sequence moves even though nothing is stored here.
   * Any exception is logged and null is returned, which saveMeasurements treats as failure.
   */
  public final Measurement createEmptyMeasurement(Plague plague, String comments) {
    Measurement result = null;

    try {
      Measurement measurement = new Measurement();
      Long id = ApplicationBase.getDataContext().getSequenceId();
      Long newSequence = id - 1;

      measurement.setId(id);
      ApplicationBase.getDataContext().setSequenceId(newSequence);
      measurement.setPlot(plot.getId());
      measurement.setCrop(plot.getCropId());
      measurement.setDate(new Date());
      measurement.setPlague(plague.getId());

      Point point = null;
      Location location = ApplicationBase.getCurrentLocation();

      if(location != null) {
        point = new Point();
        double [] coordinates = new double[2];
        coordinates[0] = location.getLongitude();
        coordinates[1] = location.getLatitude();
        point.setCoordinates(coordinates);
      }

      if(point != null) {
        measurement.setLocation(point);
      }

      measurement.setMeasures(null);
      measurement.setComments(comments);
      measurement.setPlotComments(plot.elementComments);
      measurement.setNotMeasurable(true);

      result = measurement;
    } catch(Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Returns the plague's fields filtered by the plot's enabled-field list. plagueOrder is a comma
   * list of plague ids, and enabledPlagueFields is a matching list of bracketed groups. For order
   * "12,15,20" and fields "[1,2],[3],[4,5]", splitting on "]," gives "[1,2", "[3" and "[4,5]";
   * plague 15 is at index 1, so only field 3 is kept. A plague missing from the order, or an index
   * past the groups, keeps all fields, while an empty group "[]" parses to an empty list and keeps
   * none.
   */
  public List<Field> getPlagueFields(Plague plague) {
    List<Field> result = new ArrayList<>();
    int index = -1;
    if(plot.getPlagueOrder() != null && !plot.getPlagueOrder().isEmpty()) {
      if(plot.getEnabledPlagueFields() != null && !plot.getEnabledPlagueFields().isEmpty()) {
        String []plagueOrder = plot.getPlagueOrder().split(",");
        for(int i = 0; i < plagueOrder.length; i++) {
          try {
            if (Long.parseLong(plagueOrder[i].trim()) == plague.getId().longValue()) {
              index = i;
              break;
            }
          } catch(NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
    }
    List<Long> enabledFields = null;
    if(index >= 0) {
      String [] fields = plot.getEnabledPlagueFields().split("],");
      if(index < fields.length) {
        String fieldString = fields[index].trim();
        if(!fieldString.isEmpty()) {
          String[] temp;
          if (index < (fields.length - 1)) {
            // Remove '['
            fieldString = fieldString.substring(1);
          } else {
            // Remove '[' and ']'
            fieldString = fieldString.substring(1, fieldString.length() - 1);
          }
          temp = fieldString.split(",");
          enabledFields = new ArrayList<>();
          for (String t : temp) {
            try {
              enabledFields.add(Long.valueOf(Long.parseLong(t.trim())));
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    for(Field field : plague.getFields()) {
      if(enabledFields != null && !enabledFields.contains(field.getId())) {
        continue;
      }
      result.add(field);
    }
    return result;
  }

  /**
   * Returns the list's own values when they are loaded. Otherwise it scans every stored
   * ValueListValue, keeps those belonging to this list by id, and stores them on the list only
   * when some were found, so an empty result is looked up again next time. A database error gives
   * an empty list.
   */
  public List<String> getValueListValues(ValueList vl) {
    List<String> values = null;
    if(vl.getValues() != null) {
      values = vl.getValues();
    } else {
      values = new ArrayList<>();
      try {
        List<Entity> valueListValues = new Select().from(ValueListValue.class).execute(ApplicationBase.getDataContext().valueListValueSet);
        if (valueListValues != null && valueListValues.size() > 0) {
          for(Entity entity : valueListValues) {
            ValueListValue value = (ValueListValue) entity;
            if(value.getValueList().getId().longValue() == vl.getId().longValue()) {
              values.add(value.getValue());
            }
          }
        }
      } catch (AdaFrameworkException e) {
        e.printStackTrace();
        values = new ArrayList<>();
      }
      if (!values.isEmpty()) {
        vl.values = new ArrayList<String>(values);
      }
    }
    return values;
  }

  /**
   * Matches the whole field name against the observations field name resource, ignoring case; a
   * null name never matches.
   */
  public boolean isObservationsField(Field field) {
    boolean result = false;
    String fieldName = field.getName();
    if(fieldName != null) {
      fieldName = fieldName.toLowerCase();
      result = fieldName.compareTo(getString(R.string.observations_field_name).toLowerCase()) == 0;
    }
    return result;
  }

  /**
   * True when the lower-cased name contains any configured phenologic state name. The configured
   * names are not lower-cased, so only their lower-case entries can match. A null name or a null
   * list gives false.
   */
  public boolean isPhenologicStateName(String name) {
    boolean result = false;
    if(phenologicStateNames != null && name != null) {
      name = name.toLowerCase();
      for(String stateName : phenologicStateNames) {
        if(name.indexOf(stateName) != -1) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Updates this plot's local measurements (swofi_id < 0) in one of two modes, clearing the shared
   * measurement and measure sets before and after. A database error leaves the result false.
   */
  public boolean saveMeasurements(boolean prepareForSync, String comments) {
    boolean result = false;
    ApplicationBase.getDataContext().measurementSet.clear();
    ApplicationBase.getDataContext().measureSet.clear();
    try {
      List<Entity> list = null;
      ArrayList<Measurement> localMeasurements = null;
      String localFilter = "(swofi_id < 0) AND (swofi_plot_id = " + plot.getId() + ")";
      ApplicationBase.getDataContext().measurementSet.fill(localFilter, null, "swofi_id DESC");
      localMeasurements = new ArrayList<>();
      if (ApplicationBase.getDataContext().measurementSet != null) {
        localMeasurements.addAll(ApplicationBase.getDataContext().measurementSet);
      }

      // Sync mode marks every local measurement not measurable, with the given comments, the
      // current date and status 2, resets their measure values, and adds an empty not-measurable
      // measurement (status 1) for each loaded plague that has none. For example, with plagues A,
      // B and C and local measurements for A and C, one is added for B. The result is true only if
      // the plot's measurement count after saving equals the count before plus the added ones.
      if(prepareForSync) {
        boolean saved = true;
        ArrayList<Plague> notMeasuredPlagues = new ArrayList<>(plagues);
        List<Measure> relatedMeasures = null;
        int expectedCount = 0;
        String plotFilter = "swofi_plot_id=" + plot.getId();
        list = new Select().from(Measurement.class).where(plotFilter).execute(ApplicationBase.getDataContext().measurementSet);
        if(list != null) {
          expectedCount = list.size();
        }
        if(!localMeasurements.isEmpty()) {
          ArrayList<Long> coveredPlagueIds = new ArrayList<>();
          relatedMeasures = new ArrayList<>();
          Date date = new Date();
          for(Measurement lm : localMeasurements) {
            if (!coveredPlagueIds.contains(lm.getPlague())) {
              coveredPlagueIds.add(lm.getPlague());
            }
            if(lm.getMeasures() != null) {
              relatedMeasures.addAll(lm.getMeasures());
            }
            lm.setNotMeasurable(true);
            lm.setComments(comments);
            lm.setDate(date);
            lm.setStatus(2);
          }
          if(!relatedMeasures.isEmpty()) {
            saved = resetMeasures(relatedMeasures);
          }
          if(saved) {
            // When the covered plague count equals the plague count, all plagues are taken as
            // covered; otherwise plagues with a local measurement are removed one by one.
            if (coveredPlagueIds.size() == notMeasuredPlagues.size()) {
              notMeasuredPlagues.clear();
            } else {
              ArrayList<Plague> coveredPlagues = new ArrayList<>();
              for (Plague np : notMeasuredPlagues) {
                if (coveredPlagueIds.contains(np.getId())) {
                  coveredPlagues.add(np);
                }
              }
              notMeasuredPlagues.removeAll(coveredPlagues);
            }
          }
        }
        // If resetting the measures failed, no empty measurements are made and nothing is saved; a
        // null empty measurement also stops the save.
        if(saved) {
          if (!notMeasuredPlagues.isEmpty()) {
            for (Plague np : notMeasuredPlagues) {
              Measurement emptyMeasurement = createEmptyMeasurement(np, comments);
              if (emptyMeasurement != null) {
                emptyMeasurement.setStatus(1);
                localMeasurements.add(emptyMeasurement);
                expectedCount++;
              } else {
                saved = false;
                break;
              }
            }
          }
        }
        if(saved) {
          if (!localMeasurements.isEmpty()) {
            ApplicationBase.getDataContext().measurementSet.clear();
            ApplicationBase.getDataContext().measurementSet.addAll(localMeasurements);
            ApplicationBase.getDataContext().measurementSet.save();
            list = new Select().from(Measurement.class).where(plotFilter).execute(ApplicationBase.getDataContext().measurementSet);
            int savedCount = list != null ? list.size() : 0;
            if(expectedCount == savedCount) {
              result = saved;
            }
          }
        }
      } else {
        // Non-sync mode gives every local measurement and each of its measures status 3 and saves
        // them. The result is true even when there are none.
        if(!localMeasurements.isEmpty()) {
          ArrayList<Measure> measures = new ArrayList<>();
          for(Measurement lm : localMeasurements) {
            if(lm.getMeasures() != null) {
              measures.addAll(lm.getMeasures());
            }
            lm.setStatus(3);
          }
          if(!measures.isEmpty()) {
            for(Measure m : measures) {
              m.setStatus(3);
            }
            ApplicationBase.getDataContext().measureSet.addAll(measures);
            ApplicationBase.getDataContext().measureSet.save();
          }
          ApplicationBase.getDataContext().measurementSet.save();
        }
        result = true;
      }
    } catch(AdaFrameworkException e) {
      e.printStackTrace();
    }

    ApplicationBase.getDataContext().measureSet.clear();
    ApplicationBase.getDataContext().measurementSet.clear();

    return result;
  }

  /**
   * Appends each crop plague, in the given order, to plagues and plagueIds. The first plague whose
   * name matches a phenologic state becomes the phenologic entry; any later match, and every other
   * plague, becomes an ordinary button, with its name and id appended together. Unlike
   * loadPlotPlagues, repeated plagues are not skipped.
   */
  public void loadCropPlagues(List<Entity> plagueList){
    List<Entity> listCropPlagues = resolveEntities(plagueList);

    for (Entity entity : listCropPlagues) {
      CropPlague cropPlague = (CropPlague) entity;
      plagues.add(cropPlague.getPlague());
      plagueIds.add(cropPlague.getPlague().getId());
      String plagueName = cropPlague.getPlague().getName();

      if(isPhenologicStateName(plagueName)) {
        if(phenologicStateName != null && !phenologicStateName.isEmpty()) {
          plagueNames.add(plagueName);
          plagueButtonIds.add(cropPlague.getPlague().getId());
        } else {
          phenologicStateName = plagueName;
          phenologicStateId = cropPlague.getPlague().getId();
        }
      } else {
        plagueNames.add(plagueName);
        plagueButtonIds.add(cropPlague.getPlague().getId());
      }
    }
  }

  /**
   * The menu item is null until onCreateOptionsMenu has run, so earlier calls change nothing.
   */
  public void updateUnableMenuTitle(boolean unableToMeasure) {
    if(unableToMeasureItem != null) {
      unableToMeasureItem.setTitle(unableToMeasure ? R.string.menu_unset_unable_to_measure : R.string.menu_set_unable_to_measure);
    }
  }

  /**
   * Applies the same containment test as isPhenologicStateName, to the field's name.
   */
  public boolean isPhenologicStateField(Field field) {
    boolean result = false;
    if(phenologicStateNames != null) {
      String fieldName = field.getName();
      if(fieldName != null) {
        fieldName = fieldName.toLowerCase();
        for(String stateName : phenologicStateNames) {
          if(fieldName.contains(stateName)) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * True only for a list of exactly two values where one equals the no value and either value
   * equals one of the first two yes values, all compared ignoring case. The yes-value array must
   * have at least two entries. Values come through getValueListValues, so this call may load the
   * list and keep it.
   */
  public boolean isYesNoValueList(ValueList vl) {
    boolean result = false;
    if(yesValues == null) {
      yesValues = getResources().getStringArray(R.array.constant_boolean_list_value_yes_value_list);
    }
    if(noValue == null) {
      noValue = getString(R.string.constant_boolean_list_value_no_value);
    }
    List<String> values = getValueListValues(vl);
    if(values != null && values.size() == 2) {
      String value0 = values.get(0);
      String value1 = values.get(1);
      boolean yesValid = yesValues[0].equalsIgnoreCase(value0) || yesValues[0].equalsIgnoreCase(value1) || yesValues[1].equalsIgnoreCase(value0) || yesValues[1].equalsIgnoreCase(value1);
      boolean noValid = noValue.equalsIgnoreCase(value0) || noValue.equalsIgnoreCase(value1);
      if(yesValid && noValid) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Sets the flag and cause on the plot and saves it through updatePlot; returns false when the
   * save throws.
   */
  public boolean setUnableToMeasure(boolean unableToMeasure, String unableToMeasureCause) {
    boolean result = false;
    try {
      plot.unableToMeasureCause = unableToMeasureCause;
      plot.unableToMeasure = unableToMeasure;
      updatePlot();

      result = true;
    } catch (AdaFrameworkException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Works like loadCropPlagues for plot plagues, except that a plague id already loaded is
   * skipped, so each plague appears once.
   */
  public void loadPlotPlagues(List<Entity> plagueList){
    List<Entity> listPlotPlagues = resolveEntities(plagueList);

    for (Entity entity : listPlotPlagues) {
      PlotPlague plotPlague = (PlotPlague) entity;
      Plague plague = plotPlague.getPlague();
      if(!plagueIds.contains(plague.getId())) {
        plagues.add(plague);
        plagueIds.add(plague.getId());
        if(isPhenologicStateName(plague.getName())) {
          if(phenologicStateName != null && !phenologicStateName.isEmpty()) {
            plagueNames.add(plague.getName());
            plagueButtonIds.add(plague.getId());
          } else {
            phenologicStateName = plague.getName();
            phenologicStateId = plague.getId();
          }
        } else {
          plagueNames.add(plague.getName());
          plagueButtonIds.add(plague.getId());
        }
      }
    }
  }

  /**
   * Matches the whole field name against the plot-comments field name resource, ignoring case; a
   * null name never matches.
   */
  public boolean isPlotCommentsField(Field field) {
    boolean result = false;
    String fieldName = field.getName();
    if(fieldName != null) {
      fieldName = fieldName.toLowerCase();
      result = fieldName.compareTo(getString(R.string.plot_comments_field_name).toLowerCase()) == 0;
    }
    return result;
  }

  /**
   * Blanks the values of the given measures and saves them, returning false on a database error.
   * Only the first sub-measure found per Measure is reset, checked in the order vector, Boolean,
   * Double, Long, String. Scalars become false, null, null or empty. A vector keeps its length but
   * each element becomes "0" for Long or Double, "" for String or "false" for Boolean, so a
   * two-element Long vector becomes 0, separator, 0. All touched rows get status 2.
   */
  public boolean resetMeasures(List<Measure> measures) {
    boolean result = true;
    try{
      ArrayList<BooleanMeasure> booleanMeasures = new ArrayList<BooleanMeasure>();
      ArrayList<LongMeasure> longMeasures = new ArrayList<LongMeasure>();
      ArrayList<DoubleMeasure> doubleMeasures = new ArrayList<DoubleMeasure>();
      ArrayList<StringMeasure> stringMeasures = new ArrayList<StringMeasure>();
      ArrayList<VectorMeasure> vectorMeasures = new ArrayList<VectorMeasure>();
      for(Measure measure : measures) {
        VectorMeasure vectorMeasure = measure.getVectorMeasure();
        if(vectorMeasure != null) {
          String type = vectorMeasure.getVectorType();
          String measuredValue = "";
          String [] vectors = vectorMeasure.getVectorValue().split(VectorMeasure.STRING_SEPARATOR);
          Field.FieldType fieldType = Field.FieldType.valueOf(type);
          String emptyHolder = null;
          switch (fieldType) {
            case Long:
            case Double: {
              emptyHolder = "0";
            }
            break;
            case String: {
              emptyHolder = "";
            }
            break;
            case Boolean: {
              emptyHolder = "false";
            }
            break;
          }
          int allLength = vectors.length;
          for(int i = 0; i < allLength; i++) {
            if(emptyHolder != null) {
              measuredValue += emptyHolder;
            } else {
              measuredValue += vectors[i];
            }
            if (i < (allLength - 1)) {
              measuredValue += VectorMeasure.STRING_SEPARATOR;
            }
          }
          vectorMeasure.setVectorValue(measuredValue);
          switch(fieldType) {
            case String : {
              vectorMeasure.setVectorStringValues(vectorMeasure.getVectorStringValues());
            }
            break;
            case Long : {
              vectorMeasure.setVectorLongValues(vectorMeasure.getVectorLongValues());
            }
            break;
            case Double : {
              vectorMeasure.setVectorDoubleValues(vectorMeasure.getVectorDoubleValues());
            }
            break;
            case Boolean : {
              vectorMeasure.setVectorBooleanValues(vectorMeasure.getVectorBooleanValues());
            }
            break;
          }
          vectorMeasure.setStatus(2);
          vectorMeasures.add(vectorMeasure);
        } else if(measure.getBooleanMeasure() != null) {
          BooleanMeasure bm = measure.getBooleanMeasure();
          bm.setBooleanValue(false);
          bm.setStatus(2);
          booleanMeasures.add(bm);
        } else if(measure.getDoubleMeasure() != null) {
          DoubleMeasure dm = measure.getDoubleMeasure();
          dm.setDoubleValue(null);
          dm.setStatus(2);
          doubleMeasures.add(dm);
        } else if(measure.getLongMeasure() != null) {
          LongMeasure lm = measure.getLongMeasure();
          lm.setLongValue(null);
          lm.setStatus(2);
          longMeasures.add(lm);
        } else if(measure.getStringMeasure() != null) {
          StringMeasure sm = measure.getStringMeasure();
          sm.setStringValue("");
          sm.setStatus(2);
          stringMeasures.add(sm);
        }
        measure.setStatus(2);
      }
      // Each typed set is cleared, filled with just these rows, saved and cleared again, so rows
      // left in the shared sets by other callers are not saved with them.
      if(!booleanMeasures.isEmpty()) {
        ApplicationBase.getDataContext().booleanMeasureSet.clear();
        ApplicationBase.getDataContext().booleanMeasureSet.addAll(booleanMeasures);
        ApplicationBase.getDataContext().booleanMeasureSet.save();
        ApplicationBase.getDataContext().booleanMeasureSet.clear();
      }
      if(!doubleMeasures.isEmpty()) {
        ApplicationBase.getDataContext().doubleMeasureSet.clear();
        ApplicationBase.getDataContext().doubleMeasureSet.addAll(doubleMeasures);
        ApplicationBase.getDataContext().doubleMeasureSet.save();
        ApplicationBase.getDataContext().doubleMeasureSet.clear();
      }
      if(!longMeasures.isEmpty()) {
        ApplicationBase.getDataContext().longMeasureSet.clear();
        ApplicationBase.getDataContext().longMeasureSet.addAll(longMeasures);
        ApplicationBase.getDataContext().longMeasureSet.save();
        ApplicationBase.getDataContext().longMeasureSet.clear();
      }
      if(!stringMeasures.isEmpty()) {
        ApplicationBase.getDataContext().stringMeasureSet.clear();
        ApplicationBase.getDataContext().stringMeasureSet.addAll(stringMeasures);
        ApplicationBase.getDataContext().stringMeasureSet.save();
        ApplicationBase.getDataContext().stringMeasureSet.clear();
      }
      if(!vectorMeasures.isEmpty()) {
        ApplicationBase.getDataContext().vectorMeasureSet.clear();
        ApplicationBase.getDataContext().vectorMeasureSet.addAll(vectorMeasures);
        ApplicationBase.getDataContext().vectorMeasureSet.save();
        ApplicationBase.getDataContext().vectorMeasureSet.clear();
      }
      ApplicationBase.getDataContext().measureSet.clear();
      ApplicationBase.getDataContext().measureSet.addAll(measures);
      ApplicationBase.getDataContext().measureSet.save();
      ApplicationBase.getDataContext().measureSet.clear();
    } catch(AdaFrameworkException e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }

  /**
   * Copies the list after calling getPlague on each plot or crop plague, so the related plague is
   * loaded before the caller reads it; a null list gives null.
   */
  public List<Entity> resolveEntities(List<Entity> entityList) {
    List<Entity> listEntities = null;

    if(entityList != null) {
      listEntities = new ArrayList<>();

      for (Entity entity : entityList) {
        // Lazy loading
        if(entity instanceof PlotPlague) {
          ((PlotPlague) entity).getPlague();
        }
        if(entity instanceof CropPlague) {
          ((CropPlague) entity).getPlague();
        }
        listEntities.add(entity);
      }
    }

    return listEntities;
  }

  /**
   * Empties every per-plot list in place, creating it on first use, and clears the plot, crop,
   * phenologic entry and flags. Lists are cleared rather than replaced, so any reference held
   * elsewhere sees the same, now empty, list.
   */
  public void reset() {
    if(plagues != null) {
      plagues.clear();
    } else {
      plagues = new ArrayList<>();
    }

    if(plagueIds != null) {
      plagueIds.clear();
    } else {
      plagueIds = new ArrayList<>();
    }

    if(measuredPlagueIds != null) {
      measuredPlagueIds.clear();
    } else {
      measuredPlagueIds = new ArrayList<>();
    }

    hiddenPlaguesShown = false;

    if(hiddenPlagueIds != null) {
      hiddenPlagueIds.clear();
    } else {
      hiddenPlagueIds = new ArrayList<>();
    }

    if(plagueNames != null) {
      plagueNames.clear();
    } else {
      plagueNames = new ArrayList<>();
    }

    if(plagueButtonIds != null) {
      plagueButtonIds.clear();
    } else {
      plagueButtonIds = new ArrayList<>();
    }
    phenologicStateId = null;
    phenologicStateName = null;

    plot = null;
    crop = null;
    hasLastMeasured = false;
    hasMeasurements = false;
  }

  public void cancelToast() {
    // Text toasts have no view on Android 11 and later, so they are simply cancelled.
    if(toast != null && (toast.getView() == null || toast.getView().getVisibility() == View.VISIBLE)) {
      toast.cancel();
    }
  }

  /**
   * String resources for the hidden-plagues confirmation in the finalize click, giving its cancel,
   * message, OK and title texts. Each method is public and not final, so a subclass can override
   * it to change the wording.
   */
  public int getMeasureHiddenPlaguesDialogCancelResource() {
    return R.string.alert_dialog_button_no;
  }

  public int getMeasureHiddenPlaguesDialogMessageResource() {
    return R.string.measure_hidden_plagues_dialog_message;
  }

  public int getMeasureHiddenPlaguesDialogOkResource() {
    return R.string.alert_dialog_button_yes;
  }

  public int getMeasureHiddenPlaguesDialogTitleResource() {
    return R.string.measure_hidden_plagues_dialog_title;
  }

  /**
   * Reveals the hidden plagues, redraws, and scrolls to the button of the first hidden plague,
   * found by the plague-id tag on each button's root view. The scroll offset is the header height
   * plus the toolbar height, so the button is not covered. Nothing scrolls when there are no
   * hidden plagues or no matching button.
   */
  public void scrollToFirstPlague() {
    hiddenPlaguesShown = true;
    updateView();

    if(hiddenPlagueIds != null && !hiddenPlagueIds.isEmpty()) {
      Long hiddenPlagueId = hiddenPlagueIds.get(0);
      View view = null;
      if(hiddenPlagueId != null) {
        for (View buttonView : buttonViews) {
          if (((Long) buttonView.getTag()).longValue() == hiddenPlagueId.longValue()) {
            view = buttonView;
            break;
          }
        }
      }
      if(view != null) {
        if (scrollView != null) {
          // Scroll to hidden plagues section...
          int headerHeight = 0;
          if(headerView != null) {
            headerHeight = headerView.getHeight();
            Toolbar toolbar = (Toolbar) headerView.getTag();
            if(toolbar != null) {
              headerHeight += toolbar.getHeight();
            }
          }
          ConnectivityUtils.scrollToView(scrollView, view, headerHeight);
        }
      }
    }
  }

  /**
   * Saves the plot with status 2 and throws errors to the caller, which decides whether to roll
   * back or only log.
   */
  public void updatePlot() throws AdaFrameworkException {
    plot.setStatus(2);
    new Update(Plot.class).set(plot).execute(ApplicationBase.getDataContext().plotSet);
  }

  /**
   * Keeps the unable-to-measure item so its title can follow the plot's flag, hides the
   * not-prospected item and shows the point-observations item.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.measure_selector_menu, menu);
    unableToMeasureItem = menu.findItem(R.id.menu_unable_to_measure);
    if(unableToMeasureItem != null) {
      updateUnableMenuTitle(plot != null && plot.unableToMeasure);
      unableToMeasureItem.setVisible(true);
    }

    // Not prospected option is hidden
    MenuItem qualitativeIndexItem = menu.findItem(R.id.menu_set_rest_not_prospected);
    if(qualitativeIndexItem != null) {
      qualitativeIndexItem.setVisible(false);
    }
    MenuItem pointCommentsItem = menu.findItem(R.id.menu_point_observations);
    if(pointCommentsItem != null) {
      pointCommentsItem.setVisible(true);
    }
    return true;
  }

  /**
   * Edits the plot's comments. OK is enabled only with non-empty text and passes the text to
   * setElementComments. A Delete button, offered only when a comment exists, passes null instead,
   * which is how a comment gets cleared.
   */
  public void showPointCommentDialog(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(MeasureSelectorBase.this, ConnectivityUtils.getAlertDialogThemeResource());
    builder.setTitle(R.string.alert_dialog_title_point_comment);
    final EditText input = new EditText(MeasureSelectorBase.this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    input.setLayoutParams(params);
    input.setHint(R.string.input_point_comment_hint);
    input.setHintTextColor(getResources().getColor(R.color.input_hint_text_custom_dialog_color));
    input.setMinHeight((int) getResources().getDimension(R.dimen.min_edit_text_dialog_height));
    input.setTextColor(getResources().getColor(R.color.input_text_custom_dialog_color));
    boolean hasComment = false;
    if(plot != null && plot.elementComments != null) {
      input.setText(plot.elementComments);
      hasComment = true;
    }

    LinearLayout linearLayout = new LinearLayout(MeasureSelectorBase.this);
    linearLayout.setPadding((int) getResources().getDimension(R.dimen.custom_dialog_margin), 0, (int) getResources().getDimension(R.dimen.custom_dialog_margin), 0);
    linearLayout.addView(input);
    builder.setView(linearLayout);

    builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        setElementComments(input.getText().toString());
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    if (hasComment) {
      builder.setNeutralButton(R.string.delete_text, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          setElementComments(null);
        }
      });
    }

    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        input.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable s) {
            okButton.setEnabled(s.length() > 0);
          }
        });
        okButton.setEnabled(input.getText().length() > 0);
      }
    });
    dialog.show();
  }
}
