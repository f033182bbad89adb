/*
 * Wraps Glide to put images into an ImageView, from a URL with center crop and a placeholder, or
 * from a drawable resource or Drawable. The application context is used, so loads are not tied to
 * the passed context.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    public static void loadImageFromURL(Context context, ImageView imageView, String url, int placeHolder) {
        Glide.with(context.getApplicationContext())
                .load(url)
                .centerCrop()
                .placeholder(placeHolder)
                .into(imageView);
    }

    public static void loadImageFromRes(Context context, ImageView imageView, int drawableId) {
        Glide.with(context.getApplicationContext())
                .load(drawableId)
                .into(imageView);
    }

    /**
     * The Drawable is given as the placeholder rather than as the loaded image, so it is what the
     * view shows.
     */
    public static void loadImageFromRes(Context context, ImageView imageView, Drawable drawable) {
        Glide.with(context.getApplicationContext())
                .load("")
                .placeholder(drawable)
                .into(imageView);
    }
}
