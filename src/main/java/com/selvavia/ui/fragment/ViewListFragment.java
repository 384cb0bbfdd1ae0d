package com.selvavia.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.selvavia.R;
import com.selvavia.loader.FailableLoader;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.loader.obj.ToastingResponseHandler;
import com.selvavia.view.list.ListRowView;

import org.apache.tapestry5.json.JSONObject;

/**
 * Fragment containing a view showing list or grid of dashboards or reports.
 * Individual items can be clicked to open details views.
 */
public abstract class ViewListFragment<L extends FailableLoader> extends Fragment {

	/** The key to pass the ID to the detail activity through an intent */
	private final String intentKey;
	/** Flag whether the content is already visible to the user */
	private boolean visible;

	/** Switches between the loading bar and the real content */
	private ViewSwitcher viewSwitcher;
	/** Contains the list or grid with views */
	private AbsListView absListView;
	/** Loads the views from the API */
	private L loader;
	/** Shows progress of loading views */
	private ProgressBar progressBar;

	protected ViewListFragment(String intentKey) {
		this.intentKey = intentKey;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on every view creation, because the new switcher starts on the progress view
		// again.
		visible = false;
		Context context = getActivity().getBaseContext();
		viewSwitcher = new ViewSwitcher(context);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(getResources().getColor(R.color.mainview_background));
		layout.setGravity(Gravity.CENTER);
		layout.addView(viewSwitcher);

		// Inflated without a parent, so the switcher supplies the layout params when the view is
		// added.
		View view = inflater.inflate(R.layout.progress_bar_layout, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loader);
		// The progress view must be child 0 and the list child 1, since onSuccess advances with
		// showNext.
		viewSwitcher.addView(view);

		absListView = buildAbsListView(context);
		viewSwitcher.addView(absListView);

		// A view made again for the same fragment replaces the loader, so the old one is shut down.
		if (loader != null) {
			loader.shutdown();
		}
		loader = createLoader(context);
		load();

		return layout;
	}

	/** Sends the actual request to load the views */
	protected void load() {
		loader.load(new ToastingResponseHandler() {

			@Override
			protected FragmentActivity getActivity() {
				return ViewListFragment.this.getActivity();
			}

			@Override
			public void onSuccess(RequestResponse response) {
				if (!visible) {
					viewSwitcher.showNext();
					// Once content is shown, the switcher wraps its width, and the layout's CENTER
					// gravity centres it horizontally.
					viewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					visible = true;
				}
				ListAdapter builtAdapter = buildAdapter(response.getAsJSON(), loader);
				// setAdapter is called through the concrete type because AbsListView itself only
				// gained setAdapter in API 11.
				if (absListView instanceof ListView) {
					((ListView) absListView).setAdapter(builtAdapter);
				} else if (absListView instanceof GridView) {
					((GridView) absListView).setAdapter(builtAdapter);
				}

			}

			@Override
			protected void customOnException() {
				// The progress bar is hidden by posting to the UI thread, since views may only be
				// changed there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// INVISIBLE rather than GONE keeps the progress view's space in the
						// layout.
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}

		});
	}

	/** Builds the inner list view */
	private AbsListView buildAbsListView(final Context context) {
		final AbsListView listView = new ListView(context);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, getDetailActivity());
				// The whole row JSON is passed as a compact string under intentKey, and the detail
				// activity must parse it back.
				i.putExtra(intentKey, ((JSONObject) listView.getAdapter().getItem(position)).toCompactString());

				startActivity(i);
			}
		});
		return listView;
	}

	/**
	 * Retrieves ID associated with the specified target view.
	 * @param targetView the target view
	 * @return the view's ID, null if not found
	 */
	protected final String getAssociatedId(View targetView) {
		// Rows that are not ListRowView yield null.
		return targetView instanceof ListRowView ? ((ListRowView) targetView).getAssociatedId() : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the loader created in onCreateView.
		loader.shutdown();
	}

	/**
	 * @return the class of the activity to be opened when an row is clicked.
	 */
	protected abstract Class<? extends Activity> getDetailActivity();

	/**
	 * @param json the JSON object representing the list of views to display
	 * @param loader the loader from which the list was loaded
	 * @return the adapter to use for the list.
	 */
	protected abstract ListAdapter buildAdapter(JSONObject json, L loader);

	/**
	 * @param context the context
	 * @return the proper loader
	 */
	protected abstract L createLoader(Context context);
}
