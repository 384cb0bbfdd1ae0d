/*
 * Lets the user edit the drilldown attribute filters for one view of a report, working on a copy
 * of the stored filter definition. createView copies the session filter for the selected view into
 * definition and lists the report's drilldown attributes, with a second line summarising each
 * attribute's current filter. Tapping an attribute opens FilterDrilldownDialog on that attribute's
 * entry inside the copy, then refreshes the list when the child dialog calls back. OK saves the
 * copy to SessionStorage, Reset clears the stored definition, and both then run callback; Cancel
 * drops the copy. setReport and setSelectedViewReport must be called before the dialog is created.
 */
package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.selvavia.Constants;
import com.selvavia.R;
import com.selvavia.loader.ReportFilterLoader;
import com.selvavia.session.SessionStorage;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Shows the filter dialog, which allows viewing and editing the drilldown
 * attribute filters.
 */
public class FilterDialog extends DialogFragment {

	/**
	 * Index of the view report which should be used.
	 */
	private int selectedViewReport;

	/**
	 * Report JSON holding the "dataSet" drilldown attributes and the "views" array that
	 * selectedViewReport indexes.
	 */
	private JSONObject report;

	private BaseAdapter adapter;
	/** Definition of the filter to be edited. */
	private JSONObject definition;

	/** Callback invoked when the filter is confirmed or reset. */
	private Runnable callback;
	
	private ReportFilterLoader reportFilterLoader;
	
