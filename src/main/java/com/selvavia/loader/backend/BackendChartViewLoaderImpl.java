/*
 * Loads and changes the server-side state of one chart view through a REST service. Every request
 * runs as an anonymous FailableOperation on an OperationExecutor. Its execute step builds the URL
 * with uri, which prefixes reports/views/<chartId>/ and appends the session's filter and date/time
 * settings for the chart, and then calls the service. onResult and onException forward the outcome
 * to the caller's handler. Loading goes through the service's view cache, while drilldown,
 * undo/redo and history removal remove the chart's report-view cache entry in SessionStorage
 * before reporting success.
 */
package com.selvavia.loader.backend;

import android.net.Uri;

import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.TimeUnit;
import com.selvavia.loader.ChartViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.session.SessionStorage;
import com.selvavia.util.OperationExecutor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.tapestry5.json.JSONObject;

/**
 * Default implementation of {@link ChartViewLoader}, loading data from the
 * backend.
 */
public class BackendChartViewLoaderImpl implements ChartViewLoader {

    /**
     * Used both as a URL path segment and as the key for filter, interval and cache lookups in
     * SessionStorage.
     */
    private final String chartId;
    /**
     * Performs the HTTP calls; when created by BackendDashboardViewLoaderImpl, this is that
     * dashboard loader itself.
     */
    private final RESTService service;
    /**
     * Runs each operation and delivers its callbacks; the dashboard loader passes the same
     * executor to all of its child loaders.
     */
    private final OperationExecutor executor;

    /**
     * Creates a new {@link BackendChartViewLoaderImpl} for the given chart and
     * using the given service.
     * 
     * @param chartId chart ID
     * @param service REST service
     * @param executor operation executor to run operations with
     */
    public BackendChartViewLoaderImpl(String chartId, RESTService service, OperationExecutor executor) {
        this.chartId = chartId;
        this.service = service;
        this.executor = executor;
    }

    @Override
    public void loadChart(final FailableResponseHandler responseHandler) {
        // The read goes through getViewFromCache, so the string may come from the service's view
        // cache; unlike the changing calls, this one does not touch SessionStorage's cache.
        execute(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                return service.getViewFromCache(uriString("chart"));
            }

            @Override
            public void onResult(String result) {
                responseHandler.onSuccess(new RequestResponse(result));
            }

            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
    }

    @Override
    public void drilldownAttributes(final Map<String, String> attributes, final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                Uri.Builder b = uri("drilldownAttributes");
                // Each map entry becomes one query parameter, appended after the filter and
                // dateTimeDefinition added by uri; e.g. {region=north} gives
                // ...?filter=...&dateTimeDefinition=...&region=north when both session values are
                // set. An empty map adds nothing.
                for (Map.Entry<String, String> e : attributes.entrySet()) {
                    b.appendQueryParameter(e.getKey(), e.getValue());
                }
                // Fetches directly with getAsString instead of going through getViewFromCache.
                return service.getAsString(b.build().toString());
            }

