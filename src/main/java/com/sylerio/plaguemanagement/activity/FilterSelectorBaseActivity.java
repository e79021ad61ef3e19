package com.sylerio.plaguemanagement.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import common.app.utils.ConnectivityUtils;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.R;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This component represents a basic Activity to select filter values.
 * It allows the user to choose values to filter data lists.
 *
 */
public class FilterSelectorBaseActivity extends DataLoadBaseActivity {

	/** Request code for the municipality value list */
	private static final int FILTER_MUNICIPALITY_REQUEST_CODE = 0;
	/** Request code for the entity value list */
	private static final int FILTER_ENTITY_REQUEST_CODE = 1;
	/** Request code for the collaborator value list */
	private static final int FILTER_COLLABORATOR_REQUEST_CODE = 2;
	/** Request code for the variety value list */
	private static final int FILTER_VARIETY_REQUEST_CODE = 3;
	/** Request code for the species value list */
	private static final int FILTER_SPECIES_REQUEST_CODE = 4;
	/** Request code for the status value list */
	private static final int FILTER_STATUS_REQUEST_CODE = 5;

	/** Button to apply the filtering */
	public Button applyButton;
	/** Field to enter text search terms */
	public EditText textField;
	/** Button to clear the text filter */
	public ImageView textClearButton;
	/** Container for the filter selection of the municipality search filter value */
	public View municipalityContainer;
	/** TextView for municipality search filter value */
	public TextView municipalityValue;
	/** Button to view the municipality filter value list */
	public ImageView municipalityButton;
	/** Container for the filter selection of the entity search filter value */
	public View entityContainer;
	/** TextView for entity search filter value */
	public TextView entityValue;
	/** Button to view the entity search filter value list */
	public ImageView entityButton;
	/** Container for the filter selection of the collaborator search filter value */
	public View collaboratorContainer;
	/** TextView for collaborator search filter value */
	public TextView collaboratorValue;
	/** Button to view the collaborator filter value list */
	public ImageView collaboratorButton;
	/** Container for the filter selection of the species search filter value */
	public View speciesContainer;
	/** TextView for species search filter value */
	public TextView speciesValue;
	/** Button to view the species filter value list */
	public ImageView speciesButton;
	/** Container for the filter selection of the variety search filter value */
	public View varietyContainer;
	/** TextView for variety search filter value */
	public TextView varietyValue;
	/** Button to view the variety filter value list */
	public ImageView varietyButton;
	/** Container for the filter selection of the status search filter value */
	public View statusContainer;
	/** TextView for status search filter value */
	public TextView statusValue;
	/** Button to view the status filter value list */
	public ImageView statusButton;
	/** Distinctive text to represent search values with no value selected yet */
	public String noFilterSelectedText;
	/** Distinctive text to represent search values with no data */
	public String noFilterDataText;
	/** Object used to detect changes in search filter values */
	public TextWatcher filterWatcher;

	/** Municipality names for the municipality filter list */
	public List<String> municipalityNames;
	/** Currently selected municipality */
	public String selectedMunicipality;

	/** Entity names for the entity filter list */
	public List<String> entityNames;
	/** Currently selected entity */
	public String selectedEntity;
	/** Collaborator names for the collaborator filter list */
	public List<String> collaboratorNames;
	/** Currently selected collaborator */
	public String selectedCollaborator;
	/** Species names for the species filter list */
	public List<String> speciesNames;
	/** Currently selected species */
	public String selectedSpecies;
	/** Variety names for the species varieties filter list */
	public HashMap<String, List<String>> varietyMap;
	/** Currently selected variety */
	public String selectedVariety;

	/** Status values for the status filter list */
	public List<String> statusValues;
	/** Currently selected status */
	public String selectedStatus;

	/** Synchronized data */
	public SynchronizationData synchronizationData;

