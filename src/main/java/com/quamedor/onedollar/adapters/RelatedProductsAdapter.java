/*
 * Shows a list of Result products as image-only tiles sized by a shared LayoutParams object, 120
 * by 120 pixels unless setImageSize changes it. Each bind loads the first photo with Glide or
 * falls back to dollar_icon. A tap anywhere on the tile passes that product to the listener given
 * to the constructor. setData swaps the list, redraws, and logs each product id.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.models.Result;

import java.util.List;

public class RelatedProductsAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater inflater;
	private List<Result> mProducts;
	private RelativeLayout.LayoutParams paramsImageView;
	private RelatedProductsAdapterListener mListener;

	public RelatedProductsAdapter(Context context, List<Result> products, RelatedProductsAdapterListener listener) {
		
		mContext = context;
		inflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProducts = products;
		mListener = listener;

		// RelativeLayout.LayoutParams sizes are in pixels. The same instance is shared by every
		// tile.
		paramsImageView = new RelativeLayout.LayoutParams(120, 120);
	}
	
	/**
	 * Takes effect as rows rebind after notifyDataSetChanged, because getView reapplies
	 * paramsImageView on each bind.
	 */
	public void setImageSize(int width, int height) {
		
		paramsImageView = new RelativeLayout.LayoutParams(width, height);
		notifyDataSetChanged();
	}
	
	/**
	 * The logging loop walks mProducts, so the list passed here must not be null.
	 */
	public void setData(List<Result> products) {

		mProducts = products;
		notifyDataSetChanged();
		for (Result product : mProducts) {
			Log.e("RelatedProductsAdapter", "--: " + product.getId());
		}
	}

	@Override
	public int getCount() {
		
		return mProducts == null ? 0 : mProducts.size();
	}

	@Override
	public Result getItem(int i) {
		
		// Gives null for both a null and an empty list; getView then leaves the tile untouched.
		return mProducts == null || mProducts.size() == 0 ? null : mProducts.get(i);
	}

	@Override
	public long getItemId(int i) {
		
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		ViewHolder viewHolder;
		if (view == null) {
			
			// Inflated with no parent, so the item layout's root layout attributes are not
			// resolved against the list.
			view = inflater.inflate(R.layout.item_order_related_product, null);
			viewHolder = new ViewHolder();
			viewHolder.imvProductImage = view.findViewById(R.id.image);
			view.setTag(viewHolder);
		}
		else {
			
			viewHolder = (ViewHolder) view.getTag();
		}

		final Result product = getItem(i);
		if (product != null) {

			// Reapplied on every bind so recycled tiles pick up a size changed by setImageSize.
			viewHolder.imvProductImage.setLayoutParams(paramsImageView);

			if (product.getPhotos() != null && product.getPhotos().size() > 0) {

				Glide.with(mContext).load(product.getPhotos().get(0).getImage()).into(viewHolder.imvProductImage);
			}
			else {

				viewHolder.imvProductImage.setImageResource(R.drawable.dollar_icon);
			}

			// Rebound each time so a recycled tile reports the product it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null) {

						mListener.onItemClick(product);
					}

				}
			});
		}
		return view;
	}
	
	class ViewHolder {
		
		ImageView imvProductImage;
	}

	public interface RelatedProductsAdapterListener {

		void onItemClick(Result item);
	}
}
