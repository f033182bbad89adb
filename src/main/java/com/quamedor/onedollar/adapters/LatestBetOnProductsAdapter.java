/*
 * Shows products as image tiles, loading each product's first photo with Glide at a size that
 * setImageSize can change. Taps are reported through the adapter's own listener with the tapped
 * item rather than a position. setData and setImageSize both refresh the list.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.models.ProductBetLatestItem;

import java.util.List;

public class LatestBetOnProductsAdapter extends BaseAdapter {

    private List<ProductBetLatestItem> latestItems;
    private Context mContext;
    private LayoutInflater inflater;
    private RelativeLayout.LayoutParams paramsImageView;

    private LatestBetOnProductsAdapterListener mListener;

    public LatestBetOnProductsAdapter(Context context, List<ProductBetLatestItem> data, LatestBetOnProductsAdapterListener listener) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        latestItems = data;
        mListener = listener;
        // Default tile size of 120 by 120 pixels until setImageSize is called.
        paramsImageView = new RelativeLayout.LayoutParams(120, 120);
    }

    /**
     * Width and height are in pixels, as RelativeLayout.LayoutParams takes them; the new params
     * reach each row as it is rebound.
     */
    public void setImageSize(int width, int height){
        paramsImageView = new RelativeLayout.LayoutParams(width, height);
        notifyDataSetChanged();
    }

    public void setData(List<ProductBetLatestItem> data) {
        this.latestItems = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return latestItems == null ? 0 : latestItems.size();
    }

    @Override
    public ProductBetLatestItem getItem(int i) {
        // An empty or missing list gives null here instead of an index error, and getView then
        // skips binding.
        return latestItems == null || latestItems.size() == 0 ? null : latestItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_order_related_product, null);
            viewHolder = new ViewHolder();
            viewHolder.imvProductImage = (ImageView) view.findViewById(R.id.image);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final ProductBetLatestItem item = getItem(i);
        if (item != null) {
            // Applied on every bind so rows built before a setImageSize call pick up the new size
            // when recycled.
            viewHolder.imvProductImage.setLayoutParams(paramsImageView);
            if (item.photos != null && item.photos.size() > 0) {
                Glide.with(mContext).load(item.photos.get(0).getImage()).into(viewHolder.imvProductImage);
            } else {
                // Clearing first cancels any Glide load still pending for this recycled view, so
                // an earlier product's photo cannot replace the placeholder afterwards.
                Glide.clear(viewHolder.imvProductImage);
                viewHolder.imvProductImage.setImageResource(R.drawable.dollar_icon);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, taps do nothing.
                    if (mListener != null) {
                        mListener.onItemClick(item);
                    }
                }
            });
        }

        return view;
    }

    class ViewHolder {
        ImageView imvProductImage;
    }

    /**
     * Callback that receives the tapped product itself rather than its position.
     */
    public interface LatestBetOnProductsAdapterListener {
        void onItemClick(ProductBetLatestItem item);
    }
}