	public void openValueList(List<String> values, String selectedValue, int requestCode) {
		// A null list opens nothing. An empty list still opens the dialog.
		if (values != null) {
			Intent dialogIntent = new Intent();
			dialogIntent.setClass(this, FilterValueListActivity.class);
			// The list is copied into an array to pass it as a String array extra.
			String[] valueArray = new String[values.size()];
			values.toArray(valueArray);
			String title = null;
			switch (requestCode) {
			case FILTER_MUNICIPALITY_REQUEST_CODE:
				title = getString(R.string.filter_tag_municipality_value).toUpperCase();
				break;
			case FILTER_ENTITY_REQUEST_CODE:
				title = getString(R.string.filter_tag_entity_value).toUpperCase();
				break;
			case FILTER_COLLABORATOR_REQUEST_CODE:
				title = getString(R.string.filter_tag_collaborator_value).toUpperCase();
				break;
			case FILTER_VARIETY_REQUEST_CODE:
				title = getString(R.string.filter_tag_variety_value).toUpperCase();
				break;
			case FILTER_SPECIES_REQUEST_CODE:
				title = getString(R.string.filter_tag_species_value).toUpperCase();
				break;
			case FILTER_STATUS_REQUEST_CODE:
				title = getString(R.string.filter_tag_status_value).toUpperCase();
				break;
			}
			// An unknown request code has no title, so the extra is left out.
			if (title != null) {
				dialogIntent.putExtra("filter_name", title);
			}
			dialogIntent.putExtra("filter_values", valueArray);
			dialogIntent.putExtra("filter_selected_value", selectedValue);
			// The request code is how onActivityResult knows which field the returned value
			// belongs to.
			startActivityForResult(dialogIntent, requestCode);
		}

	}

	public void clearFilter(View clearButton) {
		switch (clearButton.getId()) {
		case R.id.filter_municipality_clear:
			selectedMunicipality = null;
			municipalityValue.setText(noFilterSelectedText);
			break;
		case R.id.filter_entity_clear:
			selectedEntity = null;
			entityValue.setText(noFilterSelectedText);
			break;
		case R.id.filter_collaborator_clear:
			selectedCollaborator = null;
			collaboratorValue.setText(noFilterSelectedText);
			break;
		case R.id.filter_species_clear:
			selectedSpecies = null;
			speciesValue.setText(noFilterSelectedText);
			resetVarietyFilter();
			clearButton.setVisibility(View.GONE);
			// NO BREAK
		case R.id.filter_variety_clear:
			resetVarietyFilter();
			break;
		case R.id.filter_status_clear:
			selectedStatus = null;
			statusValue.setText(noFilterSelectedText);
			break;
		// Unknown ids return here so the shared visibility change below is skipped.
		default:
			return;
		}
		// Hides the clear button that was tapped, since its filter now shows a placeholder.
		clearButton.setVisibility(View.GONE);
	}

