package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import b.e.e_2;
import common.core.util.ConnectivityUtils;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Field.FieldType;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressLint("InflateParams")
public class PlagueMeasureBase extends AppCompatActivity {
	
	/**
	 * Holds a copy of one value-list field's names and the selected position, starting at 0 when
	 * built below.
	 */
	public class FieldNameList {
		public ArrayList<String> vlFieldNameList = new ArrayList<String>();
		public int selectedIndex;
		
		public FieldNameList(Long fieldId, ArrayList<String> fieldNameList, int selIndex) {
			for (String vlFieldName: fieldNameList)	{
				vlFieldNameList.add(vlFieldName);
			}	
			
			selectedIndex = selIndex;
		}
	}
	
	public e_2<FieldNameList> vlEntries = new e_2<FieldNameList>(); 
    
    /**
     * Attached to history buttons. Note that the constructor takes plotId before fieldId.
     */
    public static class HistoryTag {
    	public Long fieldId;
    	public Long plotId;
    	public Long plagueId;
    	public String plagueName;
    	
    	public HistoryTag(Long plotId, Long fieldId, Long plagueId, String plagueName) {
    		this.fieldId = fieldId;
    		this.plotId = plotId;
    		this.plagueId = plagueId;
    		this.plagueName = plagueName;
    	}
    }
    
    public Measurement currentMeasurement = null;
    
    public String authority;
    
    public ArrayList<Field> fields;
    public ArrayList<View> fieldViews = new ArrayList<View>();
    public Plague plague;
	public Plot plot;
	
	public String photoPath = "";
	public Long photoDate = null;
	public boolean fieldsRefreshed;
	public boolean isEditing;
	public boolean pendingChanges = false;
	public boolean hasUnsavedState = false;
	public LinearLayout headerLayout;
	public ImageButton btnPhoto;
	public boolean cameraEnabled;
	public boolean notMeasurable = false;
	public ViewGroup fieldContainer;
	public ViewGroup extraFieldContainer;
	public EditText bottomEditText;
	public EditText commentsEditText;
	public View commentsRow;
	public View plotCommentsRow;
	public View detailView;
	public View firstFocusView;
	public List<String> skippedFieldNames;
	public ArrayList<String> highlightedFields = new ArrayList<String>();
    public boolean initializing = false;

    public TextView infoText;
	
	public ImageButton btnCamera;

	public int fillUnmeasuredValue = 0;
	
	public Integer coordsCommentNumber;
	
	public int coordsCommentAddCharCount;
	
	public boolean isReady = false;
	
	/**
	 * The ordinals are used as request codes, so reordering these constants changes the codes sent
	 * with startActivityForResult.
	 */
	public enum RequestCode {
		LOCATOR, 
		ACTION_IMAGE_CAPTURE,
		REQUEST_ENABLE_LOCATION
	}
	
