/*
 * Shows a list of OrderHistory records as rows. Each row inflates item_order_history only when no
 * recycled view is given, and keeps its child views in a ViewHolder stored as the row's tag.
 * getView formats each order's creation date, amount, reward tokens, variation, store, expected
 * delivery and first photo, and hides the optional text views when they have nothing to show. Taps
 * on the shipping address and on the product image go to the listener given to setListener. The
 * click handlers read mListener at tap time, so the listener can be set or replaced after rows are
 * bound. setData swaps the list and redraws.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.models.OrderHistory;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderHistoryAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Can be null, which getCount treats as zero rows; setData stores the caller's list by
	 * reference.
	 */
	private List<OrderHistory> mOrderHistories;
	private OrderHistoryAdapterListener mListener;
	/**
	 * Built once and reused for every row: pattern "MMM dd, yyyy" gives a short month name, a
	 * two-digit day and a four-digit year.
	 */
	private SimpleDateFormat simpleDateFormat;
	
	public OrderHistoryAdapter(Context context, List<OrderHistory> orderHistories) {
		
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOrderHistories = orderHistories;
		simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
	}
	
	public void setListener(OrderHistoryAdapterListener listener) {
		
		mListener = listener;
	}
	
	/**
	 * Passing null empties the view, because getCount then returns 0.
	 */
	public void setData(List<OrderHistory> histories) {
		
		mOrderHistories = histories;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {

		return mOrderHistories != null ? mOrderHistories.size() : 0;
	}

	@Override
	public OrderHistory getItem(int position) {
		
		// Returns null only when there is no list at all; an index outside the list is passed
		// straight to List.get.
		return mOrderHistories != null ? mOrderHistories.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		// The row position doubles as the id, so an id names a different order after setData
		// reorders or replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.item_order_history, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvOrderPlaced = convertView.findViewById(R.id.tv_order_placed);
			viewHolder.tvAmount = convertView.findViewById(R.id.tv_amount);
			viewHolder.tvSize = convertView.findViewById(R.id.tv_size);
			viewHolder.tvRewardsEarned = convertView.findViewById(R.id.tv_rewards_earned);
			viewHolder.tvTitle = convertView.findViewById(R.id.tv_title);
			viewHolder.tvStore = convertView.findViewById(R.id.tv_store);
			viewHolder.tvShipAddress = convertView.findViewById(R.id.tv_ship_address);
			viewHolder.tvEstimatedDelivery = convertView.findViewById(R.id.tv_estimation_delivery);
			viewHolder.imvProductImage = convertView.findViewById(R.id.imv_product_image);
			
			// OR-ing onto the current flags adds underlining without dropping any existing paint
			// flags. Because it is done only at inflation, recycled rows keep it.
			viewHolder.tvShipAddress.setPaintFlags(viewHolder.tvShipAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			convertView.setTag(viewHolder);
		}
		else {
			
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final OrderHistory orderItem = getItem(position);
		// With no item, the row is returned as it stands and keeps whatever a recycled row last
		// showed.
		if (orderItem == null) {
			
			return convertView;
		}
		
		// The stored timestamp is parsed with pattern "yyyy-MM-dd'T'HH:mm" and then reformatted
		// with simpleDateFormat for display.
		Date creationDate = CommonUtil.convertDateFromString(orderItem.getCreation_date(), "yyyy-MM-dd'T'HH:mm");
		String strOrderPlaced = simpleDateFormat.format(creationDate);
		viewHolder.tvOrderPlaced.setText(strOrderPlaced);
		
		viewHolder.tvAmount.setText("$" + CommonUtil.formatFloat(orderItem.getAmount()));
		
		// Both branches set visibility because a recycled row may still be hidden or shown from
		// its previous order.
		if (orderItem.getRewardTokens() != 0) {
			
			// The formatted token amount, prefixed with "$", fills the placeholder in the
			// earned_rewards string resource.
			String strEarnedRewards = mContext.getString(R.string.earned_rewards, "$" + CommonUtil.formatFloat(orderItem.getRewardTokens()));
			viewHolder.tvRewardsEarned.setText(strEarnedRewards);
			viewHolder.tvRewardsEarned.setVisibility(View.VISIBLE);
		}
		else {
			
			viewHolder.tvRewardsEarned.setVisibility(View.GONE);
		}
		
		viewHolder.tvTitle.setText(orderItem.getProduct_obj().getTitle());
		
		// An empty variation string hides the size line rather than showing a blank one.
		String strVariation = orderItem.getVariationString(orderItem.getVariation());
		if (!TextUtils.isEmpty(strVariation)) {
			
			viewHolder.tvSize.setText(strVariation);
			viewHolder.tvSize.setVisibility(View.VISIBLE);
		}
		else {
			
			viewHolder.tvSize.setVisibility(View.GONE);
		}
		
		viewHolder.tvStore.setText("Store: " + orderItem.getProduct_obj().getStore());

		// A fresh listener is attached on each bind and captures this position's order, so a
		// recycled row reports its current order, not the one it showed before.
		viewHolder.tvShipAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (mListener != null) {
					
					mListener.onShippingAddressClick(orderItem);
				}
			}
		});
		
		// An empty result from getShippingDate hides the "Arriving by" line.
		String strExpectedDelivery = CommonUtil.getShippingDate(orderItem.getProduct_obj().getShipping(), false);
		if (!TextUtils.isEmpty(strExpectedDelivery)) {
			
			viewHolder.tvEstimatedDelivery.setText("Arriving by " + strExpectedDelivery);
			viewHolder.tvEstimatedDelivery.setVisibility(View.VISIBLE);
		}
		else {
			
			viewHolder.tvEstimatedDelivery.setVisibility(View.GONE);
		}

		// Only the first photo is used. A product with a null or empty photo list shows the
		// launcher icon instead.
		if (orderItem.getProduct_obj().getPhotos() != null && orderItem.getProduct_obj().getPhotos().size() > 0) {
			
			ImageLoader.loadImageFromURL(mContext, viewHolder.imvProductImage, orderItem.getProduct_obj().getPhotos().get(0).getImage(), R.drawable.ic_launcher);
		}
		else {
			
			ImageLoader.loadImageFromRes(mContext, viewHolder.imvProductImage, R.drawable.ic_launcher);
		}
		
		viewHolder.imvProductImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (mListener != null) {
					
					mListener.onProductClick(orderItem);
				}
			}
		});
		
		return convertView;
	}
	
	public static class ViewHolder {
		
		TextView tvOrderPlaced;
		TextView tvAmount;
		TextView tvSize;
		TextView tvRewardsEarned;
		TextView tvTitle;
		TextView tvStore;
		TextView tvShipAddress;
		TextView tvEstimatedDelivery;
		ImageView imvProductImage;
	}
	
	public interface OrderHistoryAdapterListener {
		
		void onProductClick(OrderHistory orderHistory);
		void onShippingAddressClick(OrderHistory orderHistory);
	}
}
