package com.quamedor.onedollar.cropimage.gallery;

import android.net.Uri;

import java.util.HashMap;

/**
 * Indexed view over IImage entries that is released with close().
 */
public interface IImageList {

	// Return the number of images in the container.
	int getCount();

	/**
	 * Gets the image at the specified index.
	 */
	IImage getImageAt(int i);

	HashMap<String, String> getBucketIds();

	boolean removeImageAt(int i);

	void close();

	boolean removeImage(IImage image);

	IImage getImageForUri(Uri uri);

	boolean isEmpty();

	int getImageIndex(IImage img);
}
