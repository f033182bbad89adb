/*
 * Builds the crop request for a photo, with the photo's path as the source and a fresh timestamped
 * crop_*.jpg file in the cache folder as the destination.
 */
package com.quamedor.onedollar.utils;

import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.cropimage.CropImageIntentBuilder;

public class ImageUtils {
    /**
     * A square crop of the photo at photoPath, written to a new file in the cache folder.
     */
    public static CropImageIntentBuilder getCropImageIntentBuilder(String photoPath) {
        return new CropImageIntentBuilder(photoPath,
                FileUtils.newFile(OneDollarApplication.getInstance(), "crop_", ".jpg").getPath());
    }
}
