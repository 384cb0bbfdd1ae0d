/*
 * Sends OAuth-signed requests to the API and returns their bodies, with session caches for views
 * and reports. Every request goes through execute, which signs it with the current consumer, sends
 * it through a client made on demand and buffers the body. getAsString then turns statuses outside
 * 2xx into ApiException. The client is created under this object's lock and shutdown takes it out
 * under the same lock, so a later request makes a new client.
 */
package com.selvavia.net;

import com.selvavia.session.SessionStorage;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.tapestry5.json.JSONObject;

/**
 * Base of the services calling the server's API. Requests are signed with the current user's
 * OAuth token; the HTTP client is made on first use and may serve several threads.
 */
public class RESTService {

	/** Connection and read timeout in milliseconds. */
	private static final int TIMEOUT = 30000;

	/**
	 * Null until the first request and again after shutdown; read and written only under this
	 * object's lock.
	 */
	private HttpClient httpClient;

	/**
	 * Creates the HTTP client used by this service.
	 * 
	 * @param timeout
	 *            connection and read timeout in milliseconds
	 * @return the client
	 */
	protected HttpClient createHttpClient(int timeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		// A pooling connection manager lets this one client serve requests from several threads at
		// once.
		return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}

	private synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = createHttpClient(TIMEOUT);
		}
		return httpClient;
	}

	public HttpGet createHttpGetForPath(String path) {
		// The base URL is read from the current OAuth info on every call, so requests always
		// follow the current account's server.
		return new HttpGet(OAuthInfo.get().getServiceApiURL() + path);
	}

	public HttpPost createHttpPostForPath(String path) {
		return new HttpPost(OAuthInfo.get().getServiceApiURL() + path);
	}

	/**
	 * Signs and sends the request; the response is returned whatever its status. Its body is read
	 * at once, so the connection is free again when this returns.
	 */
	public HttpResponse execute(HttpUriRequest request) {
		try {
			// Signing must come before sending, since it adds the authorization to the request
			// itself.
			OAuthInfo.get().getConsumer().sign(request);
			HttpResponse response = getHttpClient().execute(request);
			if (response.getEntity() != null) {
				// Buffering reads the whole body into memory, which releases the pooled connection
				// and lets the body be read more than once.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} catch (IOException | OAuthException e) {
			// I/O and signing failures are rethrown unchecked, with the original exception as
			// cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends a GET request for the given API path.
	 */
	public HttpResponse execute(String path) {
		return execute(createHttpGetForPath(path));
	}

	public String getAsString(String path) {
		return getAsString(createHttpGetForPath(path));
	}

	/**
	 * Sends the request and gives the body of a 2xx response.
	 * 
	 * @throws ApiException
	 *             for any other status
	 */
	public String getAsString(HttpUriRequest request) {
		HttpResponse response = execute(request);
		int code = response.getStatusLine().getStatusCode();
		String body;
		try {
			// The body is read before the status check so an ApiException can carry it; a response
			// without an entity gives an empty body.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Only 200 to 299 count as success, so a redirect such as 304 throws just like a 404.
		if (code < 200 || code >= 300) {
			throw new ApiException(code, body);
		}
		return body;
	}

	/**
	 * Like {@link #getAsString(HttpUriRequest)}, running the callback once the request is done,
	 * whether it succeeded or not.
	 */
	public String getAsString(HttpUriRequest request, Runnable callback) {
		try {
			return getAsString(request);
		} finally {
			// The callback runs after success and after any exception, before that exception
			// reaches the caller.
			if (callback != null) {
				callback.run();
			}
		}
	}

	/**
	 * Gives the body of a view request, from the session cache when it was fetched before.
	 */
	public String getViewFromCache(String path) {
		// A cached body is returned however old it is; only successful bodies get cached, because
		// getAsString throws on any other status.
		String body = SessionStorage.getReportViewCache(path);
		if (body == null) {
			body = getAsString(path);
			SessionStorage.setReportViewCache(path, body);
		}
		return body;
	}

	/**
	 * Gives the report's JSON, from the session cache unless the report changed since.
	 */
	public String getReportFromCache(String reportId, String lastChange) {
		if (!SessionStorage.wasReportChanged(reportId, lastChange)) {
			return SessionStorage.getReportCache(reportId);
		}
		String body = getAsString("reports/" + reportId);
		// The report is cached as a parsed object, so a body that is not a JSON object throws here
		// even though it was fetched.
		SessionStorage.setReportCache(reportId, new JSONObject(body));
		return body;
	}

	/**
	 * Releases the connections of this service.
	 */
	public void shutdown() {
		HttpClient client;
		// The client is taken out under the lock but shut down outside it, so a slow shutdown
		// doesn't block other callers, and any later request builds a fresh client.
		synchronized (this) {
			client = httpClient;
			httpClient = null;
		}
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
}
