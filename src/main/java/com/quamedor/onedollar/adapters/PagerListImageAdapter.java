/*
 * Creates one ImageView per page on demand, loads the photo's image into it with the shared
 * rectangle options and uses the view itself as the page key.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One page per product photo, each an image filling the pager.
 */
public class PagerListImageAdapter extends PagerAdapter {
    private Context mContext;
    private List<Photo> mPhotos;

    public PagerListImageAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Photo> photos) {
        // No notifyDataSetChanged is called here, so a pager already showing pages updates only
        // when the caller notifies it.
        mPhotos = photos;
    }

    @Override
    public int getCount() {
        // A null list gives no pages.
        return mPhotos == null ? 0 : mPhotos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        // Centre crop fills the page and trims the photo's longer side.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(mPhotos.get(position).getImage(), imageView,
                PhotoUtils.getDisplayImageOptionRectangle());
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the view it added, which destroyItem then removes.
        return view == object;
    }
}