	public void updateApplyButtonState() {
		if (applyButton != null) {
			// Enable or disable depending on filters values
			boolean enabled = false;
			// The apply button is enabled as soon as one field holds a real value. Typed text
			// counts if it is non-empty. Selector texts count only if they are neither empty nor
			// one of the two placeholders.
			if (textField != null && textField.getText().length() > 0) {
				enabled = true;
			} else if (municipalityValue != null && municipalityValue.getText().length() > 0
					&& !municipalityValue.getText().toString().equals(noFilterSelectedText)
					&& !municipalityValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			} else if (entityValue != null && entityValue.getText().length() > 0
					&& !entityValue.getText().toString().equals(noFilterSelectedText)
					&& !entityValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			} else if (collaboratorValue != null && collaboratorValue.getText().length() > 0
					&& !collaboratorValue.getText().toString().equals(noFilterSelectedText)
					&& !collaboratorValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			} else if (varietyValue != null && varietyValue.getText().length() > 0
					&& !varietyValue.getText().toString().equals(noFilterSelectedText)
					&& !varietyValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			} else if (speciesValue != null && speciesValue.getText().length() > 0
					&& !speciesValue.getText().toString().equals(noFilterSelectedText)
					&& !speciesValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			} else if (statusValue != null && statusValue.getText().length() > 0
					&& !statusValue.getText().toString().equals(noFilterSelectedText)
					&& !statusValue.getText().toString().equals(noFilterDataText)) {
				enabled = true;
			}
			applyButton.setEnabled(enabled);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check the activity result
		if (resultCode == Activity.RESULT_OK) {
			// Values returned from the filter value list dialog
			String selectedValue = null;
			if (data != null && data.hasExtra("filter_selected_value")) {
				selectedValue = data.getStringExtra("filter_selected_value");
			}

			switch (requestCode) {
			case FILTER_MUNICIPALITY_REQUEST_CODE:
				if (municipalityValue != null) {
					selectedMunicipality = selectedValue;
					// A null result means the dialog returned no value. The placeholder depends on
					// the list: the no-selection text if it has items, the no-data text if it is
					// empty or missing.
					if (selectedValue == null) {
						if (municipalityNames != null && !municipalityNames.isEmpty()) {
							selectedValue = noFilterSelectedText;
						} else {
							selectedValue = noFilterDataText;
						}
					}
					municipalityValue.setText(selectedValue);
				}
				break;
			case FILTER_ENTITY_REQUEST_CODE:
				if (entityValue != null) {
					selectedEntity = selectedValue;
					if (selectedValue == null) {
						if (entityNames != null && !entityNames.isEmpty()) {
							selectedValue = noFilterSelectedText;
						} else {
							selectedValue = noFilterDataText;
						}
					}
					entityValue.setText(selectedValue);
				}
				break;
			case FILTER_COLLABORATOR_REQUEST_CODE:
				if (collaboratorValue != null) {
					selectedCollaborator = selectedValue;
					if (selectedValue == null) {
						if (collaboratorNames != null && !collaboratorNames.isEmpty()) {
							selectedValue = noFilterSelectedText;
						} else {
							selectedValue = noFilterDataText;
						}
					}
					collaboratorValue.setText(selectedValue);
				}
				break;
			case FILTER_VARIETY_REQUEST_CODE:
				if (varietyValue != null) {
					selectedVariety = selectedValue;
					List<String> varietyNames = null;
					// Get the current selected species variety names
					if (selectedSpecies != null && varietyMap != null && !varietyMap.isEmpty()) {
						varietyNames = getVarietyValues(selectedSpecies);
					}
					if (selectedSpecies == null || selectedValue == null) {
						// If no species was selected, there can't be a variety selected; no returned
						// variety shows the placeholder
						varietyValue.setText(varietyNames != null && !varietyNames.isEmpty() ? noFilterSelectedText
								: noFilterDataText);
					} else {
						// With a species selected, the returned variety is shown as is.
						selectedValue = selectedVariety;
						varietyValue.setText(selectedValue);
					}
				}
				break;
			case FILTER_SPECIES_REQUEST_CODE:
				if (speciesValue != null) {
					selectedSpecies = selectedValue;
					if (selectedValue == null) {
						if (speciesNames != null && !speciesNames.isEmpty()) {
							selectedValue = noFilterSelectedText;
						} else {
							selectedValue = noFilterDataText;
						}
					}
					speciesValue.setText(selectedValue);
					// A new species invalidates the variety choice. The variety is reset to a
					// placeholder that depends on whether this species has varieties, and the
					// container is shown or hidden to match.
					if (varietyValue != null) {
						List<String> varietyNames = null;
						if (selectedSpecies != null && varietyMap != null && !varietyMap.isEmpty()) {
							varietyNames = getVarietyValues(selectedSpecies);
						}
						varietyValue.setText(varietyNames != null && !varietyNames.isEmpty() ? noFilterSelectedText
								: noFilterDataText);
						selectedVariety = null;
						updateVarietyContainer();
					}
				}
				break;
			case FILTER_STATUS_REQUEST_CODE:
				if (statusValue != null) {
					selectedStatus = selectedValue;
					if (selectedValue == null) {
						if (statusValues != null && !statusValues.isEmpty()) {
							selectedValue = noFilterSelectedText;
						} else {
							selectedValue = noFilterDataText;
						}
					}
					statusValue.setText(selectedValue);
				}
				break;
			}

			// Runs after any result so the font, selector state and clear button of every field
			// match their new texts.
			updateClearButtons();
		}
	}

	@Override
	public void onBackPressed() {
		// The caller gets a cancel result, so no filter values are applied.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_selector);
		// Setup the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);

			// Get the support action bar
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(false);
				ab.setDisplayShowTitleEnabled(true);
				ab.setDisplayUseLogoEnabled(false);
			}
		}

