package com.quamedor.onedollar.cropimage.gallery;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
