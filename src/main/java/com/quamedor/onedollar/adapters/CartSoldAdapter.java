/*
 * Shows a CartItem's results as list rows built from the item_cart_sold layout, one row per
 * result. setData stores the CartItem and triggers a redraw, and getCount and getItem both read
 * from it. getView reuses inflated rows through a ViewHolderProduct tag and fills in photo,
 * status, tickets, price and, for other users, winner or day-left state. Every row tap and
 * bet-icon tap is forwarded with its position to the IDollarOnItemClick passed in, and the
 * isCurrentUser flag set at construction hides the bet, winner and day-left parts.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.views.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CartSoldAdapter extends BaseAdapter {
    private Context mContext;
    private CartItem mCartSold;
    private IDollarOnItemClick mOnItemClick;
    private boolean mIsCurrentUser;

    public CartSoldAdapter(Context mContext, IDollarOnItemClick mOnItemClick, boolean isCurrentUser)
    {
        this.mContext = mContext;
        this.mOnItemClick = mOnItemClick;
        this.mIsCurrentUser = isCurrentUser;
    }

    /**
     * Stores the given CartItem directly, so rows follow changes to its results list on the next
     * redraw; null leaves the list with no rows.
     */
    public void setData(CartItem cartSold) {
        this.mCartSold = cartSold;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCartSold != null && mCartSold.getResults() != null? mCartSold.getResults().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mCartSold != null && mCartSold.getResults() != null ? mCartSold.getResults().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderProduct mHolder;
        // Without a row to recycle, the layout is inflated and its children cached in a holder set
        // as the tag; a recycled row hands that holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_sold, null);
            mHolder = new ViewHolderProduct();

            mHolder.ivAvatar = (SquareImageView)convertView.findViewById(R.id.iv_avatar);
            mHolder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_status);
            mHolder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);

            mHolder.ivBet = (ImageView)convertView.findViewById(R.id.iv_bet);
            mHolder.tvListTicket = (TextView)convertView.findViewById(R.id.tv_listNumberBet);
            mHolder.tvTotalTicket = (TextView)convertView.findViewById(R.id.tv_totalBet);
            mHolder.rlListTicket = (RelativeLayout)convertView.findViewById(R.id.rl_listNumberBet);
            mHolder.tvTotal = (TextView)convertView.findViewById(R.id.tv_total);

            mHolder.rlDayLeft = (RelativeLayout)convertView.findViewById(R.id.rl_day_left);
            mHolder.tvDayLeft = (TextView) convertView.findViewById(R.id.tv_day_left);
            mHolder.ivDayLeft = (ImageView)  convertView.findViewById(R.id.iv_day_left);

            mHolder.rlWinner = (RelativeLayout) convertView.findViewById(R.id.layout_winner);
            mHolder.tvWinnner = (TextView) convertView.findViewById(R.id.textview_winner);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolderProduct) convertView.getTag();
        }

        // getView assumes mCartSold and its results are set, since the list only requests
        // positions below getCount, which is 0 otherwise.
        Result item = mCartSold.getResults().get(position);
        mHolder.ivBet.setTag("bet");
        // Every view state is set each time because recycled rows carry the last item's values;
        // the new icon replaces the second-hand default.
        mHolder.ivStatus.setImageResource(R.drawable.ic_second_hand);
        if (item.getIsNew()) {
            mHolder.ivStatus.setImageResource(R.drawable.ic_new);
        }

        String photoUrl = null;
        if (item.getPhotos() != null && !item.getPhotos().isEmpty()) {

            photoUrl = item.getPhotos().get(0).getImage();
        }

        // Resetting to the launcher icon before any load keeps a recycled row from showing the old
        // photo; only a non-empty first photo URL is loaded.
        mHolder.ivAvatar.setImageResource(R.drawable.ic_launcher);
        if(!TextUtils.isEmpty(photoUrl)) {
            ImageLoader.getInstance().displayImage(photoUrl, mHolder.ivAvatar);
        }
        // The bracket-free text of bets printed as [4, 8] is 4, 8, with a count of 2; without bets
        // the whole ticket block is removed.
        if (item.getCurrentUserBets() != null && item.getCurrentUserBets().size() > 0) {
            mHolder.tvListTicket.setText(item.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            mHolder.tvTotalTicket.setText(String.valueOf(item.getCurrentUserBets().size()));
            mHolder.rlListTicket.setVisibility(View.VISIBLE);
        }else {
            mHolder.rlListTicket.setVisibility(View.GONE);
        }
        // Sold and total tickets joined by a slash, for example 30/100.
        mHolder.tvTotal.setText(String.valueOf(item.getSoldTickets() + "/" + item.getTotalTickets()));
        mHolder.tvPrice.setText(mContext.getText(R.string.currency) + item.getPrice());
        // Rebinding the listeners on every call keeps the reported position in step with the
        // recycled row; both taps reach the same callback, and the bet tag on ivBet marks the
        // icon.
        mHolder.ivBet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClick.onItemClick(v, position);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClick.onItemClick(v, position);
            }
        });

        // Rows of the current user's own list drop the bet icon, winner layout and day-left
        // layout.
        if(mIsCurrentUser) {
            mHolder.ivBet.setVisibility(View.GONE);
            mHolder.rlWinner.setVisibility(View.GONE);
            mHolder.rlDayLeft.setVisibility(View.GONE);
        }
        else {
            mHolder.ivBet.setVisibility(View.VISIBLE);
            mHolder.rlDayLeft.setVisibility(View.VISIBLE);

            // A winner marks the item closed: the win number shows in bold after Winner, the bet
            // icon becomes INVISIBLE so the layout keeps its space, and the day-left text reads
            // Closed with its icon hidden.
            if (item.getWinner() != null) {
                mHolder.rlWinner.setVisibility(View.VISIBLE);
                mHolder.ivBet.setVisibility(View.INVISIBLE);
                String str = "Winner <b>" + item.getWinNumber() + "</b>";
                mHolder.tvWinnner.setText(Html.fromHtml(str));
                mHolder.ivDayLeft.setVisibility(View.GONE);
                mHolder.tvDayLeft.setText("Closed");
            } else {
                // With no winner, the winner text is cleared; the day-left area says Bet to open
                // without its icon if the user has bets, else the creation date text with its
                // icon.
                mHolder.rlWinner.setVisibility(View.INVISIBLE);
                mHolder.ivBet.setVisibility(View.VISIBLE);
                mHolder.tvWinnner.setText("");
                if (item.getCurrentUserBets() != null && item.getCurrentUserBets().size() > 0) {
                    mHolder.ivDayLeft.setVisibility(View.GONE);
                    mHolder.tvDayLeft.setText("Bet to open");
                } else {
                    mHolder.ivDayLeft.setVisibility(View.VISIBLE);
                    mHolder.tvDayLeft.setText(item.getCreation_date_text());
                }
            }
        }
        return convertView;
    }
    /**
     * Caches each row's child views once so later binds avoid the lookups.
     */
    public class ViewHolderProduct {

        public SquareImageView ivAvatar;
        public ImageView ivStatus, ivBet, ivDayLeft;
        public TextView tvPrice, tvListTicket, tvTotalTicket, tvTotal, tvDayLeft, tvWinnner;
        public RelativeLayout rlListTicket, rlDayLeft, rlWinner;
    }

}
