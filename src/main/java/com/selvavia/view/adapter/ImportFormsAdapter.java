/*
 * Feeds a list view with one single-line text row per entry of the "forms" array inside a JSON
 * object, showing each entry's "name". Count, items and rows are all read again from that object
 * on every call, so the array must be there whenever the list asks. The position doubles as the
 * item id.
 */
package com.selvavia.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * Lists the import forms of the server by name.
 */
public class ImportFormsAdapter extends BaseAdapter {

	private final Context context;
	private final JSONObject importForms;

	public ImportFormsAdapter(Context context, JSONObject importForms) {
		this.context = context;
		this.importForms = importForms;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// Reuses the recycled row only when it is a TextView; a null or other view inflates a
		// fresh built-in one-line row, not yet attached to the parent.
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(getItem(position).getString("name"));
		return view;
	}

	/**
	 * Reads the "forms" array of the server's answer.
	 */
	public JSONArray getForms() {
		// Looked up afresh on every call, not cached, so getCount and getItem always see the
		// object's current array.
		return importForms.getJSONArray("forms");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public JSONObject getItem(int index) {
		// Items come straight from the array, so index must stay below getCount.
		return getForms().getJSONObject(index);
	}

	@Override
	public int getCount() {
		return getForms().length();
	}

}
