/*
 * Decodes the image reduced by a power of two, cuts the largest centred square and keeps it in
 * mCropped until save or cancel. A missing path or an unreadable file ends the screen with
 * RESULT_CANCELED.
 */
package com.quamedor.onedollar.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quamedor.onedollar.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The crop screen started by CropImageIntentBuilder: shows the centre square of the image at
 * EXTRA_IMAGE_PATH and, on save, writes it as a JPEG to EXTRA_OUTPUT_PATH and returns RESULT_OK
 * with "file://" + that path as the result's action.
 */
public class CropImage extends NoSearchActivity implements View.OnClickListener {
	/**
	 * The image is decoded at the largest power-of-two reduction that keeps its shorter side at
	 * least this many pixels.
	 */
	private static final int MIN_SIDE = 1024;

	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCropped = cropSquare(getIntent().getStringExtra(CropImageIntentBuilder.EXTRA_IMAGE_PATH));
		if (mCropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.activity_crop_image);
		((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(mCropped);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	private Bitmap cropSquare(String imagePath) {
		if (imagePath == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first decode reads only the size, not the pixels.
		BitmapFactory.decodeFile(imagePath, options);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// For a 4000 by 3000 image the short side is 3000: 3000/2 = 1500 still reaches 1024, so
		// the sample size becomes 2; 3000/4 = 750 does not, so it stays 2 and the image decodes at
		// 2000 by 1500.
		while (shortSide / (options.inSampleSize * 2) >= MIN_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// At 2000 by 1500 the square is 1500 wide, starting at x = 250 and y = 0.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			String outputPath = getIntent().getStringExtra(CropImageIntentBuilder.EXTRA_OUTPUT_PATH);
			try {
				FileOutputStream out = new FileOutputStream(outputPath);
				// JPEG quality is 90; a failed write returns RESULT_CANCELED, and the screen still
				// closes.
				mCropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				setResult(RESULT_OK, new Intent("file://" + outputPath));
			} catch (IOException e) {
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
