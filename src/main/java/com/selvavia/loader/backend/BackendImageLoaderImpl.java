/*
 * Downloads images by id and decodes them into Bitmaps on a background executor, through an HTTP
 * client wrapped in a response cache. Type chooses the URL shape: e.g. DASHBOARD with id 7
 * requests dashboards/7/thumbnail, and USER requests users/7/image. A failed download, a status
 * other than 200 or an undecodable body is logged and gives the callback a null bitmap instead of
 * an error.
 */
package com.selvavia.loader.backend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvavia.loader.ImageLoader;
import com.selvavia.net.RESTService;
import com.selvavia.util.OperationExecutor;
import com.selvavia.util.UIOperationExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClient;

/**
 * Default implementation of {@link ImageLoader}, loading data from the
 * backend.
 */
public class BackendImageLoaderImpl extends RESTService implements ImageLoader {

    /**
     * Type of images to load.
     */
    public enum Type {
        /**
         * Each constant holds the collection segment and the trailing segment of the image URL.
         */
        REPORT("reports", "thumbnail"),
        DASHBOARD("dashboards", "thumbnail"),
        USER("users", "image");

        private final String uriStart, uriEnd;

        private Type(String uriStart, String uriEnd) {
            this.uriStart = uriStart;
            this.uriEnd = uriEnd;
        }
    }

    private final OperationExecutor executor;
    private final Type type;

    /**
     * Creates a new {@link BackendImageLoaderImpl}.
     * 
     * @param type the image type to load
     */
    public BackendImageLoaderImpl(Type type) {
        // One thread, so image requests run one at a time.
        this(new UIOperationExecutor(Executors.newFixedThreadPool(1)), type);
    }

    /**
     * Creates a new {@link BackendImageLoaderImpl}.
     * 
     * @param executor executor to run operations on
     * @param type the image type to load
     */
    public BackendImageLoaderImpl(OperationExecutor executor, Type type) {
        this.executor = executor;
        this.type = type;
    }

    @Override
    public Future<?> loadImage(final String id, final ImageLoader.ImageResponse imageResponse) {
        return execute(new OperationExecutor.Operation<Bitmap>() {
            @Override
            public Bitmap execute() {
                try {
                    // The qualifier is needed because inside the anonymous Operation an
                    // unqualified execute names the Operation's own execute(); this reaches the
                    // inherited RESTService call with the built path.
                    HttpResponse response = BackendImageLoaderImpl.this.execute(type.uriStart + "/"
                            + id + "/" + type.uriEnd);
                    // Only status 200 is decoded; any other status falls through to return null.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        try {
                            // decodeStream returns null when the bytes are not a decodable image,
                            // so null can also come from here.
                            return BitmapFactory.decodeStream(response.getEntity().getContent());
                        } catch (Exception e) {
                            Log.d("ThumbnailsLoader", "Cannot decode thumbnail stream", e);
                        }
                    }
                } catch (Exception e) {
                    Log.d("ThumbnailsLoader", "Error downloading thumbnail", e);
                }
                // Reached on any failure; null is passed on to onResult.
                return null;
            }

            @Override
            public void onResult(Bitmap bitmap) {
                // Receives null on every failure path above, so the callback must handle a missing
                // bitmap.
                imageResponse.onThumbnail(bitmap);
            }
        });
    }

    private <T> Future<?> execute(OperationExecutor.Operation<T> operation) {
        return executor.submit(operation);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        executor.shutdownNow();
    }

    @Override
    protected HttpClient createHttpClient(int timeout) {

        // A non-shared cache holding up to 100 entries, each with a body of up to 64 * 1024 * 1024
        // = 67,108,864 bytes.
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.setSharedCache(false);
        cacheConfig.setMaxCacheEntries(100);
        cacheConfig.setMaxObjectSize(64 * 1024 * 1024);

        // Wraps the base client, so the timeout and other settings from RESTService still apply
        // beneath the cache.
        return new CachingHttpClient(super.createHttpClient(timeout), cacheConfig);
    }
}
