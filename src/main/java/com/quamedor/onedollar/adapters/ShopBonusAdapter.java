/*
 * Shows ProductItem cards in a RecyclerView, each inflated from item_cart_bottom_sheet. The cards
 * show the same fields as ShopProductItemAdapter and take that adapter's listener type. Typefaces
 * are fetched from the application once at construction and applied on every bind. appendData
 * grows the list, creating it on first use, while setData replaces it. Each card shows reward
 * tokens, a discount percentage, and a price taken from the first Unique or else from the item's
 * total buying price. Taps on the buy area and on the image go to the listener.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ShopBonusAdapter extends RecyclerView.Adapter<ShopBonusAdapter.RecyclerViewHolder> {
	
	private List<ProductItem> mProductItems;
	private Context mContext;
	private Typeface typeface;
	private Typeface typefaceLatoMedium;
	/**
	 * Typed as ShopProductItemAdapter's listener, so one implementation can serve both adapters;
	 * it may be null, in which case taps do nothing.
	 */
	private ShopProductItemAdapter.ShopProductItemAdapterListener mListener;
	
	public ShopBonusAdapter(Context context, ShopProductItemAdapter.ShopProductItemAdapterListener listener) {
		
		mContext = context;
		mListener = listener;
		typeface = OneDollarApplication.getInstance().getFaceNeon();
		typefaceLatoMedium = OneDollarApplication.getInstance().getFaceLatoMedium();
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		//Inflate the layout, initialize the View Holder
		View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_bottom_sheet, parent, false);
		return new RecyclerViewHolder(itemview);
	}

	/**
	 * If setData was given a list, addAll writes into that same caller-owned list, which must
	 * therefore be modifiable.
	 */
	public void appendData(List<ProductItem> productItems) {
		
		if (mProductItems == null) {
			
			mProductItems = new ArrayList<ProductItem>();
		}

		mProductItems.addAll(productItems);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Stores the reference as given; null shows no cards and makes a later appendData start a new
	 * list.
	 */
	public void setData(List<ProductItem> productItems) {

		mProductItems = productItems;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null when there is no list; an out-of-range position goes straight to List.get.
	 */
	public ProductItem getItem(int position) {
		
		return mProductItems != null ? mProductItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position) {
		
		// Set on every bind because the holder is built in onCreateViewHolder without them.
		holder.tvRewards.setTypeface(typeface);
		holder.tvPrice.setTypeface(typefaceLatoMedium);
		
		final ProductItem item = getItem(position);
		if (item != null) {
			
			String strImageUrl = null;
			if (item.getPhotos() != null && item.getPhotos().size() > 0) {
				
				strImageUrl = item.getPhotos().get(0).getImage();
			}
			
			// The placeholder goes in first, and the previous item's pending load is cleared, so a
			// recycled view never keeps or later gets the previous item's image when this item has
			// no photo URL.
			Glide.clear(holder.imvImage);
			holder.imvImage.setImageResource(R.drawable.ic_launcher);
			if (!TextUtils.isEmpty(strImageUrl)) {
				
				Glide.with(mContext).load(strImageUrl).into(holder.imvImage);
			}
			
			holder.tvRewards.setText("$" + CommonUtil.formatFloat(item.getRewardTokens()));
			
			// The discount is the buying price's change against the retail price, in percent,
			// truncated to an int. For example, buying 40 and retail 20 gives (40 - 20) / 20 * 100
			// = 100, shown as "100%".
			int discount = (int) ((item.getBuyingPrice() - item.getRetailPrice()) / item.getRetailPrice() * 100);
			
			if (discount != 0) {

				holder.tvDiscount.setVisibility(View.VISIBLE);
				holder.tvDiscount.setText(discount + "%");
			}
			else {

				// INVISIBLE rather than GONE keeps the badge's space, so cards with and without a
				// discount lay out alike.
				holder.tvDiscount.setVisibility(View.INVISIBLE);
			}
			
			// The first Unique's total price takes precedence, and the item's own total buying
			// price is the fallback.
			if (item.getUniques() != null && item.getUniques().size() > 0 && item.getUniques().get(0) != null) {
				
				Unique unique = item.getUniques().get(0);
				holder.tvPrice.setText("USD " + CommonUtil.formatFloatForShopProduct(unique.getTotalPrice()));
			}
			else {
				
				holder.tvPrice.setText("USD " + CommonUtil.formatFloatForShopProduct(item.getTotalBuyingPrice()));
			}
			
			// Listeners are reattached on each bind so a recycled holder forwards the item it
			// currently shows.
			holder.rlBuy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mListener != null) {
						
						mListener.onBuyingClick(item);
					}
				}
			});
			
			holder.imvImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if (mListener != null) {
						
						mListener.onItemClick(item);
						
						// The analytics event is logged only when a listener exists, after the tap
						// has been forwarded.
						AnalyticsLog.logEvent(mContext, "HS_SHOP_tap_thumbnail", "HS_SHOP_tap_thumbnail");
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		
		return mProductItems != null ? mProductItems.size() : 0;
	}

	public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
		
		public SquareImageView imvImage;
		public TextView tvPrice;
		public TextView tvDiscount;
		public TextView tvRewards;
		public RelativeLayout rlBuy;
		
		public RecyclerViewHolder(View itemView) {
			
			super(itemView);
			
			imvImage = itemView.findViewById(R.id.imv_image);
			tvPrice = itemView.findViewById(R.id.tv_price);
			tvDiscount = itemView.findViewById(R.id.tv_discount_percent);
			tvRewards = itemView.findViewById(R.id.tv_rewards);
			rlBuy = itemView.findViewById(R.id.rl_buy);
		}
	}
	
	public interface ShopProductItemAdapterListener {
		
		void onBuyingClick(ProductItem productItem);
		void onItemClick(ProductItem productItem);
	}
}
