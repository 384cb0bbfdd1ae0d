/*
 * Loads and posts comments for one report on a single background thread and provides a loader for
 * user images. Both operations share the request field: each aborts the request left there, if
 * any, before storing and sending its own. Results and failures go to the caller's
 * FailableResponseHandler, and loading parses the body into a JSONObject first.
 */
package com.selvavia.loader.backend;

import com.selvavia.loader.ImageLoader;
import com.selvavia.loader.ReportCommentsLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.tapestry5.json.JSONObject;

/**
 * Implementation of the {@link ReportCommentsLoader} interface to load data
 * from the backend.
 */
public class BackendReportCommentsLoader extends RESTService implements ReportCommentsLoader {

	/**
	 * Most recent request issued by either loadComments or addComment; null until the first call.
	 */
	private HttpUriRequest request;
	private final String reportId;
	private final OperationExecutor executor;
	private final ImageLoader imageLoader;

	/**
	 * Create a new {@link BackendReportCommentsLoader} for the given report.
	 * 
	 * @param reportId report ID
	 */
	public BackendReportCommentsLoader(String reportId) {
		this.reportId = reportId;
        // One thread, so loads and posts run one at a time.
        executor = new UIOperationExecutor(Executors.newFixedThreadPool(1));
        // Loader for user images, handed out by getImageLoader and shut down with this loader.
        imageLoader = new BackendImageLoaderImpl(BackendImageLoaderImpl.Type.USER);
	}

	@Override
    public void loadComments(final FailableResponseHandler responseHandler) {
        executor.submit(new OperationExecutor.FailableOperation<JSONObject>(){
            @Override
            public JSONObject execute() {
                if (request != null) {
                    request.abort();
                }
                // GET reports/<reportId>/comments, stored in request so that the next call aborts
                // it.
                request = createHttpGetForPath("reports/" + reportId + "/comments");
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
	public void addComment(final String text, final FailableResponseHandler responseHandler) {
        executor.submit(new OperationExecutor.FailableOperation<String>() {
            @Override
            public String execute() {
                if (request != null) {
                    request.abort();
                }

                // use HTTP POST method
                HttpPost post = createHttpPostForPath("reports/" + reportId + "/comments");
                request = post;
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("text", text));
                try {
                    // The comment is sent as one UTF-8 form field named text; e.g. "Looks good"
                    // becomes text=Looks+good.
                    post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
                } catch (UnsupportedEncodingException e) {}

                // Returns the server's response body as it is, without JSON parsing.
                return getAsString(request);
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
	public void shutdown() {
	    // Stops the executor first, then the base service, then the image loader.
	    executor.shutdownNow();
		super.shutdown();
		imageLoader.shutdown();
	}

    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
