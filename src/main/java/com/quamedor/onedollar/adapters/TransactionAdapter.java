/*
 * Binds a list of top-up transactions to list rows through the platform's view recycling. Data
 * comes in through the constructor or setData, which swaps the list and redraws. getCount and
 * getView read that list by position. A ViewHolder stored in each row's tag saves repeated view
 * lookups when a row is reused.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Transaction;
import com.quamedor.onedollar.utils.TimeAgo;

import java.util.List;

/**
 * A null list gives a count of 0, so the list shows no rows.
 */
public class TransactionAdapter extends BaseAdapter {
	private Context mContext;
	private List<Transaction> mListTransaction;
	private IDollarOnItemClick listener;
	private TimeAgo mTimeAgo;

	public TransactionAdapter(Context context, IDollarOnItemClick listener,List<Transaction> listTransaction) {
		this.mContext = context;
		this.mListTransaction = listTransaction;
		this.listener = listener;
		mTimeAgo = new TimeAgo();
	}

	/**
	 * Replaces the list reference without copying it, then makes the list view rebuild its rows.
	 */
	public void setData(
			List<Transaction> listTransaction) {
		this.mListTransaction = listTransaction;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListTransaction != null ? mListTransaction.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set; otherwise the index must be below getCount.
		return mListTransaction != null ? mListTransaction.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_transaction, null);

			mHolder = new ViewHolder();
			mHolder.tvTypeMethod = (TextView) convertView
					.findViewById(R.id.type_method);
			mHolder.tvTypeTransaction = (TextView) convertView
					.findViewById(R.id.type_transaction);
			mHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			mHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		Transaction transaction = mListTransaction.get(position);
		if (transaction != null) {
			// A row with a PayPal id shows "PayPal", and any other row shows "Credit Card".
			if(transaction.paypal_id != null){
				mHolder.tvTypeMethod.setText("PayPal");
			}else {
				mHolder.tvTypeMethod.setText("Credit Card");
			}

			mHolder.tvTime.setText(transaction.creation_date_text);

			mHolder.tvTypeTransaction.setText("Your top-up");

			// If amount holds a fraction, the (int) cast drops it toward zero, so 5.75 shows as
			// "+$5".
			mHolder.tvPrice.setText("+$" +(int) transaction.amount);
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView tvTypeMethod;
		public TextView tvTypeTransaction;
		public TextView tvPrice;
		public TextView tvTime;

	}

}
