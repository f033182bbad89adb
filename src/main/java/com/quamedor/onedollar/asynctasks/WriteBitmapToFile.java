/*
 * Writes a bitmap to a file off the main thread and reports the outcome to a listener on the main
 * thread. doInBackground saves the path from FileUtils and recycles the bitmap, and onPostExecute
 * then passes the result and that path to the listener.
 */
package com.quamedor.onedollar.asynctasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.quamedor.onedollar.enums.AsynTaskStyle;
import com.quamedor.onedollar.utils.FileUtils;

import java.io.File;

public class WriteBitmapToFile extends AsyncTask<String, String, AsynTaskStyle> {
	private static final String TAG = WriteBitmapToFile.class.getName();
	private Bitmap mBitmap;
	private String mFilePath;
	private IReponseWriteBitmapToFile mIReponseWriteBitmapToFile;

	public interface IReponseWriteBitmapToFile {
		void onReponse(AsynTaskStyle result, String url);
	}

	public WriteBitmapToFile(Bitmap bitmap, IReponseWriteBitmapToFile responseListener) {
		this.mBitmap = bitmap;
		this.mIReponseWriteBitmapToFile = responseListener;
	}

	@Override
	protected AsynTaskStyle doInBackground(String... params) {
		if (mBitmap != null) {
			mFilePath = FileUtils.writeBitmap2File(mBitmap);
			Log.d(TAG, mFilePath);
			File file = new File(mFilePath);
			// Recycle
			try {
		        // The bitmap is recycled after writing, so the caller's bitmap cannot be used once
		        // the task runs; the isRecycled check avoids recycling it twice.
		        if (!mBitmap.isRecycled()) {
		            mBitmap.recycle();
		        }
			} catch (Exception ex) {
	            Log.d("Bitmap Recycle", "Bitmap Recycle", ex);
	        }
	        
			// Success depends only on whether a file exists at the returned path.
			if (file.exists()) {
				return AsynTaskStyle.SUCCESS;
			} else {
				return AsynTaskStyle.ERROR;
			}
		}
		// With no bitmap, mFilePath stays null, so the listener receives a null path.
		return AsynTaskStyle.ERROR;
	}

	@Override
	protected void onPostExecute(AsynTaskStyle result) {
		if (mIReponseWriteBitmapToFile != null) {
			mIReponseWriteBitmapToFile.onReponse(result, mFilePath);
		}
	}

}
