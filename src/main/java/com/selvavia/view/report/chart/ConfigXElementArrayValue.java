/*
 * Filters multihbar chart JSON down to the x-axis labels that the configuration marks as included;
 * ConfigXHandler.buildHandler picks this class for that element type. The labels and each
 * element's first row of values are cut to the same positions. The kept bars are renumbered into
 * consecutive slots.
 */
package com.selvavia.view.report.chart;

import java.util.HashSet;
import java.util.Set;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * The "x-axis" include/exclude will be handled differently depending on the
 * view-type
 *
 */
public class ConfigXElementArrayValue extends ConfigXHandler {

    public ConfigXElementArrayValue(String rawJson) {
        super(rawJson);
    }

    @Override
    protected String doApply(String rawJson) {
        JSONObject json = new JSONObject(rawJson);
        JSONObject labelsContainer = json.getJSONObject("content").getJSONObject("x_axis").getJSONObject("labels");
        // team-view -> special process is needed
        JSONArray oldLabels = new JSONObject(rawJson).getJSONObject("content").getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels");
        JSONArray newLabels = new JSONArray();
        // Positions of the kept labels, used below to pick the matching bar from each element.
        Set<Integer> keepIndexes = new HashSet<Integer>();
        for (int i = 0; i < oldLabels.length(); i++) {
            String label = oldLabels.getString(i);
            if (config.get(label).isIncluded()) {
                keepIndexes.add(i);
                newLabels.put(label);
            }
        }
        labelsContainer.put("labels", newLabels);
        // the filtering of the element is not very nice, but it should work fine
        JSONArray elements = json.getJSONObject("content").getJSONArray("elements");
        for (Object rawElement : elements) {
            if (rawElement instanceof JSONObject) {
                JSONObject element = (JSONObject) rawElement;
                JSONArray oldValues = element.getJSONArray("values").getJSONArray(0);
                JSONArray newValues = new JSONArray();
                // i walks the original bars and j counts the kept ones, so each kept bar gets left
                // j and right j+1; with labels A, B, C and B excluded, the bar at index 2 moves to
                // left 1, right 2.
                for (int i = 0, j = 0; i < oldValues.length(); i++) {
                    if (keepIndexes.contains(i)) {
                        if (oldValues.get(i) instanceof JSONObject) {
                            ((JSONObject) oldValues.get(i)).put("left", j);
                            ((JSONObject) oldValues.get(i)).put("right", j + 1);
                        }
                        newValues.put(oldValues.get(i));
                        j++;
                    }
                }
                // Only the first row of values is replaced; elements that are not objects are left
                // as they were.
                element.getJSONArray("values").put(0, newValues);
            }
        }
        return json.toString();
    }

    @Override
    public boolean hasConfig() {
        return true;
    }

}
