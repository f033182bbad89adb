/*
 * Shows a list of Claim entries, each with its now and later amounts, a claim button and a
 * transaction history link. Both clickable views report to the same IDollarOnItemClick with the
 * row position, so the listener tells them apart by the view it receives.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Claim;

import java.util.List;

public class ClaimCashAdapter extends BaseAdapter {
    private Context mContext;
    private List<Claim> mListClaim;
    private IDollarOnItemClick mListener;

    public ClaimCashAdapter(Context mContext, IDollarOnItemClick l, List<Claim> mListClaim) {
        this.mContext = mContext;
        this.mListener = l;
        this.mListClaim = mListClaim;
    }

    @Override
    public int getCount() {
        return mListClaim != null ? mListClaim.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No null check here unlike getCount; it relies on the list being non-null whenever there
        // are rows to ask for.
        return mListClaim.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_claim_cash, null);
            mHolder = new ViewHolder();
            mHolder.tvNow = (TextView) convertView.findViewById(R.id.tvNow);
            mHolder.tvLater = (TextView) convertView.findViewById(R.id.tvLater);
            mHolder.btnClaimNow = (Button) convertView.findViewById(R.id.btnClaimNow);
            mHolder.tvHistoryTransactions = (TextView)convertView.findViewById(R.id.tvHistoryTransactions);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        Claim claim = mListClaim.get(position);
        // A null claim leaves the recycled row's old amounts in place; both amounts are turned
        // into text with String.valueOf.
        if (claim != null) {
            mHolder.tvLater.setText(String.valueOf(claim.later));
            mHolder.tvNow.setText(String.valueOf(claim.now));
        }
        // Both listeners are set again on each bind so a recycled row reports its current position
        // rather than the one it was built for.
        mHolder.btnClaimNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(view, position);
            }
        });
        mHolder.tvHistoryTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(v, position);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        private Button btnClaimNow;
        public TextView tvNow, tvLater, tvHistoryTransactions;
    }
}
