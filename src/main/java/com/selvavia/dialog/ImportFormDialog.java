/*
 * Builds a form dialog from a JSON description and submits the answers. Each entry of "elements"
 * becomes a text field, checkbox or spinner stacked below the previous one, and each widget writes
 * its current answer into the shared result object under the element's "id" as the user edits. OK
 * passes the form's "id" and that result to the submit service, and Cancel sends nothing. The form
 * travels through the fragment arguments as a JSON string, and the service is shut down when the
 * fragment is destroyed.
 */
package com.selvavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavia.R;
import com.selvavia.SubmitImportFormService;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class ImportFormDialog extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Answers keyed by element id: a string for text fields, a boolean for checkboxes, the chosen
     * item name for selects. Elements the user never touches have no key at all.
     */
    private final JSONObject result = new JSONObject();
    private SubmitImportFormService importFormService = new SubmitImportFormService();
    private JSONObject importForm;

    /** For the system's re-creation; the form comes back from the arguments. */
    public ImportFormDialog() {
    }

    public ImportFormDialog(JSONObject importForm) {
        // Kept in the arguments, so a re-created dialog shows the same form.
        Bundle arguments = new Bundle();
        arguments.putString("importForm", importForm.toCompactString());
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding the "importForm" string, as the one-argument constructor sets
        // and the system restores on re-creation; onCreateDialog reads the parsed form afterwards.
        importForm = new JSONObject(getArguments().getString("importForm"));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    protected View createView(Context context) {
        RelativeLayout view = new RelativeLayout(context);
        // Padding is given in pixels.
        view.setPadding(40, 40, 40, 40);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        JSONArray elements = importForm.getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            // Ids start at 100 so each widget can be named by index: element i sits below, and
            // left-aligned with, id 99 + i, so the third element (id 102) goes under id 101. The
            // first element keeps the layout's top-left corner.
            int id = i + 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.addRule(RelativeLayout.ALIGN_LEFT, id - 1);
                params.addRule(RelativeLayout.BELOW, id - 1);
            }

            JSONObject element = elements.getJSONObject(i);

            final String elementId = element.getString("id");
            String type = element.getString("type");
            String name = element.getString("name");

            // Types other than these three add no view.
            if ("textfield".equals(type)) {
                EditText editText = new EditText(context);
                editText.setId(id);
                editText.setMaxLines(1);
                editText.setHint(name);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // no-op
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // no-op
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the full text after each edit, so a field that is cleared leaves
                        // an empty string instead of removing the key.
                        result.put(elementId, s.toString());
                    }

                });
                view.addView(editText, params);
            } else if ("checkbox".equals(type)) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setId(id);
                checkBox.setMaxLines(1);
                checkBox.setHint(name);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Written only on a change, so a box the user never toggles has no entry.
                        result.put(elementId, isChecked);
                    }

                });
                view.addView(checkBox, params);
            } else if ("select".equals(type)) {
                Spinner spinner = new Spinner(context);
                spinner.setId(id);
                // the last entry holds the element name and is shown as a hint only
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.sherlock_spinner_item) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // The selected hint entry is drawn at position getCount(), just past the
                        // visible rows; its text is cleared and the element name shown as a hint
                        // instead.
                        if (position == getCount()) {
                            ((TextView) view.findViewById(android.R.id.text1)).setText("");
                            ((TextView) view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                        }
                        return view;
                    }

                    @Override
                    public int getCount() {
                        // Hides the trailing name entry from the drop-down: with items [A, B] the
                        // adapter holds A, B, name, reports 2 rows, and name sits at position 2.
                        return super.getCount() - 1;
                    }

                };
                adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                final JSONArray items = element.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    adapter.add(items.getJSONObject(j).getString("name"));
                }
                // Added last, after every item, so its position equals getCount().
                adapter.add(name);
                spinner.setAdapter(adapter);
                // Starts on the hint entry, so nothing counts as chosen until the user picks.
                spinner.setSelection(adapter.getCount());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                        // An index past the items, such as the hint position, removes the answer,
                        // so an untouched select is left out of the result.
                        if (index >= 0 && index < items.length()) {
                            result.put(elementId, items.getJSONObject(index).getString("name"));
                        } else {
                            result.remove(elementId);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        result.remove(elementId);
                    }

                });
                view.addView(spinner, params);
            }
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(importForm.getString("name")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sends whatever the result holds at this moment, with untouched elements absent
                // as described above.
                importFormService.submit(importForm.getInt("id"), result);

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setCancelable(true);

        return builder.setInverseBackgroundForced(true).setView(createView(getActivity())).create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service when the fragment goes away, whether or not the form was submitted.
        importFormService.shutdown();
    }

}
