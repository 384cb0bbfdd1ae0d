/*
 * Feeds a list with one row per entry of the "reports" array in the given JSON object, filling
 * each row with the entry's id, name and last-change value. A ListRowView handed back by the list
 * is reused; otherwise a new row is built with the loader's thumbnails loader.
 */
package com.selvavia.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvavia.loader.ReportsLoader;
import com.selvavia.view.list.ListRowView;

import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

public class ReportsAdapter extends BaseAdapter {

	private Map<Integer, View> views = new HashMap<Integer, View>();
	private final JSONObject reports;
	private final ReportsLoader reportsLoader;

	public ReportsAdapter(JSONObject reports, ReportsLoader reportsLoader) {
		this.reports = reports;
		this.reportsLoader = reportsLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListRowView view;
		if (convertView instanceof ListRowView) {
			view = (ListRowView) convertView;
		} else {
			view = new ListRowView(parent.getContext(), reportsLoader.getThumbnailsLoader());
		}
		// set the report into the view
		views.put(position, view);
		JSONObject report = getItem(position);
		// The "id" and "name" entries must be present, while "lastChange" is passed on as found
		// and may be null.
		view.set(report.opt("id").toString(), report.getString("name"), report.opt("lastChange"));
		return view;
	}

	public JSONArray getReports() {
		// Looked up on every call, so count and items follow the wrapped object's current content.
		return reports.getJSONArray("reports");
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public JSONObject getItem(int index) {
		return getReports().getJSONObject(index);
	}

	@Override
	public int getCount() {
		return getReports().length();
	}

}
