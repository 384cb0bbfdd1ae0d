/*
 * Issues table-view requests for one table id: reads of the layout, cell data and both headers,
 * plus changes such as drilling, undo/redo and history removal. Each call submits a
 * FailableOperation to the shared executor. Its execute() builds a relative URI with uri or
 * uriForView, and both of these add the session's filter for this table as a query parameter when
 * one is stored. onResult wraps the response in a RequestResponse for the handler, while
 * onException forwards failures. Reads go through getViewFromCache; changes are form POSTs, after
 * which SessionStorage's report view cache for this table is removed before the handler sees
 * success.
 */
package com.selvavia.loader.backend;

import android.net.Uri;

import com.selvavia.loader.TableViewLoader;
import com.selvavia.loader.obj.FailableResponseHandler;
import com.selvavia.loader.obj.FromTo;
import com.selvavia.loader.obj.RequestResponse;
import com.selvavia.net.RESTService;
import com.selvavia.session.SessionStorage;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.OperationExecutor.FailableOperation;
import com.selvavia.util.OperationExecutor.Operation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.tapestry5.json.JSONObject;

public class BackendTableViewLoaderImpl implements TableViewLoader {

	private final String tableId;
	/**
	 * Shared with the report loader that created this object; every request, including the POSTs
	 * built here, goes through it.
	 */
	private final RESTService service;
	private final OperationExecutor executor;

	public BackendTableViewLoaderImpl(String tableId, RESTService service,
			OperationExecutor executor) {
		this.tableId = tableId;
		this.service = service;
		this.executor = executor;
	}

	@Override
	public String getTableId() {
		return tableId;
	}

