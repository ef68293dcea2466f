/*
 * Builds one Volley RequestQueue on MyApplication's context the first time getInstance is called,
 * together with one ImageLoader that uses the same queue. Callers get both through the instance,
 * so network requests and image loads share the queue's worker threads and image loads share one
 * bitmap cache.
 */
package com.talnovik.maaking.mediastar;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the process, made from MyApplication's context, and one ImageLoader on it
 * with an in-memory bitmap cache.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleySingleton() {
        requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // No sizeOf override is given, so LruCache counts entries: it keeps the 50 most
            // recently used bitmaps, whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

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

    public static VolleySingleton getInstance() {
        if (instance == null)
            instance = new VolleySingleton();
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
