/*
 * Packs the source and destination file paths into an explicit Intent for the crop screen, which
 * the caller then starts. Both paths are fixed at construction, so every call to getIntent
 * produces the same extras.
 */
package com.quamedor.onedollar.cropimage;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the Intent that starts the app's crop screen, cropimage.CropImage. The screen crops the
 * image at EXTRA_IMAGE_PATH to a square and writes it to EXTRA_OUTPUT_PATH; on RESULT_OK the result's
 * action is "file://" + that output path.
 */
public class CropImageIntentBuilder {
    public static final String EXTRA_IMAGE_PATH = "image-path";
    public static final String EXTRA_OUTPUT_PATH = "output-path";

    private final String mImagePath;
    private final String mOutputPath;

    public CropImageIntentBuilder(String imagePath, String outputPath) {
        mImagePath = imagePath;
        mOutputPath = outputPath;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent();
        // The screen is named by a class string resolved in the caller's package, so the Intent
        // stays explicit without referring to the CropImage class in code.
        intent.setClassName(context, "com.quamedor.onedollar.cropimage.CropImage");
        intent.putExtra(EXTRA_IMAGE_PATH, mImagePath);
        intent.putExtra(EXTRA_OUTPUT_PATH, mOutputPath);
        return intent;
    }
}
