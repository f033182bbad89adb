/*
 * Binds the current user's bet rows from a CartItem's results, one row per Result, inflating
 * item_cart_bet and keeping its views in a ViewHolder stored as the row's tag. getCount and
 * getItem fall back to 0 and null when the CartItem or its result list is null. updateData swaps
 * in a new CartItem and asks the list to redraw. Each row shows the first photo, the user's ticket
 * numbers and their count, a sold-ticket line and a draw-time line, and a tap on the row goes to
 * the listener with the row's position.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;

public class CartBetAdapter extends BaseAdapter {
    private IDollarOnItemClick listener;
    private CartItem cartItem;
    private Context mContext;

    public CartBetAdapter(Context mContext, IDollarOnItemClick listener, CartItem cartItem) {
        this.mContext = mContext;
        this.cartItem = cartItem;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Zero rows when either the CartItem or its result list is null, so the list can be
        // attached before any data arrives.
        return cartItem != null && cartItem.getResults() != null ? cartItem.getResults().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cartItem != null && cartItem.getResults() != null ? cartItem.getResults().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not keys of the items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only when a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_bet, null);
            vh = new ViewHolder();

            vh.imv_cartMissedAvatar = (ImageView) convertView.findViewById(R.id.imv_cartMissedAvatar);
            vh.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
            vh.iv_avatarOwner = (ImageView) convertView.findViewById(R.id.iv_avatarOwner);
            vh.tv_listNumberBet = (TextView) convertView.findViewById(R.id.tv_listNumberBet);
            vh.tv_totalBet = (TextView) convertView.findViewById(R.id.tv_totalBet);
            vh.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            vh.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            vh.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            vh.tv_draw_time = (TextView) convertView.findViewById(R.id.tv_draw_time);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Read straight from the CartItem; the list only asks for positions below getCount, and a
        // nonzero count means the CartItem and its list are present.
        final Result item = cartItem.getResults().get(position);

        if (item != null) {
            // Only the first photo is used; with no photos or a null first photo the launcher icon
            // is set, which also replaces any image left over from a recycled row.
            if (item.getPhotos() != null && item.getPhotos().size() >= 1 && item.getPhotos().get(0) != null) {
                Glide.with(mContext).load(item.getPhotos().get(0).getImage()).into(vh.imv_cartMissedAvatar);
            } else {
                vh.imv_cartMissedAvatar.setImageResource(R.drawable.ic_launcher);
            }

            if (item.getIsNew() == true) {
                vh.iv_status.setImageResource(R.mipmap.ic_new);
            } else {
                vh.iv_status.setImageResource(R.drawable.ic_second_hand);
            }
            vh.iv_status.setVisibility(View.GONE);

            // The bet list's toString gives text like "[3, 17]", and stripping the brackets shows
            // "3, 17", with 2 as the total beside it.
            vh.tv_listNumberBet.setText(item.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            vh.tv_totalBet.setText(String.valueOf(item.getCurrentUserBets().size()));


            // Visibility is reset first because a recycled row may have hidden this line.
            vh.tv_count.setVisibility(View.VISIBLE);
            // The wording follows the sold count: 5 of 10 gives "5 of 10 are sold", 1 gives "1 of
            // 10 is sold", and 0 hides the line.
            if (item.getSoldTickets() > 1) {
                vh.tv_count.setText(item.getSoldTickets() + " of " + item.getTotalTickets() + " are sold");
            } else if (item.getSoldTickets() == 1) {
                vh.tv_count.setText(item.getSoldTickets() + " of " + item.getTotalTickets() + " is sold");
            } else {
                vh.tv_count.setVisibility(View.GONE);
            }

            vh.tv_price.setText(mContext.getString(R.string.your_ticket_number));
            vh.tv_time.setText(item.latest_bet_date_text);

            vh.tv_draw_time.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.getEndDate())) {
                String timeLeft = CommonUtil.printDifference(mContext, item.getEndDate(), false);
                // A "Closed" result is shown as is; any other time text gets the "Draw in "
                // prefix.
                if ("Closed".equals(timeLeft))
                    vh.tv_draw_time.setText(timeLeft);
                else
                    vh.tv_draw_time.setText("Draw in " + timeLeft);
            } else {
                // With no end date the row says the draw happens once every ticket is sold.
                vh.tv_draw_time.setText("Draw when all tickets are sold");
            }

            // A new listener on each bind captures this row's position, so a recycled view reports
            // the position it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });

        }

        return convertView;
    }

    /**
     * Replaces the whole CartItem with the caller's object and redraws every row from it.
     */
    public void updateData(CartItem listBet) {
        cartItem = listBet;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView imv_cartMissedAvatar;
        ImageView iv_status;
        ImageView iv_avatarOwner;
        TextView tv_listNumberBet;
        TextView tv_totalBet;
        TextView tv_username;
        TextView tv_count;
        TextView tv_price;
        TextView tv_time;
        TextView tv_draw_time;
    }
}
