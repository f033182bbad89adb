/*
 * Shows ProductItem entries in an AdapterView, each row inflated from item_shop_product and cached
 * in a ViewHolderProduct tag. Typefaces fetched from the application are set once, when a row is
 * first inflated. Binding clears any pending Glide load and then loads the first photo. It shows
 * reward tokens, a signed discount percentage and a price from the first Unique or the item's
 * total buying price. Taps on the buy area and the image go to an optional listener, and image
 * taps also log an analytics event. appendData adds to the list and setData replaces it.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.views.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class ShopProductItemAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<ProductItem> mProductItems;
	private ShopProductItemAdapterListener mListener;
	private Typeface typeface;
	private Typeface typefaceLatoMedium;
	
	public ShopProductItemAdapter(Context context, ShopProductItemAdapterListener listener) {
		
		mContext = context;
		mListener = listener;
		typeface = OneDollarApplication.getInstance().getFaceNeon();
		typefaceLatoMedium = OneDollarApplication.getInstance().getFaceLatoMedium();
	}

	/**
	 * On first use this creates a new list. Otherwise addAll writes into whatever list setData
	 * stored, which the caller still holds.
	 */
	public void appendData(List<ProductItem> productItems) {
		
		if (mProductItems == null) {
			
			mProductItems = new ArrayList<ProductItem>();
		}

		mProductItems.addAll(productItems);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Null is allowed and shows no rows.
	 */
	public void setData(List<ProductItem> productItems) {

		mProductItems = productItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mProductItems != null ? mProductItems.size() : 0;
	}

	@Override
	public ProductItem getItem(int position) {
		
		// Null only when no list is set; index bounds are left to List.get.
		return mProductItems != null ? mProductItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		// The position serves as the id, so ids shift when the list is replaced or appended to in
		// the middle.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolderProduct viewHolderProduct;
		if (convertView == null) {
			
			// Inflated with no parent view, unlike the RecyclerView counterpart, which inflates
			// against its parent.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shop_product, null);
			
			viewHolderProduct = new ViewHolderProduct();
			viewHolderProduct.imvImage = convertView.findViewById(R.id.imv_image);
			viewHolderProduct.tvPrice = convertView.findViewById(R.id.tv_price);
			viewHolderProduct.tvDiscount = convertView.findViewById(R.id.tv_discount_percent);
			viewHolderProduct.tvRewards = convertView.findViewById(R.id.tv_rewards);
			viewHolderProduct.rlBuy = convertView.findViewById(R.id.rl_buy);
			
			// Fonts set here persist on the recycled row, so binding does not set them again.
			viewHolderProduct.tvRewards.setTypeface(typeface);
			viewHolderProduct.tvPrice.setTypeface(typefaceLatoMedium);
			
			convertView.setTag(viewHolderProduct);
		}
		else {
			
			viewHolderProduct = (ViewHolderProduct) convertView.getTag();
		}

		final ProductItem item = getItem(position);
		// A missing item leaves the recycled row showing its earlier content.
		if (item == null) {
			return convertView;
		}

		String strImageUrl = null;
		if (item.getPhotos() != null && item.getPhotos().size() > 0) {
			
			strImageUrl = item.getPhotos().get(0).getImage();
		}
		
		// The placeholder goes in first, and the previous item's pending load is cleared, so a
		// recycled row never keeps or later gets the previous item's image when this item has no
		// photo URL.
		Glide.clear(viewHolderProduct.imvImage);
		viewHolderProduct.imvImage.setImageResource(R.drawable.ic_launcher);
		if (!TextUtils.isEmpty(strImageUrl)) {
			
			Glide.with(mContext).load(strImageUrl).into(viewHolderProduct.imvImage);
		}
		
		viewHolderProduct.tvRewards.setText("$" + CommonUtil.formatFloat(item.getRewardTokens()));
		
		// Truncated percent change from retail to buying price: buying 40 with retail 20 gives
		// 100, shown as "100%"; equal prices give 0, which hides the badge.
		int discount = (int) ((item.getBuyingPrice() - item.getRetailPrice()) / item.getRetailPrice() * 100);
		
		if (discount != 0) {

			viewHolderProduct.tvDiscount.setVisibility(View.VISIBLE);
			viewHolderProduct.tvDiscount.setText(discount + "%");
		}
		else {

			// Both branches set visibility since a recycled row may carry the previous item's
			// state.
			viewHolderProduct.tvDiscount.setVisibility(View.INVISIBLE);
		}
		
		// The first Unique, when present and non-null, supplies the price, and getTotalBuyingPrice
		// is the fallback.
		if (item.getUniques() != null && item.getUniques().size() > 0 && item.getUniques().get(0) != null) {
			
			Unique unique = item.getUniques().get(0);
			viewHolderProduct.tvPrice.setText("USD " + CommonUtil.formatFloatForShopProduct(unique.getTotalPrice()));
		}
		else {
			
			viewHolderProduct.tvPrice.setText("USD " + CommonUtil.formatFloatForShopProduct(item.getTotalBuyingPrice()));
		}
		
		// Rebound per bind so a recycled row reports the item now at its position.
		viewHolderProduct.rlBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mListener != null) {
					
					mListener.onBuyingClick(item);
				}
			}
		});
		
		viewHolderProduct.imvImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (mListener != null) {
					
					mListener.onItemClick(item);
					
					// Uses the same event name as ShopBonusAdapter, so thumbnail taps from both
					// lists are counted together.
					AnalyticsLog.logEvent(mContext, "HS_SHOP_tap_thumbnail", "HS_SHOP_tap_thumbnail");
				}
			}
		});
		
		return convertView;
	}
	
	public class ViewHolderProduct {

		public SquareImageView imvImage;
		public TextView tvPrice;
		public TextView tvDiscount;
		public TextView tvRewards;
		public RelativeLayout rlBuy;
	}
	
	/**
	 * ShopBonusAdapter's constructor also takes this interface, so one implementation can handle
	 * taps from both lists.
	 */
	public interface ShopProductItemAdapterListener {
		
		void onBuyingClick(ProductItem productItem);
		void onItemClick(ProductItem productItem);
	}
}
