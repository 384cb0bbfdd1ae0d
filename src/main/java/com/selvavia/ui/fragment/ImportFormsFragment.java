package com.selvavia.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.selvavia.dialog.ImportFormDialog;
import com.selvavia.loader.ImportFormsLoader;
import com.selvavia.loader.backend.BackendImportFormsLoaderImpl;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ResponseHandler;
import com.selvavia.view.adapter.ImportFormsAdapter;

import org.apache.tapestry5.json.JSONObject;

/**
 * Fragment for displaying a list of import forms. Forms within the list can be clicked to open the import form dialog.
 */
public class ImportFormsFragment extends Fragment {

	/** Flag whether the content is already visible to the user */
	private boolean visible;
	/** Switches between the loading bar and the real content */
	private ViewSwitcher viewSwitcher;
	/** The inner list containing import forms */
	private ListView listView;
	/** Loads the import forms from the API */
	private ImportFormsLoader importFormsLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on every view creation, because the new switcher starts on the progress bar again.
		visible = false;
		Context context = container.getContext();
		viewSwitcher = new ViewSwitcher(context);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(viewSwitcher);

		// Child order matters. The progress bar is child 0 and is shown first. The list is child
		// 1, reached by showNext in load.
		viewSwitcher.addView(new ProgressBar(context));
		listView = new ListView(context);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentManager manager = getFragmentManager();
				// Adapter items are cast to JSONObject, so ImportFormsAdapter must return the form
				// JSON from getItem.
				new ImportFormDialog((JSONObject) listView.getAdapter().getItem(position)).show(manager, "importform_dialog");
			}
		});
		viewSwitcher.addView(listView);

		// A view made again for the same fragment replaces the loader, so the old one is shut down.
		if (importFormsLoader != null) {
			importFormsLoader.shutdown();
		}
		importFormsLoader = new BackendImportFormsLoaderImpl();
		load(context);

		return layout;
	}

	/** Sends the actual request to load the import forms */
	protected void load(final Context context) {
		importFormsLoader.loadImportForms(new ResponseHandler() {
			@Override
			public void onSuccess(RequestResponse response) {
				// Only the first successful response flips to the list. Later loads just replace
				// the adapter.
				if (!visible) {
					viewSwitcher.showNext();
					visible = true;
				}
				listView.setAdapter(new ImportFormsAdapter(context, response.getAsJSON()));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the loader created in onCreateView.
		importFormsLoader.shutdown();
	}

}
