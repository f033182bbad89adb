/*
 * Helpers for picking and showing photos: choosePhoto and capturePhoto start the gallery or the
 * camera for a result, getPhotoPath turns a gallery result into a local file path, and the two
 * option builders set up Universal Image Loader for plain and round images. For the camera, the
 * caller must keep the path that capturePhoto returns, since the photo is written to that file.
 */
package com.quamedor.onedollar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUtils {
    public static DisplayImageOptions getDisplayImageOptionRectangle() {
        // RGB_565 uses two bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public static DisplayImageOptions getDisplayImageOptionCircle() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).build();
    }

    /**
     * Opens the gallery; the picked image comes back to onActivityResult as the data's Uri.
     */
    public static void choosePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the camera to write a new file, shared through the manifest's FileProvider; returns
     * that file's path.
     */
    public static String capturePhoto(Activity activity, int requestCode) {
        File file = FileUtils.newFile(activity, "photo_", ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws unless the cache folder is among the provider's shared paths and
        // this authority matches the provider declared in the manifest.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file.getPath();
    }

    /**
     * The local path of a picked image: a file Uri's own path, else a copy of its content.
     */
    public static String getPhotoPath(Context context, Intent data) {
        Uri uri = data.getData();
        // A null Uri gives null, and a file Uri is already local, so its own path is used
        // directly.
        if (uri == null || "file".equals(uri.getScheme())) {
            return uri == null ? null : uri.getPath();
        }
        // Any other scheme, such as content, is copied into a picked_*.jpg cache file whatever the
        // real image format is; any failure during the copy returns null.
        File file = FileUtils.newFile(context, "picked_", ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
