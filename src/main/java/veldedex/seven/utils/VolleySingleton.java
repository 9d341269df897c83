/*
 * Builds one RequestQueue and one ImageLoader on the first getInstance call and returns the same
 * loader afterwards; the loader reads and writes bitmaps through an LruCache keyed by URL.
 */
package veldedex.seven.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app, with an image loader that keeps recent bitmaps in memory
 * (an eighth of the heap, counted in kilobytes).
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final ImageLoader imageLoader;

    private VolleySingleton() {
        // GlobalApplication.getAppContext() has to be ready when getInstance is first called.
        final RequestQueue requestQueue = Volley.newRequestQueue(GlobalApplication.getAppContext());
        // Capacity in kilobytes: a 256 MB heap gives 268435456 / 1024 / 8 = 32768 KB.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are counted in kilobytes too, so sizes and capacity share a unit; a
                // 400×300 ARGB_8888 bitmap is 480000 bytes, counted as 468.
                return bitmap.getByteCount() / 1024;
            }
        };
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized, so two threads calling it first at the same moment still build only one
     * instance.
     */
    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
