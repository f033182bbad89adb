/*
 * Feeds a RecyclerView with one thumbnail per Photo, loaded with Universal Image Loader either
 * from a remote URL or from a local file path. The whole list is swapped in through
 * updateListImageUpload, and rows with no image string show a camera icon instead. Local files are
 * rotated after loading to match their EXIF orientation. Because holders are recycled between
 * positions, every branch first resets the view's rotation. Taps on the image go to the
 * IDollarOnItemClick listener with the row's position.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ListImageUploadAdapter extends RecyclerView.Adapter<ListImageUploadAdapter.ViewHolder> {

        private Context mContext;
        /**
         * Null until updateListImageUpload is first called, and getItemCount treats null as zero
         * rows. The caller's list is kept by reference, so edits made to it later show up only
         * after another notify.
         */
        private ArrayList<Photo> mListImageUpload;
        private IDollarOnItemClick listener;

        public ListImageUploadAdapter(Context mContext, IDollarOnItemClick listener) {
            this.mContext = mContext;
            this.listener = listener;
        }

        /**
         * Replaces the whole list and redraws every row. Passing null empties the adapter, because
         * getItemCount then returns 0.
         */
        public void updateListImageUpload(ArrayList<Photo> mListImageUpload) {
            this.mListImageUpload = null;
            this.mListImageUpload = mListImageUpload;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing viewGroup with attachToRoot false resolves the row's layout params against
            // the RecyclerView but leaves attaching the row to the RecyclerView itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_image_upload, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // RecyclerView only binds positions below getItemCount, which is 0 while the list is
            // null, so the list is non-null here.
            final Photo photo = mListImageUpload.get(position);

            // A null or empty image string skips both loaders and falls through to the placeholder
            // branch at the end.
            if (!TextUtils.isEmpty(photo.getImage())) {
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // A string CommonUtil accepts as a URL goes to the loader unchanged. Anything else
                // is treated as a filesystem path.
                if (CommonUtil.isUrlValid(photo.getImage())) {
                    // Clears any rotation left on a recycled holder that last showed a rotated
                    // local file.
                    holder.mImageView.setRotation(0);
                    ImageLoader.getInstance().displayImage(photo.getImage(), holder.mImageView, PhotoUtils.getDisplayImageOptionRectangle());

                    int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.activity_sell_item_image_product_padding);
                    holder.mImageView.setPadding(0, 0, 0, 0);
                } else {
                    holder.mImageView.setRotation(0);
                    ImageLoader.getInstance().displayImage("file://" + photo.getImage(), holder.mImageView, PhotoUtils.getDisplayImageOptionRectangle(), new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Rotate the preview according to the local file's EXIF orientation
                            try {
                                // The EXIF tag is read from the file on disk because the decoded
                                // Bitmap carries no EXIF data. This runs only once loading has
                                // completed.
                                File fileImage = new File(photo.getImage());
                                if (fileImage.exists()) {
                                    ExifInterface exif = new ExifInterface(fileImage.getAbsolutePath());
                                    // A missing tag defaults to ORIENTATION_NORMAL, which reaches
                                    // the default case and keeps the rotation of 0 set before
                                    // loading. For example, ORIENTATION_ROTATE_90 turns the view
                                    // 90 degrees clockwise.
                                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    // Mirrored and transposed orientations also land in the
                                    // default case and are shown unrotated.
                                    switch (orientation) {
                                        case ExifInterface.ORIENTATION_ROTATE_90:
                                            holder.mImageView.setRotation(90);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_180:
                                            holder.mImageView.setRotation(180);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_270:
                                            holder.mImageView.setRotation(270);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (IOException e) {
                                Log.d("EditUserProfileActivity", "IOException", e);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                    holder.mImageView.setPadding(0, 0, 0, 0);
                }
            } else {
                // The placeholder row uses CENTER_INSIDE, which keeps the camera icon at its own
                // size inside the cell rather than stretching it as FIT_XY would.
                holder.mImageView.setRotation(0);
                holder.mImageView.setImageResource(R.mipmap.ic_camera);
                holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.mImageView.setPadding(0, 0, 0, 0);
            }

            // Stores the bound position on the row layout, so code that holds only the view can
            // recover its index.
            holder.mRlRowImageUpload.setTag(position);
            // The listener is replaced on each bind, so the position it captures is the one this
            // holder was last bound to.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });

        }

        @Override
        public int getItemCount() {
            return mListImageUpload == null ? 0 : mListImageUpload.size();
        }

        /**
         * Holds the views looked up once per inflated row, so binding does not repeat
         * findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImageView;
            private RelativeLayout mRlRowImageUpload;

            public ViewHolder(final View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(R.id.imv_image_upload);
                mRlRowImageUpload = (RelativeLayout) itemView.findViewById(R.id.rlRowImageUpload);
            }
        }
    }
