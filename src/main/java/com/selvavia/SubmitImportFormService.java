package com.selvavia;

import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.tapestry5.json.JSONObject;

/**
 * Service for submitting data from import forms.
 */
public class SubmitImportFormService extends RESTService {

    /**
     * Single-threaded executor whose operation results are delivered on the
     * UI thread.
     */
    private OperationExecutor executor = new UIOperationExecutor(Executors.newFixedThreadPool(1));

    /**
     * Executes an asynchronous job that submits data to the passed import form.
     * 
     * @param importFormId ID of the import form to submit to
     * @param data data which to submit; should have a format in accordance
     *            with the import form
     */
    public void submit(final int importFormId, final JSONObject data) {
        // There is only one worker thread, so submissions are sent one at a time in the order
        // submit() was called.
        this.execute(new OperationExecutor.Operation<Void>() {
            @Override
            public Void execute() {
                final HttpPost post = createHttpPostForPath("import/forms/" + importFormId);
                List<NameValuePair> postParameters = new ArrayList<>();
                // The whole object is sent as one compact JSON string in the "data" form field.
                postParameters.add(new BasicNameValuePair("data", data.toCompactString()));
                try {
                    post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // this will never happen
                }
                // The call must be qualified: an unqualified execute here would resolve to the
                // Operation's own no-argument method.
                SubmitImportFormService.this.execute(post);
                return null;
            }

            // Nothing is reported back to the caller, so a submission is fire-and-forget.
            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * Wrapper for executing operations on the service's executor.
     * 
     * @param operation operation to execute
     * @return a future for the passed operation
     */
    private <T> Future<?> execute(OperationExecutor.Operation<T> operation) {
        return executor.submit(operation);
    }

    /**
     * {@inheritDoc}<br>
     * Also stops the executor, after the submissions already made have been sent.
     */
    @Override
    public void shutdown() {
        // Queued on the single worker thread, so it runs once the pending submissions are done.
        this.execute(new OperationExecutor.Operation<Void>() {
            @Override
            public Void execute() {
                SubmitImportFormService.super.shutdown();
                executor.shutdownNow();
                return null;
            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

}
