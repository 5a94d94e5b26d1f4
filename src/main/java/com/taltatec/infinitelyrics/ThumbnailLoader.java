/*
 * loadBitmap answers from the LRU cache when it can. Otherwise it queues a decode on one
 * background thread, stores the result in the cache and posts it to a ThumbnailCallback on the
 * main thread. The cache is shared by both threads, which LruCache's synchronised methods allow.
 */
package com.taltatec.infinitelyrics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads asset images off the main thread and keeps them in a memory cache. */
public class ThumbnailLoader {
    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;
    /**
     * A single thread decodes one image at a time in request order; two requests for an uncached
     * path made before the first finishes both decode it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailLoader(Context context) {
        // The application context, so the loader holds no activity.
        this.context = context.getApplicationContext();
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Sizes are in kilobytes to match the limit: a 240x320 bitmap at 4 bytes a pixel
                // is 307200 bytes, 300 KB; one under 1 KB counts as 0.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static ThumbnailLoader create(Context context) {
        return new ThumbnailLoader(context);
    }

    /**
     * Answers the cached drawable at once; otherwise null, and the loaded drawable goes to the
     * callback on the main thread.
     */
    public BitmapDrawable loadBitmap(final String path, final ThumbnailCallback callback) {
        BitmapDrawable cached = cache.get(path);
        if (cached != null) {
            return cached;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Resources resources = context.getResources();
                try (InputStream in = resources.getAssets().open(path)) {
                    final BitmapDrawable drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
                    cache.put(path, drawable);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(drawable);
                        }
                    });
                } catch (IOException e) {
                    // On a failed read the callback never runs and the view keeps whatever it
                    // shows.
                    Log.e("ThumbnailLoader", "Cannot load " + path, e);
                }
            }
        });
        return null;
    }
}