		// Setup the apply button
		applyButton = (Button) findViewById(R.id.button_apply_filter);
		if (applyButton != null) {
			// Configure the button listener
			applyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					Intent returnIntent = new Intent();
					// Configure the selected filters
					if (textField != null) {
						String text = textField.getText().toString();
						if (text.length() > 0) {
							returnIntent.putExtra("filter_text_value", text);
						}
					}
					// Entity
					if (entityValue != null) {
						String entityName = entityValue.getText().toString();
						// Only real selections are sent. Placeholder texts and empty text leave
						// the extra out, so the caller sees no filter for that field.
						if (isValidSelection(entityName)) {
							// Stays -1 when there is no synchronized data, no map, or the shown
							// name is not found. The name is still sent as text alongside it.
							long entityId = -1;
							if (synchronizationData != null) {
								// The entity name is turned back into its id by position. values()
								// and keySet() of the same unchanged HashMap iterate in the same
								// order, so index i in both lists refers to the same entry. For
								// example, with a map of 7 to "A" and 9 to "B" iterating in that
								// order, "B" is at index 1 and ids.get(1) gives 9. If two ids
								// share a name, the first match wins.
								HashMap<Long, String> map = synchronizationData.getEntitiesMap();
								if (map != null) {
									final ArrayList<String> names = new ArrayList<String>(map.values());
									final int i = names.indexOf(entityName);
									names.clear();
									if (i >= 0) {
										ArrayList<Long> ids = new ArrayList<Long>(map.keySet());
										entityId = ids.get(i);
										ids.clear();
									}
								}
							}
							returnIntent.putExtra("filter_entity_value", entityId);
							returnIntent.putExtra("filter_entity_value_text", entityName);
						}
					}
					// Municipality
					if (municipalityValue != null) {
						String municipality = municipalityValue.getText().toString();
						if (isValidSelection(municipality)) {
							returnIntent.putExtra("filter_municipality_value", municipality);
						}
					}
					// Variety
					if (varietyValue != null) {
						String variety = varietyValue.getText().toString();
						if (isValidSelection(variety)) {
							returnIntent.putExtra("filter_variety_value", variety);
						}
					}
					// Species
					if (speciesValue != null) {
						String species = speciesValue.getText().toString();
						if (isValidSelection(species)) {
							returnIntent.putExtra("filter_species_value", species);
						}
					}
					// Status
					if (statusValue != null) {
						String status = statusValue.getText().toString();
						if (isValidSelection(status)) {
							returnIntent.putExtra("filter_status_value", status);
						}
					}
					// Set the return values
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		}
		// Messages
		noFilterSelectedText = getString(R.string.no_filter_selected_text);
		noFilterDataText = getString(R.string.no_filter_data_text);

