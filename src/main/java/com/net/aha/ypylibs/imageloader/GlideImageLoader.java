/*
 * Loads an image URL into an ImageView with Glide, using the placeholder both while loading and on
 * failure, with an optional bitmap transformation. Before loading, it makes sure the current Glide
 * instance fetches URLs with the shared HttpClientProvider client.
 */
package com.net.aha.ypylibs.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.InputStream;

import unnamed.HttpClientProvider;

public class GlideImageLoader {
    /**
     * The Glide instance whose loader was already replaced; if Glide.get returns a different
     * instance, the replacement is done again.
     */
    private static Glide registered;

    public static void displayImage(Context context, ImageView view, String url, int placeholder) {
        displayImage(context, view, url, null, placeholder);
    }

    public static void displayImage(Context context, ImageView view, String url, BitmapTransformation transform, int placeholder) {
        Glide glide = Glide.get(context);
        // Images load through the app's own client, like every other request.
        if (registered != glide) {
            glide.getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpClientProvider.getClient()));
            registered = glide;
        }
        RequestBuilder<?> request = Glide.with(context).load(url).placeholder(placeholder).error(placeholder);
        (transform != null ? request.transform(transform) : request).into(view);
    }
}
