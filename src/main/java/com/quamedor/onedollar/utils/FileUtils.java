/*
 * Prepares pictures for upload: newFile names timestamped files in the cache folder,
 * writeBitmap2File saves a bitmap there as JPEG, and getFileRezie measures an image, downsamples
 * it when its longer side passes MAX_UPLOAD_SIDE and writes the result through writeBitmap2File.
 */
package com.quamedor.onedollar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quamedor.onedollar.application.OneDollarApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final int MAX_UPLOAD_SIDE = 1024;

    /**
     * A new file name in the app's cache folder.
     */
    public static File newFile(Context context, String prefix, String suffix) {
        // The millisecond timestamp keeps names apart, but two calls with the same prefix and
        // suffix in the same millisecond get the same file.
        return new File(context.getCacheDir(), prefix + System.currentTimeMillis() + suffix);
    }

    /**
     * Writes the bitmap as a JPEG file in the cache folder and returns its path.
     */
    public static String writeBitmap2File(Bitmap bitmap) {
        File file = newFile(OneDollarApplication.getInstance(), "bitmap_", ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when writing threw, so callers check that the file exists, as
        // getFileRezie does.
        return file.getPath();
    }

    /**
     * The picture to upload: a JPEG copy whose longer side is at most 1024 px, or the file itself
     * when it is small enough or cannot be decoded.
     */
    public static File getFileRezie(File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read here; when the file can't be decoded, outWidth and outHeight are
        // -1, so side is -1 and the file is returned as is.
        BitmapFactory.decodeFile(file.getPath(), options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= MAX_UPLOAD_SIDE) {
            return file;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the scaled side fits: for side 3000 the checks see 3000,
        // then 1500, then 750 at inSampleSize 4, where the loop stops.
        while (side / options.inSampleSize > MAX_UPLOAD_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        File resized = new File(writeBitmap2File(bitmap));
        bitmap.recycle();
        return resized.exists() ? resized : file;
    }
}