	/**
	 * Builds one row per field, then the plot comments, observations and coordinates rows, then
	 * restores values. Any failure closes the form with an error result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plague_measure);
		fillUnmeasuredValue = getFillUnmeasuredValue();
		authority = this.getString(R.string.config_provider_authority);
		
		loadFieldNames();
		loadCustomParamFieldNames();
		
		getResources().getInteger(R.integer.config_reminder_max_weeks);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            final ActionBar ab = getSupportActionBar();   
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true); //show back button                
                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayUseLogoEnabled(false);
            } 
       }

		fieldsRefreshed = false;
		isEditing = false;

		// The value reserved for one coordinates entry is the header length, plus 1 for the
		// separating space, plus the configured body length. With a maximum of 500, a 10-character
		// header and a body length of 60, that is 71, leaving 429 for existing text.
		int editTextMaxCharacters = getResources().getInteger(R.integer.config_editTextMaxCharacters);
		 
		// Maximum comments length that still leaves room for one more saved-coordinates entry
		coordsCommentAddCharCount = editTextMaxCharacters - (getString(R.string.save_gps_coordinates_to_comments_text_header).length()+1 + getResources().getInteger(R.integer.config_save_gps_coordinates_to_comments_text_body_length)); 

		skippedFieldNames = Arrays.asList(getResources().getStringArray(R.array.phenologic_state_name_list));
    	
    	coordsCommentNumber = 1;    	
        
		ObjectSet<ValueListValue> vlvSet = ApplicationBase.getDataContext().valueListValueSet;	

        try {
        	String plotName;
	        // If the plot or plague cannot be loaded, the title is left empty and setup continues.
	        // Later failures fall to the outer handler, which finishes the activity.
	        try {
	        	loadPlot(); 
	        	plotName = loadPlague();   	
	        } catch(AdaFrameworkException e) {
	        	e.printStackTrace();
	        	plotName = "";
	        }

	        infoText = (TextView) findViewById(R.id.measurement_title_text);
	        infoText.setText(plotName);
	        
	        View.OnClickListener historyClickListener = new View.OnClickListener() {
	        	
	        	@Override
				public void onClick(View v) {
					cancelToast();
					// Only history buttons carry a HistoryTag. Any other view clicked here opens
					// nothing.
					HistoryTag historyTag = (HistoryTag) v.getTag();
					Object valueView = v.getTag(R.id.field_text_tag);
					String fieldValue = null;
					
					if (historyTag != null) {
						Intent intent = new Intent();
						intent.setClass(PlagueMeasureBase.this, History.class);
						intent.putExtra("plotID", historyTag.plotId);
						intent.putExtra("fieldID", historyTag.fieldId);
						intent.putExtra("plagueName", historyTag.plagueName);
						intent.putExtra("plagueID", historyTag.plagueId);
						
						if (valueView instanceof EditText) {
							fieldValue = ((EditText) valueView).getText().toString();
							intent.putExtra("fieldValue", fieldValue);
						} else if (valueView instanceof CheckBox) {
							fieldValue = "" + ((CheckBox) valueView).isChecked();
							intent.putExtra("fieldValue", fieldValue);
						} else if (valueView instanceof Spinner) {
							try {
								fieldValue = ((Spinner) valueView).getSelectedItem().toString();
							} catch (Exception e) {
							}
							
							if (fieldValue != null) {
								intent.putExtra("fieldValue", fieldValue);
							}
						}
						
						startActivity(intent);
					}
				}
			};
			
	        fieldContainer = (ViewGroup) findViewById(R.id.measure_fields);
	        firstFocusView = null;
	        
	        // This flag restricts name-keyword spinners to values from the last measurement
	        // onwards.
	        initializing = getIntent().getBooleanExtra("isPhenologicState", false);
	        		
	        for (final Field f: getFields()) {
	        	final FieldType currentType = f.getFieldType();
	        	
	        	if(isSkippedField(f)){
	        		bindFieldListener(f, historyClickListener);
	        		continue;
	        	}

	        	// Observations, and plot comments when shown, get dedicated rows after this loop.
	        	// Skipping them here keeps each from appearing twice.
	        	if(	isObservationsField(f) ||
	        		(showsPlotComments() && isPlotCommentsField(f))){
	        		continue;
	        	}
	        	
	        	View fieldAsView;
	        	final Integer vectorLength = f.getVectorLength();
	        	
	        	if (vectorLength != null && vectorLength > 0){   
	        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_vector, null);	   
	        			
	    			final TableLayout valuesTable = (TableLayout)fieldAsView.findViewById(R.id.measure_field_values_table);
	    			
	    			EditText firstInput = null;
	    			
	    			for (int i = 0; i < vectorLength; i++) {
	    	        	View fieldValueAsView;        	        	
	    	        	
	    	        	// BooleanVector entries get checkbox rows. They get no mean row, and their
	    	        	// history button is hidden.
	    	        	if(currentType != FieldType.BooleanVector){
	    	        		fieldValueAsView = getLayoutInflater().inflate(R.layout.measure_field_vector_value_row, null);

	    	        		TextView tv = ((TextView)fieldValueAsView.findViewById(R.id.measure_field_key));
	    	        		
	    	        		if(tv != null){
	    	        			tv.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i+1));
	    	        		}
	    	        		
	    	        		EditText et = ((EditText)fieldValueAsView.findViewById(R.id.measure_field_value));
	    	        		
	    	        		if(firstInput == null){
	    	        			firstInput = et;
	    	        		}
	    	        		
	    	        		et.addTextChangedListener(new TextWatcher() {
	    				    	String previousText = "";
	    				    	LinearLayout vectorLY = valuesTable;
	    				    	FieldType currentType = f.getFieldType();

	    				    	// Recalculates the mean row each time a vector value changes
	    				    	@Override
	    				        public void afterTextChanged(final Editable newText) {	
				    				EditText meanEditText = ((EditText)vectorLY.findViewById(R.id.measure_field_vector_mean));
				    		
	    				    		// Edits count as changes only once hasUnsavedState is set and
	    				    		// only when the text really differs from the last seen text.
	    				    		// Setting the same value again leaves pendingChanges
	    				    		// unchanged.
	    				    		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
	    				    			pendingChanges = true;	
	    				    			
	    				    			if( (currentType == FieldType.DoubleVector 
	    				    				|| currentType == FieldType.LongVector)
	    				    					&& vectorLY != null 
	    				    					&& meanEditText != null){
					    					int validValues = 0;
					    					
					    					double currentValue = 0,
					    							valSum = 0,
					    							valMean = 0;
					    					
					    					// the last row holds the mean
					    					for(int i=0; i<vectorLY.getChildCount()-1;i++){
		    				    				View view=vectorLY.getChildAt(i);

		    				    				if(view == null){
		    				    					continue;
		    				    				}
		    				    				
		    				    				EditText et = (EditText)view.findViewById(R.id.measure_field_value);
		    										    				
		    				    				if(et == null){
		    				    					continue;
		    				    				}
		    				    				
		    				    				String inputStr = et.getText().toString();
		    											    				
			    				    			// Empty entries are skipped rather than counted as
			    				    			// zero. For example, 4, empty and 6 give a sum of 10
			    				    			// over 2 valid entries, so the mean is 5.
			    				    			if(!inputStr.isEmpty()){
			    				    				try{
			    				    					currentValue = Double.parseDouble(inputStr);
			    				    				}catch(NumberFormatException n){
			    				    					n.printStackTrace();			    				    						
			    				    					// An unparsable entry throws away the running sum
			    				    					// and ends the scan.
			    				    					valSum = 0;
			    				    					break;
			    				    				}
			    				    				
			    				    				valSum += currentValue;
			    				    				
			    				    				validValues++;
			    				    			}			    	
			    				    		}
		    			
					    					if(validValues > 0){			    				    			
					    						// The decimals come from config_significantDecimals,
					    						// which must parse as an integer. A mean is computed
					    						// only when at least one entry was read.
					    						valMean = ConnectivityUtils.roundToDecimals(valSum/validValues, Integer.parseInt(getString(R.string.config_significantDecimals)));
					    					}	
					    					
					    					String meanText = "";
					    					
					    					// DoubleVector shows the rounded mean as is.
					    					// LongVector shows it through Math.round, so a mean of
					    					// 1.5 from the values 1 and 2 is shown as 2.
					    					if(currentType == FieldType.DoubleVector){
					    						meanText += valMean;
					    					}else{
					    						meanText += Math.round(valMean);
					    					}
					    					
					    					meanEditText.setText(meanText + "");
	    				    			}		    				    			 				    			
	    				    		}
	    				    		previousText = newText.toString();
								}
	    				    	
	    				    	@Override
	    				        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	    				        }
	    				    	
	    				    	@Override
	    				        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	    				        }
	    				    });
	    					    	        			    
	    				    // String types accept free text, Double and DoubleVector accept
	    				    // decimals, and every other type is limited to integers.
	    				    if(currentType != FieldType.String && currentType != FieldType.StringVector){
	    				    	if(currentType != FieldType.Double && currentType != FieldType.DoubleVector){
	    				    		ConnectivityUtils.setIntegerInput(et);
	    				    	}else{
	    				    		ConnectivityUtils.setDecimalInput(et);
	    				    	}
	    	        		}

	    	        		valuesTable.addView(fieldValueAsView);
	    	        	}else{
	    	        		fieldValueAsView = getLayoutInflater().inflate(R.layout.measure_field_vector_bool_row, null);
	    	        		TextView tv = ((TextView)fieldValueAsView.findViewById(R.id.measure_field_key));
	    	        		
	    	        		if(tv != null){
	    	        			tv.setText(getString(R.string.measure_field_vector_key_caption) + " " + (i+1));
	    	        		}
	    	        		
	    	        		CheckBox cb = (CheckBox)fieldValueAsView.findViewById(R.id.measure_bool_field_value);
	        			    
		    		    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    		    		
		    		    		@Override
		    		    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    		    			if (hasUnsavedState) {
		    		    				pendingChanges = true;
		    		    			}
		    		    		}
		    		    	});
		    		    	
		    		    	valuesTable.addView(fieldValueAsView);
	    	        	}	        	
	    	        }
	    			
	    			View meanRow;
	    			
	    			// Only numeric vectors get a mean row. Its EditText is what the history button
	    			// passes on as the field value.
	    			if(currentType != FieldType.DoubleVector && currentType != FieldType.LongVector){
	    				meanRow = null;
	    			}else{
	    				meanRow = getLayoutInflater().inflate(R.layout.measure_field_vector_value_mean_row, null);
	    	        	
	    	        	valuesTable.addView(meanRow);        	        	
	    	        }
	    			
	    			if(firstFocusView == null && firstInput != null){
	    				firstFocusView = firstInput;
	        		}	        			
	 
	    			// Setting key
	        		TextView mainTV = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));
					
	    			if (mainTV != null) {
	    				mainTV.setText(f.getLabel());
	    			}
	    			
	    			// Setting history button
	    			View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
	    			
	    			if(historyButton != null){
		    			if(currentType != FieldType.DoubleVector && currentType != FieldType.LongVector){
		    				historyButton.setVisibility(View.INVISIBLE);
		    	    	}else{	    	    		
		    				historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(), plague.getId(), plague.getName()));
		    				
		    				if(meanRow != null){
		    					historyButton.setTag(R.id.field_text_tag, (EditText)meanRow.findViewById(R.id.measure_field_vector_mean));
		    				}

		    				historyButton.setOnClickListener(historyClickListener);
		    	    	}
	    			}	
	        	}else if(f.getValueList() != null){
	        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_spinner, null);

					// Get a reference to the spinner
		   		    Spinner spinner = (Spinner) fieldAsView.findViewById(R.id.measure_spinner_field_value);

		   		    ArrayList<String> vlFieldNameList = new ArrayList<String>();

		   		    try{
		   		    	List<Entity> valueListValues = new Select().from(ValueList.class).execute(vlvSet);

			        	if(valueListValues != null && valueListValues.size()>0){
			        		for(Entity v:valueListValues){
			        			ValueListValue vlv = (ValueListValue)v;

		                        // Every value is compared against this field's value list id, and
		                        // only matches go into the spinner, in the order the query returns
		                        // them.
		                        if(vlv.getValueList().getId().longValue() == f.getValueList().getId().longValue()){
		                        	vlFieldNameList.add(vlv.getValue());					            		
			            		}
			            	}
			        	}
			            
			            // FieldNameList copies the names when it is built, so the trimming below
			            // affects only the adapter, not this stored list.
			            FieldNameList fieldNames = new FieldNameList(f.getId(), vlFieldNameList, 0);

			            vlEntries.c(f.getId().longValue(), fieldNames);
		   		    }catch(AdaFrameworkException e) {
			        	e.printStackTrace();
			        }

		   		    // When the form opens for a phenologic state on a name-keyword field, the
		   		    // spinner offers only the value last recorded and those after it. For example,
		   		    // with the values A, B, C, D and a last recorded value of B, it offers B, C,
		   		    // D.
		   		    if(initializing && matchesNameKeyword(f)){
		   		    	// Only offer the values from the last measured one onwards
		   		    	List<Measurement> fms = new ArrayList<Measurement>();
		   		    	
		   		    	// The shared measurementSet is cleared before the query so it holds only
		   		    	// this plot's and plague's results. It is cleared again after copying so
		   		    	// it is not left filled.
		   		    	ApplicationBase.getDataContext().measurementSet.clear();
		   	        	// Results are in ascending date order, so the last element that remains in
		   	        	// fms is the most recent measurement.
		   	        	ApplicationBase.getDataContext().measurementSet.fill(
		   	        		"(plague = " + plague.getId() + ") AND " +
		   	        		"(swofi_plot_id = " + getPlot().getId() + ") AND " +
		   	        		"(swofi_id > 0)", null, "date ASC");

		   	        	fms.addAll(ApplicationBase.getDataContext().measurementSet);
		   	        	
		   	        	// Entries are removed from the copy fms, not from the set being iterated.
		   	        	// Measurements marked not measurable are ignored when looking for the last
		   	        	// value.
		   	        	for(Measurement fm : ApplicationBase.getDataContext().measurementSet){
		   	        		if(fm.getNotMeasurable()){
			   	        		fms.remove(fm);
			   	        	}		
		   	        	}	   	    	

		   	        	ApplicationBase.getDataContext().measurementSet.clear();
		   	        	
		   	        	if(!fms.isEmpty()){
		   	        		Measurement fm = fms.get(fms.size()-1);
		   	        
		   	        		List<Measure> currentMeasures = fm.getMeasures();
		   	   	   		    	
		   	        		String currentValue = null;
		   	   	   		    	
		   	        		if(currentMeasures != null){
		   	        			for(Measure m : currentMeasures){
		   	        				if(m.getFieldId().equals(f.getId())){
		   	        					if(m.getStringMeasure() != null){
		   	        						currentValue = m.getStringMeasure().getStringValue();
		   	        					}
		   	        					// Only the first measure for this field is read. If it has
		   	        					// no string measure, or its value is not in the list, the
		   	        					// full list is offered.
		   	        					break;
								    }
						    	}
							}
		   	   	   		    	
		   	        		if(currentValue != null){
			   	        		int currentValueIndex = vlFieldNameList.indexOf(currentValue);
						    
			   	        		if(currentValueIndex >= 0){
			   	        			vlFieldNameList = new ArrayList<String>(vlFieldNameList.subList(currentValueIndex, vlFieldNameList.size()));	
								}
		   	        		}
		   	        	}
		   	        		
		   	        	fms.clear();
			        }
			        	
			        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, vlFieldNameList);

			        // Specify the layout to use when the list of choices appears
			        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			        // Apply the adapter to the spinner
			        spinner.setAdapter(adapter);

	   			    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	   			    	
	   			    	Integer oldPosition = null;
		
	   			    	@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// The first callback has no previous position and only records it.
							// This keeps the spinner's initial selection from counting as a user
							// change.
							if (hasUnsavedState && oldPosition != null && position != oldPosition.intValue()) {
								pendingChanges = true;
		    		    	}
							
							oldPosition = Integer.valueOf(position);
						}

	   			    	@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

	   			    TextView keyTextView = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));

	   			    //Setting key
	   			    if (keyTextView != null) {
	   			    	keyTextView.setText(f.getLabel());
	   			    }

		    		// Setting history button
		    		final View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
		    			
					if (currentType == FieldType.String) {
		               historyButton.setVisibility(View.GONE);
		            }else {
		            	historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(), plague.getId(), plague.getName()));
		            	historyButton.setTag(R.id.field_text_tag, spinner);
						historyButton.setOnClickListener(historyClickListener);
					}	
					
					if(firstFocusView == null){
						firstFocusView = spinner;
	        		}
	        	}else{
	        		CheckBox cb;
	        		EditText editText;
	        		
	        		if (currentType == FieldType.Boolean) {
			    		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field_bool, null);    		

				    	cb = (CheckBox)fieldAsView.findViewById(R.id.measure_bool_field_value);
					    
				    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    		
				    		@Override
				    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    			if (hasUnsavedState) {
				    				pendingChanges = true;
				    			}
				    		}
				    	});
				    	
				    	editText = null;
	        		}else{            		
		        		fieldAsView = getLayoutInflater().inflate(R.layout.measure_field, null);
		        			
		        		editText = ((EditText)fieldAsView.findViewById(R.id.measure_field_value));
		        		
		        		editText.addTextChangedListener(new TextWatcher() {
				        	String previousText = "";
				        	
				        	@Override
				            public void afterTextChanged(final Editable newText) {	            		
				        		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
				        			pendingChanges = true;	    				    			
				        		}	    		
				        		
				        		previousText = newText.toString();
							}
				        	
				        	@Override
				            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				            }
				        	
				        	@Override
				            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				            }
				        });
		        			    
			    		if (currentType != FieldType.String) {
			    			if(currentType == FieldType.Double)
			    				ConnectivityUtils.setDecimalInput(editText);
			    			else
			    				ConnectivityUtils.setIntegerInput(editText);
			    		}
			    		
			    		if(firstFocusView == null){
			    			firstFocusView = editText;
		        		}
			    		
			    		cb = null;
	        		}
		    		
		    		// Setting key
		    		TextView mainTV = ((TextView)fieldAsView.findViewById(R.id.measure_field_key));
	    				
		    		if (mainTV != null) {
		    			mainTV.setText(f.getLabel());
		    		}
		
					// Setting history button
					final View historyButton = fieldAsView.findViewById(R.id.measure_field_history);
		    			
					if(historyButton != null){
						if (currentType == FieldType.String) {
							historyButton.setVisibility(View.INVISIBLE);
						}else {
							historyButton.setTag(new HistoryTag(getPlot().getID(), f.getID(),plague.getId() , plague.getName()));	
			            	
							if(editText != null){
								historyButton.setTag(R.id.field_text_tag, editText);
							}else{
								historyButton.setTag(R.id.field_text_tag, cb);
							}
							
			            	historyButton.setOnClickListener(historyClickListener);
						}	
					}
		        }
	        	
	        	if(isInFieldNames(f)){
	        		bindFieldView(f, fieldAsView);
	            }
	    		
	    		// The save handler reads this tag back to decide whether the field is required and
	    		// how to check it.
	    		fieldAsView.setTag(f);

	    		fieldContainer.addView(fieldAsView);
	    		unbindFieldView(f, fieldAsView);
	        }    
	        
	        clearState();
	        
	        // Adding a "Plot comments" field to save them with the measure
	        if(showsPlotComments()){
	        	plotCommentsRow = getLayoutInflater().inflate(R.layout.measure_field, null);
	        	bottomEditText = (EditText) plotCommentsRow.findViewById(R.id.measure_field_value);
	        	    
				ConnectivityUtils.setTextInput(bottomEditText, true);
					
		    	// This Field exists only as a view tag. Its String type makes the save check treat
		    	// the row as not required.
		    	final Field commentsField = new Field();
		    	commentsField.setName(getString(R.string.plot_comments_field_name));
		    	commentsField.setType("String");
		    	commentsField.setUnitOfMeasure("");
				
		    	TextView keyTextView = ((TextView)plotCommentsRow.findViewById(R.id.measure_field_key));

				//Setting key
				if (keyTextView != null) {
					keyTextView.setText(commentsField.getLabel());
				}
				
				// Setting history button
				plotCommentsRow.findViewById(R.id.measure_field_history).setVisibility(View.GONE);

				plotCommentsRow.setTag(commentsField);

				fieldContainer.addView(plotCommentsRow);
		    }
	        
	        // Observations field
	        commentsRow = getLayoutInflater().inflate(R.layout.measure_field, null);
	        
	        commentsEditText = (EditText)commentsRow.findViewById(R.id.measure_field_value);

	        commentsEditText.addTextChangedListener(new TextWatcher() {
	        	String previousText = "";
	        	
	        	@Override
	            public void afterTextChanged(final Editable newText) {            		
	        		if (hasUnsavedState && newText.toString().compareTo(previousText) != 0) {
	        			pendingChanges = true;	    				    			
	        		}
	        		previousText = newText.toString();
	        		updateAddButtonState(previousText);
				}
	        	
	        	@Override
	            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	            }
	        	
	        	@Override
	            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	            }
	        });
	        
			// Tagged as a String field so the save check does not require it, unless the
			// measurement is marked not measurable.
			Field commentsField2 = new Field();
	    	commentsField2.setName(getString(R.string.observations_field_name));
	    	commentsField2.setType("String");
	    	commentsField2.setUnitOfMeasure("");
			
	    	TextView keyTextView2 = ((TextView)commentsRow.findViewById(R.id.measure_field_key));

			//Setting key
			if (keyTextView2 != null) {
				keyTextView2.setText(commentsField2.getLabel());
			}
			
			// Setting history button
			commentsRow.findViewById(R.id.measure_field_history).setVisibility(View.GONE);

			commentsRow.setTag(commentsField2);
			fieldContainer.addView(commentsRow);
			
			if(firstFocusView == null){
				firstFocusView = commentsEditText;
			}
	        
	        // Button that appends the current coordinates to the observations
			detailView = getLayoutInflater().inflate(R.layout.measure_field_button, null);
	        
	        btnPhoto = (ImageButton)detailView.findViewById(R.id.measure_field_button);
	        
	        if(btnPhoto != null){
	        	btnPhoto.setImageResource(R.drawable.ic_save_location);
	        	
	        	// label caption
	        	((TextView)detailView.findViewById(R.id.measure_field_key)).setText(getString(R.string.observations_field_name));
		
	        	btnPhoto.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(commentsRow == null){
							return;
						}
						
						Location currentLoc = ApplicationBase.getCurrentLocation();
						
						if(currentLoc !=null){
							TextView commentTV = (TextView) commentsRow.findViewById(R.id.measure_field_value);
							
							int editTextMaxCharacters = getResources().getInteger(R.integer.config_editTextMaxCharacters);							
							String commentHeader = getString(R.string.save_gps_coordinates_to_comments_text_header);							
							// The entry number comes from coordsCommentNumber, which starts at 1
							// and is increased by this call.
							String commentBody = String.format(getString(R.string.save_gps_coordinates_to_comments_text_body), (coordsCommentNumber++) + "", currentLoc.getLongitude()+"",currentLoc.getLatitude()+"");
							
							String comment = commentHeader + " " + commentBody;
							
							int commentAddCharCount = getString(R.string.save_gps_coordinates_to_comments_text_header).length()+1  + getResources().getInteger(R.integer.config_save_gps_coordinates_to_comments_text_body_length);
							
							// Nothing is appended once the existing text is within one entry of
							// the maximum. With the numbers above, text of 429 characters or more
							// is left unchanged.
							if(commentTV.getText().toString().length() >= editTextMaxCharacters - commentAddCharCount){
								return;
							}
							
							String commentsStr = commentTV.getText().toString();							
							
							// A newline goes in only when text already exists, so the first entry
							// does not start with a blank line.
							commentTV.setText((!commentsStr.isEmpty() ? commentsStr + "\n" : commentsStr) + comment);
						}else{
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(v.getContext(), ConnectivityUtils.getAlertDialogThemeResource().intValue());
							
							// then creates the alert
							alertBuilder.setCancelable(true);
					        // Title
					        alertBuilder.setTitle(R.string.alert_save_gps_coordinates_no_coordinates_title);
					        // Message
					        alertBuilder.setMessage(R.string.alert_save_gps_coordinates_no_coordinates_msg);
					        // Button abort
					        alertBuilder.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
					        	
					        	@Override
					            public void onClick(DialogInterface dialog, int which) {
					            	dialog.dismiss();
					            }
					        });
					        
					        // Button confirm: open the location settings
					        alertBuilder.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
					        	
					        	@Override
					            public void onClick(DialogInterface dialog, int which) {
					            	cancelToast();
					            	
					            	Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    				startActivityForResult(i, RequestCode.LOCATOR.ordinal());
					             }
					        });
					        
					        // set on cancel
					        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					        	@Override
					            public void onCancel(DialogInterface dialog) {
					            	dialog.dismiss();
					            }
					          });
					        
					        // display box
					        alertBuilder.create();
					        alertBuilder.show();
						}						
					}
				});
	        }
	        
	        fieldContainer.addView(detailView);
	        
		    initPhotosContainer();
	        
	        CheckBox checkNotMeasurable = (CheckBox) findViewById(R.id.measure_check_value);

			checkNotMeasurable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                 	
		    		notMeasurable = isChecked;
		            // Marking the measurement not measurable disables the field inputs, and
		            // clearing the mark enables them again.
		            setFieldsEnabled(!isChecked);
		    	    	            	
		        	if (hasUnsavedState) {
		        		pendingChanges = true;
		        	}
		            
		            InputMethodManager imgr;
		            View focusView;
		            
		            if (isChecked) {
		                // Focus moves to the observations because, when not measurable, they are
		                // the only required input.
		                if (commentsRow == null){
		                	return;
		                }
		                commentsEditText.requestFocus();
		                imgr = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		                focusView = commentsEditText;
		            }else {
		                if (firstFocusView == null) {
		                	return;
		                }
		                firstFocusView.requestFocus();
		                imgr = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		                focusView = firstFocusView;
		            }
		            
		            imgr.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
		        }					
			});		
			
	        btnCamera = (ImageButton) findViewById(R.id.measurement_photo_button);
	        if (btnCamera != null) {
	            if (!hasCamera()) {
	            	btnCamera.setEnabled(false);
	            }
	            else {
	            	btnCamera.setOnClickListener(new View.OnClickListener() {
	                    
	            		@Override
	                    public void onClick(View v) {
			            	cancelToast();
			            	
			                if (cameraEnabled) {
					            try {
			                        // Launch camera activity for photo
			                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			                        // Photos go into a per-plot folder under the app's external
			                        // pictures directory.
			                        File photoTemp = new File(storageDir + File.separator + "MeasurementPhotos" + File.separator + plot.getId());
			                        if (!photoTemp.exists()) {
			                            photoTemp.mkdirs();
			                        }
			                     
			                        Date date = new Date();
			                        // photoDate and the file name are taken from the same instant.
			                        photoDate = date.getTime();
			                        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
			                     
			                        photoPath = photoTemp + File.separator + imageFileName + ".jpg";
			                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                 		// The file must lie under a path that the provider for
			                 		// authority declares, or getUriForFile throws. That failure
			                 		// ends up in the error message below.
			                 		Uri outputfileUri = FileProvider.getUriForFile(PlagueMeasureBase.this, authority, new File(photoPath));
			                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputfileUri);
			                        
			                        startActivityForResult(intent, RequestCode.ACTION_IMAGE_CAPTURE.ordinal());
					            } 
				                catch (Exception e) {
				                	ConnectivityUtils.showErrorMessage(PlagueMeasureBase.this, R.string.error_msg_initializing_camera_try_again);
				                }
			                }
	                    }
	                });
	            } 
	        }
	        
	        restoreState((Bundle) null);
	        
	        headerLayout = (LinearLayout) findViewById(R.id.measurement_save_button);
			
			headerLayout.setClickable(true);
			
			headerLayout.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View headerLayoutView) {				
					// hide keyboard after click (in case of an open keyboard)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(headerLayoutView.getWindowToken(), 0);
					
					boolean isComplete;
				
					highlightedFields.clear();
			        
					if(!notMeasurable){
						isComplete = true;

						// Each enabled label is first reset to the normal colour. Untagged or
						// missing fields are then skipped, and only numeric fields are checked for
						// emptiness.
						for (int i = 0; i < fieldContainer.getChildCount(); i++) {
							View fieldView = fieldContainer.getChildAt(i);
							
							TextView tv = (TextView)fieldView.findViewById(R.id.measure_field_key);
							
							if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
		            	
			            	Field f = (Field)fieldView.getTag();
			            	
			            	if(f == null || isFieldMissing(f)){
			            		continue;
			            	}
			            	
			            	FieldType currentType = f.getFieldType();
			            	
			            	// Only numeric fields are required
			            	if(f.getValueList() != null
			            			|| currentType == FieldType.Boolean
			            			|| currentType == FieldType.String 
			            			|| currentType == FieldType.BooleanVector
			            			|| currentType == FieldType.StringVector){
			            		continue;
			            	}
			            	
			            	tv = (TextView)fieldView.findViewById(R.id.measure_field_key);

				        	Integer vectorLength = f.getVectorLength();
			            		
			            	if(vectorLength != null && vectorLength > 0){
		            			TableLayout valuesTable = (TableLayout)fieldView.findViewById(R.id.measure_field_values_table);
			            			
		            			// The first vectorLength rows are value rows. The check runs only
		            			// when the table holds at least that many.
		            			if(valuesTable != null
		            						&& valuesTable.getChildCount() > 0
		            						&& valuesTable.getChildCount() >= vectorLength){
		            							            			
			            			boolean anyValueHighlighted = false,
			            					keyRestored = false;
			            			
				            		for(int k=0; k<vectorLength; k++){
				            			View vectorView = valuesTable.getChildAt(k);
				            		
				            			if(vectorView == null){
				            				continue;
				            			}
				            		
			            				// Only numeric vectors get here, so every value row has an
			            				// EditText.
			            				String vfInputStr = ((EditText)vectorView.findViewById(R.id.measure_field_value)).getText().toString();
				            			
					            		TextView vfHelperTV = (TextView)vectorView.findViewById(R.id.measure_field_key);
					            		
					            		// The first empty entry highlights and records the field
					            		// label once. Every empty entry also records
					            		// "label-rowkey" and highlights its row key.
					            		if(vfInputStr.isEmpty()){
				            				if(!anyValueHighlighted){
				            					highlightedFields.add(tv.getText().toString());
				            					tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            					anyValueHighlighted = true;
				            				}
				            				
				            				highlightedFields.add(tv.getText() + "-" + vfHelperTV.getText());			            			
				            				vfHelperTV.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            				
				            				isComplete = false;
					            		}else{
					            			// The label goes back to the normal colour only while
					            			// the form is still complete, and at most once per
					            			// field.
					            			if(isComplete && !keyRestored){
					            				if(tv.isEnabled()){
					            					tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
					            				}
					            				keyRestored = true;
					            			}
					            			
					            			vfHelperTV.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
					            		}
					            	}
			            		}
							}else if(((EditText)fieldView.findViewById(R.id.measure_field_value)).getText().toString().isEmpty()){
								highlightedFields.add(tv.getText().toString());
				            	tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
				            	isComplete = false;
							}else if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
						}
						
						if(commentsRow != null){
							// While the measurement is measurable, observations are optional, so
							// their label is always reset.
							TextView commentsKey = ((TextView)commentsRow.findViewById(R.id.measure_field_key));
							
							commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
						}
					}else{
						// Not measurable: only the observations are required
						for (int i = 0; i < fieldContainer.getChildCount(); i++) {
							TextView tv = (TextView)fieldContainer.getChildAt(i).findViewById(R.id.measure_field_key);
							
							if(tv.isEnabled()){
								tv.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
							}
						}
						
						if(commentsRow != null){
							EditText commentsET = (EditText)commentsRow.findViewById(R.id.measure_field_value);
							TextView commentsKey = (TextView)commentsRow.findViewById(R.id.measure_field_key);
							String commentsStr = commentsET.getText().toString();
							
							if(commentsStr == null || commentsStr.isEmpty()){
								highlightedFields.add(commentsKey.getText().toString());
								commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_highlight));
								isComplete = false;
							}else{
								commentsKey.setTextColor(getResources().getColor(R.color.measure_key_text_color_normal));
								isComplete = true;
							}
						}else{
							isComplete = true;
						}
					}
					
					// Saving is attempted only with a complete form and only if ApplicationBase
					// allows it.
					if(!isComplete){
						ConnectivityUtils.showAlert(PlagueMeasureBase.this, R.string.alert_measure_form_incomplete_title, R.string.alert_measure_form_incomplete_msg);
					}else if (ApplicationBase.canSaveMeasurement(PlagueMeasureBase.this)) {
				        saveLocation(true);
		        	}
				}
			});
	        
	        fillMeasurementViews(savedInstanceState == null);
	        
			if(savedInstanceState == null){
				// Set only after fillMeasurementViews has written the stored values, so those
				// programmatic edits do not raise pendingChanges through the listeners. When the
				// activity is rebuilt from saved state, the flag is not set here.
				hasUnsavedState = true;				
			}

			if(firstFocusView != null){        				
				firstFocusView.requestFocus();
				
				if(firstFocusView instanceof EditText){
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(firstFocusView, InputMethodManager.SHOW_IMPLICIT);
				}
	        }
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ApplicationBase.getAppContext(), getString(R.string.measure_form_error), Toast.LENGTH_LONG).show();
			Intent i = new Intent();
			
			addNotificationExtra(i);
			// RESULT_FIRST_USER + 1 tells the caller that the form could not be built. The
			// notification extra goes back with it.
			setResult(RESULT_FIRST_USER + 1, i);
			finish();
		}

	    // When the first field is not a text input, the dummy view takes focus.
	    if(firstFocusView == null || !(firstFocusView instanceof EditText)){
	    	View dummyView = findViewById(R.id.focusable_dummy_view);
	    	
	    	if(dummyView != null)
	    		dummyView.requestFocus();
	    }
	}
}