	/**
	 * Creates the view for this dialog, a list of drilldown attributes that
	 * can be filtered.
	 * 
	 * @return the view to add to the dialog
	 */
	protected View createView() {
		// Parsing the serialized form gives an independent copy, so edits stay out of the stored
		// definition until OK is pressed.
		JSONObject definition = SessionStorage.getFilterForViewOrDefault(getViewReportId());
		
		if (definition == null) {
			this.definition = new JSONObject();
		} else {
			this.definition = new JSONObject(definition.toCompactString());
		}
		
		Context context = getActivity().getBaseContext();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListView listView = new ListView(context);
		listView.setAdapter(adapter = new BaseAdapter() {

			// Read once when the adapter is created; later calls to notifyDataSetChanged only
			// redraw these same attributes.
			JSONArray drilldownAttributes = getDrilldownAttributes();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TwoLineListItem v = (TwoLineListItem) convertView;
				if (v == null) {
					v = (TwoLineListItem) layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				JSONObject drilldownAttributeDict = getItem(position);
				v.getText1().setText(drilldownAttributeDict.getString("name"));

				String filterDesc = null;
				// create is false so drawing a row adds no entry for the attribute;
				// getFilterDrilldownAttributes may still add an empty "drilldown" object.
				JSONObject drilldownAttributeFilterDict = getFilterDrilldownAttributesForCode(drilldownAttributeDict.getString("code"), false);				
				// Attributes without a known operation get no second line.
				if (drilldownAttributeFilterDict != null && drilldownAttributeFilterDict.has("op")
						&& Constants.getFilterOperations().has(drilldownAttributeFilterDict.getString("op"))) {
					String op = drilldownAttributeFilterDict.getString("op");
					// The operation's label is a string resource name, resolved at runtime in
					// package com.selvavia.
					String opLabel = (String) getResources().getText(getResources()
							.getIdentifier(Constants.getFilterOperations().getJSONObject(op)
									.getString("label"), "string", "com.selvavia"));
					// Three summary forms: "label value" for a single value, "label 'a, b'" for a
					// values array such as ["a","b"], and the bare label otherwise.
					if (drilldownAttributeFilterDict.has("value")) {
						String filterValue = drilldownAttributeFilterDict.getString("value");
						filterDesc = opLabel + " " + filterValue;
					} else if (drilldownAttributeFilterDict.has("values")) {
						JSONArray filterValues = drilldownAttributeFilterDict.getJSONArray("values");	
						StringBuilder sb = new StringBuilder(opLabel);
						sb.append(" '");
						for (int i = 0; i < filterValues.length(); ++i) {
							sb.append(filterValues.getString(i));
							if (i + 1 < filterValues.length()) {
								sb.append(", ");
							}
						}
						sb.append("'");
						filterDesc = sb.toString();
					} else {
						filterDesc = opLabel;
					}
				}
				// A null description blanks the second line, so a reused row does not keep another
				// attribute's summary.
				v.getText2().setText(filterDesc);
				return v;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public JSONObject getItem(int position) {
				return drilldownAttributes.getJSONObject(position);
			}

			@Override
			public int getCount() {
				return drilldownAttributes.length();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentManager fm = getFragmentManager();
				FilterDrilldownDialog filterDrilldownDialog = new FilterDrilldownDialog();
				filterDrilldownDialog.setReportFilterLoader(reportFilterLoader);
				JSONObject drilldownAttributeDict = (JSONObject) parent.getAdapter().getItem(position);
				String code = drilldownAttributeDict.getString("code");
				String name = drilldownAttributeDict.getString("name");

				filterDrilldownDialog.setName(name);
				filterDrilldownDialog.setCode(code);
				// create is true, so the child dialog always receives an object; a new empty one
				// is attached to definition if the attribute had none.
				filterDrilldownDialog.setDrilldownAttributeFilter(getFilterDrilldownAttributesForCode(code, true));
				filterDrilldownDialog.setCallback(new Runnable() {	
					@Override
					public void run() {
						// Redraws the rows so the summary reflects what the child dialog changed
						// in the shared definition.
						adapter.notifyDataSetChanged();
					}
				});
				filterDrilldownDialog.show(fm, "filterDD_dialog");				
			}
		});
		return listView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.filter_title)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Stores the edited copy for this view; callback must have been set before
						// OK is pressed.
						SessionStorage.setFilter(getViewReportId(), definition);
						callback.run();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					// Nothing is saved, so edits made in the copy are discarded.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setNeutralButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SessionStorage.cleanFilterDefinitionForViewReport(getViewReportId());
						callback.run();
					}
				}).setInverseBackgroundForced(true).setView(createView()).create();
	}
	
	private String getViewReportId() {
		// toString accepts both string and numeric view ids.
		return getReportView().opt("id").toString();
	}

	private JSONArray getDrilldownAttributes() {
		return report.getJSONObject("dataSet").getJSONArray("drilldownAttributes");
	}

	private JSONObject getDefinition() {
		return this.definition;
	}

	private JSONObject getReportView() {
		return report.getJSONArray("views").getJSONObject(this.selectedViewReport);
	}

	/**
	 * Returns the "drilldown" object of definition, creating and attaching an empty one if absent,
	 * so callers always get an object that lives inside the copy.
	 */
	private JSONObject getFilterDrilldownAttributes() {
		JSONObject definition = getDefinition();
		JSONObject filterDrilldownAttributes;
		if (definition.has("drilldown")) {
			filterDrilldownAttributes = definition.getJSONObject("drilldown");
		} else {
			filterDrilldownAttributes = new JSONObject();
			definition.put("drilldown", filterDrilldownAttributes);
		}
		return filterDrilldownAttributes;
	}

	/**
	 * Returns the existing entry for code, a new empty entry attached when create is true, or null
	 * otherwise.
	 */
	private JSONObject getFilterDrilldownAttributesForCode(String code, boolean create) {
		JSONObject filterDrilldownAttributes = getFilterDrilldownAttributes();
		JSONObject drilldownAttributeFilter = null;
		if (filterDrilldownAttributes.has(code)) {
			drilldownAttributeFilter = filterDrilldownAttributes.getJSONObject(code);
		} else if (create) {
			drilldownAttributeFilter = new JSONObject();
			filterDrilldownAttributes.put(code, drilldownAttributeFilter);
		}
		return drilldownAttributeFilter;
	}

	public void setSelectedViewReport(int selectedViewReport) {
		this.selectedViewReport = selectedViewReport;
	}

	public void setReport(JSONObject report) {
		this.report = report;
	}
	
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	public void setReportFilterLoader(ReportFilterLoader reportFilterLoader) {
		this.reportFilterLoader = reportFilterLoader;
	}
}