		// Setup the tex filter field
		textClearButton = (ImageView) findViewById(R.id.filter_text_clear_btn);
		textField = (EditText) findViewById(R.id.filter_text_terms);
		if (textField != null) {
			// Watcher for text changes
			textField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (textClearButton != null) {
						// Check if the text is empty
						textClearButton.setVisibility(s.toString().compareTo("") != 0 ? View.VISIBLE : View.GONE);
					}
					updateApplyButtonState();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// Watcher for the enter key pressed
			textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
						// Hide the virtual keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
					}
					// Returning false lets the default editor action run after the keyboard is
					// hidden.
					return false;
				}
			});
		}
		if (textClearButton != null) {
			// Setup the clear button for the text filter
			textClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clearButton) {
					// Setting empty text fires afterTextChanged, which hides this button and
					// updates the apply button.
					textField.setText("");
				}
			});
		}

		// Taking focus here keeps the text field from getting focus when the screen opens.
		View dummy = findViewById(R.id.focusable_dummy_view);
		if (dummy != null) {
			dummy.requestFocus();
		}

		// Setup the municipality search filter field
		municipalityContainer = findViewById(R.id.filter_municipality_container);
		municipalityValue = (TextView) findViewById(R.id.filter_municipality_value);
		if (municipalityValue != null) {
			municipalityValue.addTextChangedListener(getFilterChangeWatcher());
		}
		municipalityButton = (ImageView) findViewById(R.id.filter_municipality_btn);
		if (municipalityButton != null) {
			// Set the button color
			ConnectivityUtils.tintDrawable(this, municipalityButton.getDrawable(), R.color.button_text_disabled_color_light,
					PorterDuff.Mode.SRC_IN);
			// Open the value list on click
			(municipalityContainer != null ? municipalityContainer : municipalityButton)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							openValueList(municipalityNames, selectedMunicipality, FILTER_MUNICIPALITY_REQUEST_CODE);
						}
					});
		}
		// Filter related controls
		municipalityValue.setTag(findViewById(R.id.filter_municipality_tag));
		municipalityValue.setTag(R.id.clear_filter, findViewById(R.id.filter_municipality_clear));

		// Setup the entity search filter field
		entityContainer = findViewById(R.id.filter_entity_container);
		entityValue = (TextView) findViewById(R.id.filter_entity_value);
		if (entityValue != null) {
			entityValue.addTextChangedListener(getFilterChangeWatcher());
		}
		entityButton = (ImageView) findViewById(R.id.filter_entity_btn);
		if (entityButton != null) {
			// Set the button color
			ConnectivityUtils.tintDrawable(this, entityButton.getDrawable(), R.color.button_text_disabled_color_light,
					PorterDuff.Mode.SRC_IN);
			// Open the value list on click
			(entityContainer != null ? entityContainer : entityButton)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							openValueList(entityNames, selectedEntity, FILTER_ENTITY_REQUEST_CODE);
						}
					});
		}
		entityValue.setTag(findViewById(R.id.filter_entity_tag));
		entityValue.setTag(R.id.clear_filter, findViewById(R.id.filter_entity_clear));

		// Filter data passed by the caller
		Intent intent = getIntent();
		// Collaborators list
		collaboratorNames = intent.getStringArrayListExtra("filter_collaborator_data");

		// Species list
		speciesNames = intent.getStringArrayListExtra("filter_species_data");
		// Without species data, speciesValue and the related views stay null. Every later species
		// step checks for null and skips that field.
		if (hasItems(speciesNames)) {
			// Setup the species search filter field only if there are species to filter.
			speciesContainer = findViewById(R.id.filter_species_container);
			if (speciesContainer != null) {
				speciesContainer.setVisibility(View.VISIBLE);
			}
			speciesValue = (TextView) findViewById(R.id.filter_species_value);
			if (speciesValue != null) {
				speciesValue.addTextChangedListener(getFilterChangeWatcher());
			}
			speciesButton = (ImageView) findViewById(R.id.filter_species_btn);
			if (speciesButton != null) {
				// Set the button color
				ConnectivityUtils.tintDrawable(this, speciesButton.getDrawable(), R.color.button_text_disabled_color_light,
						PorterDuff.Mode.SRC_IN);
				// Open the value list on click
				(speciesContainer != null ? speciesContainer : speciesButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								openValueList(speciesNames, selectedSpecies, FILTER_SPECIES_REQUEST_CODE);
							}
						});
			}
			speciesValue.setTag(findViewById(R.id.filter_species_tag));
			speciesValue.setTag(R.id.clear_filter, findViewById(R.id.filter_species_clear));
		}

		// Variety list
		varietyMap = (HashMap<String, List<String>>) intent.getSerializableExtra("filter_variety_data");
		if (varietyMap != null && !varietyMap.isEmpty()) {
			// Setup the variety search filter field only if there are varieties to filter.
			varietyContainer = findViewById(R.id.filter_variety_container);
			if (varietyContainer != null) {
				varietyContainer.setVisibility(View.VISIBLE);
			}
			varietyValue = (TextView) findViewById(R.id.filter_variety_value);
			if (varietyValue != null) {
				varietyValue.addTextChangedListener(getFilterChangeWatcher());
			}
			varietyButton = (ImageView) findViewById(R.id.filter_variety_btn);
			if (varietyButton != null) {
				// Set the button color
				ConnectivityUtils.tintDrawable(this, varietyButton.getDrawable(), R.color.button_text_disabled_color_light,
						PorterDuff.Mode.SRC_IN);
				// Open the value list on click
				(varietyContainer != null ? varietyContainer : varietyButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								// Get the current list of varieties for the selected species
								List<String> varietyNames = getVarietyValues(selectedSpecies);
								openValueList(varietyNames, selectedVariety, FILTER_VARIETY_REQUEST_CODE);
							}
						});
			}
			varietyValue.setTag(findViewById(R.id.filter_variety_tag));
			varietyValue.setTag(R.id.clear_filter, findViewById(R.id.filter_variety_clear));
		}

		// Status list
		if (statusValues == null) {
			// By default use the status values defined in the string resources
			statusValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.status_filter_values)));
		}
		if (hasItems(statusValues)) {
			// Setup the status search filter field only if there are values to filter.
			statusContainer = findViewById(R.id.filter_status_container);
			if (statusContainer != null) {
				statusContainer.setVisibility(View.VISIBLE);
			}
			statusValue = (TextView) findViewById(R.id.filter_status_value);
			if (statusValue != null) {
				statusValue.addTextChangedListener(getFilterChangeWatcher());
			}
			statusButton = (ImageView) findViewById(R.id.filter_status_btn);
			if (statusButton != null) {
				// Set the button color
				ConnectivityUtils.tintDrawable(this, statusButton.getDrawable(), R.color.button_text_disabled_color_light,
						PorterDuff.Mode.SRC_IN);
				// Open the value list on click
				(statusContainer != null ? statusContainer : statusButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								openValueList(statusValues, selectedStatus, FILTER_STATUS_REQUEST_CODE);
							}
						});
			}
			statusValue.setTag(findViewById(R.id.filter_status_tag));
			statusValue.setTag(R.id.clear_filter, findViewById(R.id.filter_status_clear));
		}

		// Load the filter data
		loadData();
	}

	@Override
	public void onDestroy() {
		// Hide and destroy the progress dialog if it is visible
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Clearing the reference keeps no dialog tied to a finished activity.
		progressDialog = null;
		super.onDestroy();
	}

	/**
	 * Gets the varieties for the given species
	 * @param species species to search
	 * @return varieties for the given species
	 */
	public List<String> getVarietyValues(String species) {
		List<String> result = null;
		// Returns null when no variety data exists or the species has no entry.
		if (varietyMap != null) {
			result = varietyMap.get(species);
		}
		return result;
	}

	/**
	 * Shows help for the text filter
	 * @param button the help button to open the filter help
	 */
	public void showTextFilterHelp(View button) {
		ConnectivityUtils.showMessageDialog(this, getString(R.string.filter_text_help_title), getText(R.string.filter_text_help_message));
	}

	/**
	 * Updates the style of a filter text field to indicate that the text is not a data filter value but a label.
	 * Also enables or disables the filter and clear buttons depending on the text.
	 * @param textView the text view to update
	 */
	public void updateFilterTextStyle(TextView textView) {
		String text = textView.getText().toString();
		// Set the font style depending on the content
		boolean textIsLabel = text.equals(noFilterDataText);
		if (textIsLabel) {
			// Use a bold typeface
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			// Use the default typeface
			textView.setTypeface(null, Typeface.NORMAL);
		}
		// Enable or disable the filter selector
		View filterSelector = (View) textView.getTag();
		if (filterSelector != null) {
			filterSelector.setEnabled(!textIsLabel);
		}
		// Enable or disable the filter clear button
		View clearButton = (View) textView.getTag(R.id.clear_filter);
		if (clearButton != null) {
			// Both placeholders hide the clear button, because there is nothing to clear.
			clearButton.setVisibility((textIsLabel || text.equals(noFilterSelectedText)) ? View.GONE
					: View.VISIBLE);
		}
	}

	/**
	 * Gets whether a list has items or not.
	 * The list must be non null and not empty.
	 * @param list the list to test
	 * @return true if the list is not empty, false otherwise
	 */
	public boolean hasItems(List<String> list) {
		return list != null && !list.isEmpty();
	}

	@Override
	public String getLoadingMessage() {
		return getString(R.string.loading_filter_information);
	}

	/**
	 * Validates whether the given text is a valid filter selection
	 * @param value the value to test
	 * @return true if the value is a valid filter value selection, false otherwise
	 */
	public boolean isValidSelection(String value) {
		// A real value whose text equals a placeholder would also count as not selected.
		return value != null && !value.isEmpty() && !value.equals(noFilterSelectedText) && !value.equals(noFilterDataText);
	}

	@Override
	public boolean loadDataInBackground() {
		// Retrieve synchronized data
		synchronizationData = ApplicationBase.getDataContext().getSynchronizationData(ApplicationBase.getCurrentUser().getLogin());
		if (synchronizationData != null) {
			// Municipalities
			municipalityNames = synchronizationData.getSynchronizedMunicipalityNames();
			// Sorting ignores case, so "b" and "B" stay together regardless of case.
			final Comparator<String> stringComparator = new Comparator<String>() {
				@Override
				public int compare(final String s1, final String s2) {
					return s1.compareToIgnoreCase(s2);
				}
			};
			if (municipalityNames != null) {
				// This sorts the returned list in place.
				Collections.sort(municipalityNames, stringComparator);
			}
			// Entities
			List<Long> ids = synchronizationData.getSynchronizedEntityIds();
			// Entity names are only built when both the synchronized ids and the entity map have
			// entries. Otherwise entityNames keeps its previous value.
			if (ids != null && !ids.isEmpty() && synchronizationData.getEntitiesMap() != null
					&& !synchronizationData.getEntitiesMap().isEmpty()) {
				entityNames = new ArrayList<String>();
				final HashMap<Long, String> map = synchronizationData.getEntitiesMap();
				for (Long id: ids) {
					// Null ids are skipped, and so are ids missing from the map. Only ids that
					// have names end up in the list.
					if (id == null) {
						continue;
					}
					final String name = map.get(id);
					if (name != null) {
						entityNames.add(name);
					}
				}
				// Sorting by name drops the original id order. The apply button looks ids up again
				// by name.
				Collections.sort(entityNames, stringComparator);
			}
		}
		return true;
	}

	@Override
	public boolean shouldShowProgressDialog() {
		return true;
	}

	@Override
	public void onDataLoaded() {
		// A field is shown and enabled only when its list has values. Setting the placeholder text
		// fires the shared watcher, which updates the apply button.
		if (municipalityValue != null && municipalityNames != null && !municipalityNames.isEmpty()) {
			if (municipalityContainer != null) {
				municipalityContainer.setVisibility(View.VISIBLE);
				municipalityContainer.setEnabled(true);
			}
			municipalityValue.setText(R.string.no_filter_selected_text);
			if (municipalityButton != null) {
				// Reset the button color
				ConnectivityUtils.clearDrawableTint(municipalityButton.getDrawable());
				municipalityButton.setEnabled(true);
			}
		}
		if (entityValue != null && entityNames != null && !entityNames.isEmpty()) {
			if (entityContainer != null) {
				entityContainer.setVisibility(View.VISIBLE);
				entityContainer.setEnabled(true);
			}
			entityValue.setText(R.string.no_filter_selected_text);
			if (entityButton != null) {
				// Reset the button color
				ConnectivityUtils.clearDrawableTint(entityButton.getDrawable());
				entityButton.setEnabled(true);
			}
		}
		if (collaboratorValue != null && collaboratorNames != null && !collaboratorNames.isEmpty()) {
			if (collaboratorContainer != null) {
				collaboratorContainer.setVisibility(View.VISIBLE);
				collaboratorContainer.setEnabled(true);
			}
			collaboratorValue.setText(R.string.no_filter_selected_text);
			if (collaboratorButton != null) {
				// Reset the button color
				ConnectivityUtils.clearDrawableTint(collaboratorButton.getDrawable());
				collaboratorButton.setEnabled(true);
			}
		}
		if (speciesValue != null && speciesNames != null && !speciesNames.isEmpty()) {
			if (speciesContainer != null) {
				speciesContainer.setVisibility(View.VISIBLE);
				speciesContainer.setEnabled(true);
			}
			speciesValue.setText(R.string.no_filter_selected_text);
			if (speciesButton != null) {
				// Reset the button color
				ConnectivityUtils.clearDrawableTint(speciesButton.getDrawable());
				speciesButton.setEnabled(true);
			}
		}
		// This must run after the species block because it depends on selectedSpecies and the
		// variety data.
		updateVarietyContainer();
		if (statusValue != null && statusValues != null && !statusValues.isEmpty()) {
			if (statusContainer != null) {
				statusContainer.setVisibility(View.VISIBLE);
				statusContainer.setEnabled(true);
			}
			statusValue.setText(R.string.no_filter_selected_text);
			if (statusButton != null) {
				// Reset the button color
				ConnectivityUtils.clearDrawableTint(statusButton.getDrawable());
				statusButton.setEnabled(true);
			}
		}
		// Runs last because it reads the texts set above.
		updateClearButtons();
	}

	/**
	 * Resets the variety values according to the selected species.
	 * If no species is selected the variety filter will be hidden.
	 */
	public void resetVarietyFilter() {
		selectedVariety = null;
		// The variety filter only exists when variety data was provided
		if (varietyValue == null) {
			return;
		}
		if (selectedSpecies == null) {
			// If no species was selected, there can't be a variety selected
			varietyValue.setText(noFilterDataText);
			if (varietyContainer != null) {
				varietyContainer.setVisibility(View.GONE);
			}
		} else {
			varietyValue.setText(noFilterSelectedText);
		}
	}

	/**
	 * Gets the reusable watcher to validate the filter values.
	 * @return the reusable watcher to validate the filter values
	 */
	public TextWatcher getFilterChangeWatcher() {
		// One watcher instance is shared by all selector fields. This works because it only
		// triggers a recheck and never reads the edited text.
		if (filterWatcher == null) {
			filterWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					updateApplyButtonState();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};
		}
		return filterWatcher;
	}

	/**
	 * Updates the filter clear buttons state.
	 */
	public void updateClearButtons() {
		if (entityValue != null) {
			updateFilterTextStyle(entityValue);
		}
		if (municipalityValue != null) {
			updateFilterTextStyle(municipalityValue);
		}
		if (collaboratorValue != null) {
			updateFilterTextStyle(collaboratorValue);
		}
		if (speciesValue != null) {
			updateFilterTextStyle(speciesValue);
		}
		if (varietyValue != null) {
			updateFilterTextStyle(varietyValue);
		}
		if (statusValue != null) {
			updateFilterTextStyle(statusValue);
		}

	}

	/**
	 * Updates the variety filter container according to the selected species, variety values (filter list) and
	 * synchronized data.
	 */
	public void updateVarietyContainer() {
		if (varietyValue != null) {
			// Only show if there are variety values
			if (varietyMap == null || varietyMap.isEmpty() || selectedSpecies == null) {
				if (varietyContainer != null) {
					varietyContainer.setVisibility(View.GONE);
				}
				return;
			}
			// Variety
			if (varietyContainer != null) {
				varietyContainer.setVisibility(View.VISIBLE);
			}
			List<String> varietyValues = varietyMap.get(selectedSpecies);
			boolean hasVarieties = hasItems(varietyValues);
			varietyValue.setText(hasVarieties ? R.string.no_filter_selected_text : R.string.no_filter_data_text);
			if (varietyButton != null) {
				// Set the button color
				ConnectivityUtils.clearDrawableTint(varietyButton.getDrawable());
				if (!hasVarieties) {
					ConnectivityUtils.tintDrawable(this, varietyButton.getDrawable(), R.color.button_text_disabled_color_light,
							PorterDuff.Mode.SRC_IN);
				}
				varietyButton.setEnabled(hasVarieties);
			}
			if (varietyContainer != null) {
				varietyContainer.setEnabled(hasVarieties);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Return to the calling screen
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
