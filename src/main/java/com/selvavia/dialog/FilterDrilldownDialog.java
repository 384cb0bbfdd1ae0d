/*
 * Edits one drilldown attribute filter in place: the caller's JSON object keeps the operation code
 * under "op" and the chosen values under "value" or, for operations whose metadata says MULTI, a
 * "values" array. The operation spinner rewrites "op" and drops value keys the new operation
 * cannot use. One grid shows the chosen values, and the other shows candidates fetched from the
 * report filter loader for the attribute code, search text and current selection. Every pick or
 * removal changes the filter at once and reloads the candidates. All five setters must be called
 * before showing, and the callback runs when the dialog closes.
 */
package com.selvavia.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavia.Constants;
import com.selvavia.R;
import com.selvavia.loader.ReportFilterLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class FilterDrilldownDialog extends DialogFragment {

    /**
     * Set in createView and reused by all three adapters to inflate their rows.
     */
    private LayoutInflater inflater;
    private AvailableItemsAdapter availableItemsAdapter;
    private SelectedItemsAdapter selectedItemsAdapter;

    /**
     * The caller's own object, not a copy, since the setter stores the reference; every edit made
     * here is what the caller reads back in its callback.
     */
    private JSONObject drilldownAttributeFilter;

    /**
     * Attribute code sent with each candidate request; name serves only as the dialog title.
     */
    private String code;
    private String name;

    private ReportFilterLoader reportFilterLoader;
    private Runnable callback;

    private RelativeLayout valuesLayout;

    /**
     * Latest text of the search box, null until the user types; picks and removals reuse it so the
     * candidate list stays narrowed after a reload.
     */
    private String searchFilter;
    private ProgressBar loadingProgressBar;

    /**
     * Configures and creates a dialog view.
     * 
     * @return a dialog view for configuration
     */
    @SuppressWarnings("ResourceType")
    protected View createView() {
        inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.filter_drilldown_item, null);
        Spinner operationSpinner = (Spinner) view.findViewById(R.id.operation_spinner);
        // The adapter is built before the listener so indexOf can turn the stored code into a
        // spinner position: with keys [a, b], "b" maps to 2.
        final OperationsAdapter operationsAdapter = new OperationsAdapter();
        operationSpinner.setAdapter(operationsAdapter);
        // Spinner position 0 is the synthetic "none" entry. An "op" code missing from the
        // operation keys also maps to 0 through indexOf, and leaves the filter at once, as "none"
        // does, so that no lookup below meets it.
        if (drilldownAttributeFilter.has("op")) {
            operationSpinner.setSelection(operationsAdapter.indexOf(drilldownAttributeFilter.getString("op")));
            if (operationsAdapter.indexOf(drilldownAttributeFilter.getString("op")) == 0) {
                drilldownAttributeFilter.remove("op");
            }
        }

        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the operation; any other position p stores keys[p - 1],
                // because the keys list has no entry for "none".
                if (position == 0) {
                    drilldownAttributeFilter.remove("op");
                } else {
                    drilldownAttributeFilter.put("op", operationsAdapter.keys.get(position - 1));
                }

                // Keeps only the value key the new operation reads: MULTI keeps "values" and drops
                // "value", SINGLE does the reverse, and an operation without values, or no
                // operation, drops both. Going from a SINGLE operation holding "x" to a MULTI one
                // therefore starts with an empty selection.
                if (isHasValues()) {
                    if (isMultiValues()) {
                        drilldownAttributeFilter.remove("value");
                    } else {
                        drilldownAttributeFilter.remove("values");
                    }
                } else {
                    drilldownAttributeFilter.remove("value");
                    drilldownAttributeFilter.remove("values");
                }

                // Must come after the "op" update, since it reads the new operation to show or
                // hide the value area and reload candidates.
                setValuesVisibility();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });

        GridView selectedList = (GridView) view.findViewById(R.id.selected_list);
        selectedList.setAdapter(selectedItemsAdapter = new SelectedItemsAdapter());
        selectedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For MULTI the tapped position indexes the live "values" array; for SINGLE the
                // grid holds at most one entry, so the single "value" is dropped. The reload then
                // queries with the smaller selection.
                removeValues(position);
                selectedItemsAdapter.notifyDataSetChanged();
                availableItemsAdapter.filter(searchFilter);
            }

        });

        loadingProgressBar = (ProgressBar) view.findViewById(R.id.filter_drilldown_search_progress_bar);
        valuesLayout = (RelativeLayout) view.findViewById(R.id.filter_values_layout);

        GridView availableList = (GridView) view.findViewById(R.id.available_list);
        availableList.setAdapter(availableItemsAdapter = new AvailableItemsAdapter());

        availableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A candidate is stored by its "label"; for a SINGLE operation this replaces any
                // earlier value instead of adding one.
                addValue(availableItemsAdapter.getItem(position).getString("label"));
                // Removed locally so the pick leaves the grid at once, before the reload that
                // follows has answered.
                availableItemsAdapter.items.remove(position);
                availableItemsAdapter.notifyDataSetChanged();
                selectedItemsAdapter.notifyDataSetChanged();
                availableItemsAdapter.filter(searchFilter);
            }
        });

        // Sets the starting visibility and, when the stored operation takes values, fires the
        // first candidate load.
        setValuesVisibility();

        EditText searchEditText = (EditText) view.findViewById(R.id.filter_drilldown_search);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchFilter = s.toString();
                availableItemsAdapter.filter(searchFilter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system without its caller's filter, loader and callback:
        // it closes instead of crashing.
        if (drilldownAttributeFilter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(name).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // view maintains auto-save on its own
            }
        }).setInverseBackgroundForced(true).setView(createView()).create();
    }

    /**
     * Called at creation and after each operation change. A visible value area reloads candidates
     * with a null search, not the typed text, so the list starts unfiltered.
     */
    private void setValuesVisibility() {
        boolean visible = isHasValues();
        valuesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            availableItemsAdapter.filter(null);
        }
    }

    /**
     * Relies on any "op" present being a key of the filter operations, which createView ensures by
     * removing unknown codes before this or isHasValues runs.
     */
    private boolean isMultiValues() {
        if (!drilldownAttributeFilter.has("op")) {
            return false;

        }

        JSONObject filterOperations = Constants.getFilterOperations();
        JSONObject operationMetadata = filterOperations.getJSONObject(drilldownAttributeFilter.getString("op"));
        String values = operationMetadata.getString("values");
        return "MULTI".equals(values);
    }

    /**
     * MULTI returns the live array held in the filter, creating it if absent, so callers that
     * change it change the filter. Otherwise the result is a new array holding the single "value",
     * or an empty one, and edits to it are lost. That is why addValue and removeValues write
     * "value" directly in the SINGLE case.
     */
    private JSONArray getValues() {
        if (isMultiValues()) {
            if (!drilldownAttributeFilter.has("values")) {
                drilldownAttributeFilter.put("values", new JSONArray());
            }
            return drilldownAttributeFilter.getJSONArray("values");
        } else if (drilldownAttributeFilter.has("value")) {
            return new JSONArray(new Object[] { drilldownAttributeFilter.getString("value") });
        } else {
            return new JSONArray();
        }
    }

    /**
     * True only for operations whose metadata "values" is MULTI or SINGLE; any other marker, or no
     * operation, hides the value area.
     */
    private boolean isHasValues() {
        boolean hasValues;
        if (!drilldownAttributeFilter.has("op")) {
            hasValues = false;
        } else {
            JSONObject filterOperations = Constants.getFilterOperations();
            JSONObject operationMetadata = filterOperations.getJSONObject(drilldownAttributeFilter.getString("op"));
            String operationValues = operationMetadata.getString("values");
            hasValues = "MULTI".equals(operationValues) || "SINGLE".equals(operationValues);
        }
        return hasValues;
    }

    private void addValue(String value) {
        if (isMultiValues()) {
            getValues().put(value);
        } else {
            drilldownAttributeFilter.put("value", value);
        }
    }

    /**
     * index is a grid position; outside MULTI it is not needed because at most one value is shown.
     */
    private void removeValues(int index) {
        if (isMultiValues()) {
            getValues().remove(index);
        } else {
            drilldownAttributeFilter.remove("value");
        }
    }

    /**
     * The callback must be set before the dialog closes, since both closing paths run it directly.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        callback.run();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.run();
    }

    public void setDrilldownAttributeFilter(JSONObject drilldownAttributeFilter) {
        this.drilldownAttributeFilter = drilldownAttributeFilter;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReportFilterLoader(ReportFilterLoader reportFilterLoader) {
        this.reportFilterLoader = reportFilterLoader;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Spinner entries: position 0 is the synthetic "none", and positions 1 to n map to the n keys
     * of the filter operations in the order their key set yields them.
     */
    private class OperationsAdapter extends BaseAdapter {

        JSONObject filterOperations = Constants.getFilterOperations();
        List<String> keys = new ArrayList<String>(filterOperations.keys());

        @SuppressLint("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            view.setText(getLabel(position));
            return view;
        }

        /**
         * Gets the label for given position.
         * 
         * @param position position of the operation
         * @return a label describing this operation
         */
        protected String getLabel(int position) {
            String label;
            if (position == 0) {
                label = getString(R.string.filter_operation_none);
            } else {
                // The operation's "label" is the name of a string resource in the "com.selvavia"
                // package, not display text.
                label = (String) getResources().getText(getResources().getIdentifier(getItem(position).getString("label"), "string", "com.selvavia"));
            }
            return label;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null for the "none" entry; getLabel never asks for it there.
            return position == 0 ? null : filterOperations.getJSONObject(keys.get(position - 1));
        }

        @Override
        public int getCount() {
            // One more than the keys for the "none" entry: with 4 operations the spinner shows 5
            // rows.
            return keys.size() + 1;
        }

        public int indexOf(String value) {
            // An unknown code gives -1 + 1 = 0, the "none" position, which createView uses to
            // detect and strip it.
            return keys.indexOf(value) + 1;
        }

        @SuppressLint("ResourceType")
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            view.setText(getLabel(position));
            return view;
        }

    }

    /**
     * Reads getValues on every call instead of holding a copy, so notifyDataSetChanged alone shows
     * the filter's current selection; in the MULTI case getCount also creates an empty "values"
     * array if missing.
     */
    private class SelectedItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getValues().length();
        }

        @Override
        public String getItem(int position) {
            return getValues().getString(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; the grid's click handler works by position, not id.
            return 0;
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) convertView;
            if (text == null) {
                text = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            text.setText(getItem(position));
            return text;
        }
    }

    /**
     * Candidates from the last successful load, each an object with a "label"; null before the
     * first reply, which getCount reports as an empty list.
     */
    private class AvailableItemsAdapter extends BaseAdapter {

        private JSONArray items;

        @SuppressLint("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) convertView;
            if (text == null) {
                text = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            text.setText(getItem(position).getString("label"));
            return text;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public JSONObject getItem(int position) {
            return items.getJSONObject(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length();
        }

        /**
         * Shows the progress bar, sends the search text, attribute code and current selection as
         * strings to the loader, and replaces the whole candidate list when a reply arrives. The
         * bar is hidden again only in onSuccess.
         */
        private void filter(String filter) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            List<String> values = new ArrayList<String>();
            JSONArray array = getValues();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            reportFilterLoader.loadFilterValues(filter, code, values, new ToastingResponseHandler() {

                @Override
                protected Activity getActivity() {
                    // Supplies the dialog's current activity to the response handler.
                    return FilterDrilldownDialog.this.getActivity();
                }

                @Override
                public void onSuccess(RequestResponse response) {
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                    // Replaces rather than merges, so a locally removed pick stays gone only if
                    // the reply leaves it out.
                    items = response.getAsJSON().getJSONArray("values");
                    notifyDataSetChanged();

                }
            });

        }
    }
}
