/*
 * Loads one KPI view through the REST service's view cache on a supplied executor and forwards the
 * result or the failure to a FailableResponseHandler. The URL is reports/views/<kpiId>/kpi plus
 * the session's date and time intervals stored under that id. Unlike the chart loader, it adds no
 * session filter parameter.
 */
package com.selvavia.loader.backend;

import android.net.Uri;

import com.selvavia.intervals.DateUnit;
import com.selvavia.intervals.Interval;
import com.selvavia.intervals.TimeUnit;
import com.selvavia.loader.KPIContentViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.session.SessionStorage;
import com.selvavia.util.OperationExecutor;

import org.apache.tapestry5.json.JSONObject;

/**
 * Default implementation of {@link KPIContentViewLoader}, loading data from the
 * backend.
 */
public class BackendKPIContentViewLoaderImpl implements KPIContentViewLoader {

    /**
     * Used as the view path segment and as the key for the interval lookups in SessionStorage.
     */
    private final String kpiId;
    private final RESTService service;
    private final OperationExecutor executor;

    /**
     * Creates a new {@link BackendKPIContentViewLoaderImpl} for the given KPI content and
     * using the given service.
     * 
     * @param kpiId KPI ID
     * @param service REST service
     * @param executor operation executor to run operations with
     */
    public BackendKPIContentViewLoaderImpl(String kpiId, RESTService service, OperationExecutor executor) {
        this.kpiId = kpiId;
        this.service = service;
        this.executor = executor;
    }

    @Override
    public void loadKPIContent(final FailableResponseHandler responseHandler) {
        execute(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                // The full URL, including any dateTimeDefinition, is what is passed to
                // getViewFromCache.
                return service.getViewFromCache(uri().build().toString());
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

    /**
     * Creates a new <tt>Uri</tt> for the kpi.
     * 
     * @return URI
     */
    private Uri.Builder uri() {
        // e.g. kpiId 9 gives reports/views/9/kpi before any parameters.
        Uri.Builder b = Uri.parse("reports/views/" + kpiId + "/kpi").buildUpon();

        // add dateTime parameters
        Interval<DateUnit> dateInterval = SessionStorage.getDateIntervalForView(kpiId);
        Interval<TimeUnit> timeInterval = SessionStorage.getTimeIntervalForView(kpiId);
        // The intervals are merged into one object, and time keys overwrite date keys of the same
        // name because they are copied second. With only a date interval, dateTimeDefinition holds
        // just its keys; with neither interval, no parameter is added.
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
            b.appendQueryParameter("dateTimeDefinition", dateTime.toString());
        }

        return b;
    }

    /**
     * The value returned by submit is dropped, so callers get no handle on the operation.
     */
    private <T> void execute(OperationExecutor.Operation<T> operation) {
        executor.submit(operation);
    }
}
