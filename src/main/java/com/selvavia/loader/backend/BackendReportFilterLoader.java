/*
 * Fetches the values of a report filter's drilldown attribute with a GET whose query string
 * carries the filter, the code and the currently selected values. The parsed JSON goes to a
 * FailableResponseHandler. Requests run on a two-thread executor, and each one aborts the request
 * last stored in the shared request field before replacing it.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ReportFilterLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.tapestry5.json.JSONObject;

/**
 * Implementation of the {@link ReportFilterLoader} interface to load data from
 * the backend.
 */
public class BackendReportFilterLoader extends RESTService implements ReportFilterLoader {

	/**
	 * Last request built by loadFilterValues; null before the first call.
	 */
	private HttpUriRequest request;
	private final String reportId;
    private final OperationExecutor executor;

	/**
	 * Create a new {@link BackendReportFilterLoader} for the given report.
	 * 
	 * @param reportId report ID
	 */
	public BackendReportFilterLoader(String reportId) {
		this.reportId = reportId;
		// Two threads, so two value lookups can run at the same time.
		executor = new UIOperationExecutor(Executors.newFixedThreadPool(2));
	}

	@Override
	public void loadFilterValues(final String filter, final String code,
			final Collection<String> selectedValues, final FailableResponseHandler responseHandler) {
        executor.submit(new OperationExecutor.FailableOperation<JSONObject>(){
            @Override
            public JSONObject execute() {
                if (request != null) {
                    request.abort();
                }

                // selectedValues may repeat the same key once per value
                List<NameValuePair> qparams = new ArrayList<NameValuePair>();
                // filter and code are optional; a null one is left out of the query rather than
                // sent empty.
                if (filter != null) {
                    qparams.add(new BasicNameValuePair("filter", filter));
                }
                if (code != null) {
                    qparams.add(new BasicNameValuePair("code", code));
                }
                // selectedValues must be non-null because it is iterated directly; an empty
                // collection adds nothing. Each value adds one pair, e.g. [a, b] gives
                // selectedValues=a&selectedValues=b.
                for (String selectedValue : selectedValues) {
                    qparams.add(new BasicNameValuePair("selectedValues", selectedValue));
                }

                // Form-encodes names and values as UTF-8; e.g. filter=x and code=y z give
                // filter=x&code=y+z.
                String params = URLEncodedUtils.format(qparams, "UTF-8");
                // When all three inputs are absent or empty, params is "" and the URL ends with a
                // bare '?'.
                request = createHttpGetForPath("reports/" + reportId + "/filter/drilldownAttributeValues?" + params);
                // The body must be a JSON object; otherwise the JSONObject constructor throws.
                return new JSONObject(getAsString(request));
            }
            @Override
            public void onResult(JSONObject result) {
                responseHandler.onSuccess(new RequestResponse(result));
            }
            @Override
            public void onException(Exception exception) {
                responseHandler.onException(exception);
            }
        });
	}

	@Override
	public void shutdown() {
	    // Stops the executor first, then the base service.
	    executor.shutdownNow();
		super.shutdown();
	}
}