            @Override
            public void onResult(String result) {
                // Runs before onSuccess, so the cache entry is already gone when the handler runs.
                SessionStorage.removeReportViewCache(chartId);
                responseHandler.onSuccess(new RequestResponse(result));
            }

            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
    }

    @Override
    public void drilldownSelect(final Map<String, String> attributes, final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<Void>() {
            @Override
            public Void execute() {
                // Unlike drilldownAttributes, the attributes go in the POST body rather than the
                // query string; the URL still carries the filter and dateTimeDefinition added by
                // uri.
                Uri.Builder b = uri("chart/drilldownselect");
                HttpPost request = service.createHttpPostForPath(b.build().toString());

                //Add the parameter to a list
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                for (Map.Entry<String, String> e : attributes.entrySet()) {
                    params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }

                //Actually add the parameters to the post request
                try {
                    // Form-encodes the pairs as UTF-8; e.g. {a=x y} becomes the body a=x+y.
                    request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this only satisfies the checked
                    // exception.
                    throw new RuntimeException(e);
                }

                // The response body is not read; the call counts as a success when execute returns
                // without throwing.
                service.execute(request);
                return null;
            }

            @Override
            public void onResult(Void result) {
                SessionStorage.removeReportViewCache(chartId);
                // There is no payload for this call, so the handler gets a response wrapping an
                // empty string.
                responseHandler.onSuccess(new RequestResponse(""));
            }

            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
    }

    @Override
    public void doUndoRedo(final boolean isUndo, final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<Void>() {
            @Override
            public Void execute() {
                // isUndo true posts to .../undo, false to .../redo; both carry the session query
                // parameters from uri.
                Uri.Builder b = uri(isUndo ? "undo" : "redo");
                HttpPost request = service.createHttpPostForPath(b.build().toString());

                // An empty list still yields a form entity, so the POST carries an empty
                // url-encoded body rather than no entity.
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                //Actually add the parameters to the post request
                try {
                    request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                service.execute(request);
                return null;
            }

            @Override
            public void onResult(Void result) {
                SessionStorage.removeReportViewCache(chartId);
                responseHandler.onSuccess(new RequestResponse(""));
            }

            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
    }

    @Override
    public void removeHistory(final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<Void>() {
            @Override
            public Void execute() {
                // Same empty-body POST pattern as doUndoRedo, against the removeHistory path.
                Uri.Builder b = uri("removeHistory");
                HttpPost request = service.createHttpPostForPath(b.build().toString());

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                //Actually add the parameters to the post request
                try {
                    request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                service.execute(request);
                return null;
            }

            @Override
            public void onResult(Void result) {
                // Clears the chart's cached view before notifying, as the other state-changing
                // calls do.
                SessionStorage.removeReportViewCache(chartId);
                responseHandler.onSuccess(new RequestResponse(""));
            }

            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
    }

    /**
     * Creates a new <tt>Uri</tt> with the given path.
     * 
     * @param path chart-relative path
     * @return URI
     */
    private Uri.Builder uri(String path) {
        // The result is a relative path; e.g. chartId 42 with path chart gives
        // reports/views/42/chart before any parameters.
        Uri.Builder b = Uri.parse("reports/views/" + chartId + "/" + path).buildUpon();

        // The session filter, if any, is sent as compact JSON in a single filter parameter; with
        // no filter the parameter is omitted.
        JSONObject filter = SessionStorage.getFilterForView(chartId);
        if (filter != null) {
            b.appendQueryParameter("filter", filter.toCompactString());
        }

        // add dateTime parameters
        Interval<DateUnit> dateInterval = SessionStorage.getDateIntervalForView(chartId);
        Interval<TimeUnit> timeInterval = SessionStorage.getTimeIntervalForView(chartId);
        // Date and time intervals are merged into one JSON object. The time interval is copied
        // second, so its keys overwrite equal keys from the date interval. When both are null, no
        // dateTimeDefinition parameter is sent.
        if (dateInterval != null || timeInterval != null) {
            JSONObject dateTime = new JSONObject();
            if (dateInterval != null) {
                JSONObject json = dateInterval.toJson();
                for (String key : json.keys()) {
                    dateTime.put(key, json.get(key));
                }
            }
            if (timeInterval != null) {
                JSONObject json = timeInterval.toJson();
                for (String key : json.keys()) {
                    dateTime.put(key, json.get(key));
                }
            }
            // appendQueryParameter encodes the JSON text for the query string.
            b.appendQueryParameter("dateTimeDefinition", dateTime.toString());
        }

        return b;
    }

    /**
     * Creates a new <tt>Uri</tt> string with the given path.
     * 
     * @param path chart-relative path
     * @return URI string
     */
    private String uriString(String path) {
        // Used by loadChart; the other methods keep the builder so they can append parameters or
        // build POST URLs.
        return uri(path).build().toString();
    }

    private <T> void execute(OperationExecutor.Operation<T> operation) {
        // The value returned by submit is dropped, so callers get no handle on the running
        // operation.
        executor.submit(operation);
    }
}