	@Override
	public void loadTableView(final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// Requests "bounds" on the table path, for example reports/views/t1/table/bounds,
				// plus the filter when one is set.
				return service.getViewFromCache(uriString("bounds"));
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
	public void loadTableData(final FromTo rows, final FromTo columns,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// For rows 0..49 and columns 0..9 of table t1 with no filter, this yields
				// reports/views/t1/table/data?rowsFrom=0&rowsTo=49&columnsFrom=0&columnsTo=9; a
				// stored filter comes first as filter=.... The FromTo bounds are sent as given,
				// without range checks.
				Uri.Builder b = uri("data");
				b.appendQueryParameter("rowsFrom", String.valueOf(rows.from));
				b.appendQueryParameter("rowsTo", String.valueOf(rows.to));
				b.appendQueryParameter("columnsFrom",
						String.valueOf(columns.from));
				b.appendQueryParameter("columnsTo", String.valueOf(columns.to));
				return service.getViewFromCache(b.build().toString());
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
	public void loadTableTopHeader(final FromTo columns,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// Only the column range is sent; the top header request has no row bounds.
				Uri.Builder b = uri("topHeader");
				b.appendQueryParameter("columnsFrom",
						String.valueOf(columns.from));
				b.appendQueryParameter("columnsTo", String.valueOf(columns.to));

				return service.getViewFromCache(b.build().toString());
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
	public void loadTableLeftHeader(final FromTo rows,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// Only the row range is sent, mirroring loadTableTopHeader for the left header.
				Uri.Builder b = uri("leftHeader");
				b.appendQueryParameter("rowsFrom", String.valueOf(rows.from));
				b.appendQueryParameter("rowsTo", String.valueOf(rows.to));
				return service.getViewFromCache(b.build().toString());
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
	public void drilldown(final Map<String, String> attributes,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<Void>() {

			@Override
			public Void execute() {
				// Posted rather than read through getViewFromCache. The attributes go into a UTF-8
				// form body with one field per map entry, so the map must be non-null; an empty
				// map sends an empty body.
				Uri.Builder b = uri("drilldown");
				HttpPost request = service
						.createHttpPostForPath(b.build().toString());
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
				try {
					// UTF-8 is a charset every Java platform must support, so the checked
					// exception is only rewrapped as unchecked to fit execute().
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				// Any response body is ignored: the operation returns null and the handler gets an
				// empty RequestResponse.
				service.execute(request);
				return null;
			}

			@Override
			public void onResult(Void result) {
				// Clears the report view cache held in SessionStorage for this table id before
				// reporting success; the cache is left as is when the request fails.
				SessionStorage.removeReportViewCache(tableId);
				responseHandler.onSuccess(new RequestResponse(""));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	@Override
	public void drillup(final Map<String, String> attributes,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<Void>() {

			@Override
			public Void execute() {

				// Same form POST as drilldown, sent to the drillup path under /table/.
				Uri.Builder b = uri("drillup");
				HttpPost request = service
						.createHttpPostForPath(b.build().toString());
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				service.execute(request); 
				return null;
			}

			@Override
			public void onResult(Void result) {
				SessionStorage.removeReportViewCache(tableId);
				responseHandler.onSuccess(new RequestResponse(""));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	@Override
	public void drilldownSelect(final Map<String, String> attributes,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<Void>() {
			@Override
			public Void execute() {

				// Same form POST as drilldown, sent to drilldownselect; this path is lower case,
				// unlike drilldownAttributes.
				Uri.Builder b = uri("drilldownselect");
				HttpPost request = service
						.createHttpPostForPath(b.build().toString());
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				service.execute(request); 
				return null;
			}

			@Override
			public void onResult(Void result) {
				SessionStorage.removeReportViewCache(tableId);
				responseHandler.onSuccess(new RequestResponse(""));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	@Override
	public void doUndoRedo(final boolean isUndo,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<Void>() {
			@Override
			public Void execute() {
				// Uses uriForView, so the path is reports/views/{id}/undo or /redo without the
				// /table segment; isUndo true picks undo.
				Uri.Builder b = uriForView(isUndo ? "undo" : "redo");
				HttpPost request = service
						.createHttpPostForPath(b.build().toString());
				// No fields are posted, so the empty list yields an empty form body.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				service.execute(request);
				return null;
			}

			@Override
			public void onResult(Void result) {
				SessionStorage.removeReportViewCache(tableId);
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
		execute(new FailableOperation<Void>() {
			@Override
			public Void execute() {
				// Also on the view path, with an empty form body like undo/redo.
				Uri.Builder b = uriForView("removeHistory");
				HttpPost request = service
						.createHttpPostForPath(b.build().toString());
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				service.execute(request);
				return null;
			}

			@Override
			public void onResult(Void result) {
				SessionStorage.removeReportViewCache(tableId);
				responseHandler.onSuccess(new RequestResponse(""));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	@Override
	public void drilldownAttributes(final Map<String, String> attributes,
			final FailableResponseHandler responseHandler) {
		execute(new FailableOperation<String>() {
			@Override
			public String execute() {
				// Sends a GET on the view path, with each attribute becoming a query parameter
				// after the filter; for example, {level=2} gives
				// reports/views/t1/drilldownAttributes?level=2. It uses getAsString rather than
				// getViewFromCache, and the response text is passed to the handler.
				Uri.Builder b = uriForView("drilldownAttributes");
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					b.appendQueryParameter(e.getKey(), e.getValue());
				}
				return service.getAsString(b.build().toString());
			}

			@Override
			public void onResult(String result) {
				// Unlike the read calls, this also clears the table's view cache on success.
				SessionStorage.removeReportViewCache(tableId);
				responseHandler.onSuccess(new RequestResponse(result));
			}

			@Override
			public void onException(Exception exception) {
				responseHandler.onException(exception);
			}
		});
	}

	/**
	 * Builds reports/views/{tableId}/table/{path}, with tableId concatenated into the path as
	 * given. The session filter is then appended as compact JSON under "filter", which Uri.Builder
	 * encodes; with no stored filter the URI has no query yet.
	 */
	private Uri.Builder uri(String path) {
		Uri.Builder b = Uri.parse("reports/views/" + tableId + "/table/" + path)
				.buildUpon();
		JSONObject filter = SessionStorage.getFilterForView(tableId);
		if (filter != null) {
			b.appendQueryParameter("filter", filter.toCompactString());
		}
		return b;
	}

	/**
	 * Same as uri but one level up, reports/views/{tableId}/{path}; used for undo/redo, history
	 * removal and drilldownAttributes.
	 */
	private Uri.Builder uriForView(String path) {
		Uri.Builder b = Uri.parse("reports/views/" + tableId + "/" + path)
				.buildUpon();
		JSONObject filter = SessionStorage.getFilterForView(tableId);
		if (filter != null) {
			b.appendQueryParameter("filter", filter.toCompactString());
		}
		return b;
	}

	/**
	 * Shortcut for reads that add no parameters of their own.
	 */
	private String uriString(String path) {
		return uri(path).build().toString();
	}

	/**
	 * The submission result is dropped here, so callers cannot cancel a request; results arrive
	 * only through the handler.
	 */
	private <T> void execute(Operation<T> operation) {
		executor.submit(operation);
	}
}
