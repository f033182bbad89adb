/*
 * Lists products alongside the current user's tickets on them, the winner tag for the user and the
 * winning numbers, in item_cart_missed rows. The constructor copies the initial results into the
 * adapter's own list and loads the user id and an optional row title from preferences, while
 * setData instead points the adapter at the given CartItem's own list. Each bind loads the first
 * photo through ImageLoader, with the launcher icon when there is none, and forwards row taps to
 * the listener with the position. getRandomQuoteString picks a random entry from the hosting
 * HomeActivity's quote map.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ImageLoader;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CartMissedAdapter extends BaseAdapter {
    private IDollarOnItemClick listener;
    private List<Result> results;
    private Context mContext;
    /**
     * Loaded once, -1 when no id is stored, and passed to generateWinnersTag for every row.
     */
    private int userId;
    /**
     * Optional row title from preferences; when empty the your_tickets string is shown instead.
     */
    private String titleItem;

    public CartMissedAdapter(Context context, IDollarOnItemClick listener, CartItem cartMiss) {
        this.mContext = context;
        // The initial results are copied, so later changes to that CartItem's list show only after
        // setData.
        results = new ArrayList<>();
        if (cartMiss != null && cartMiss.getResults() != null) {
            results.addAll(cartMiss.getResults());
        }
        this.listener = listener;
        userId = SharedPrefUtil.loadInt(mContext, "PREF_ID", -1);
        titleItem = SharedPrefUtil.loadString(mContext, "PREF_TEXT_MISSED_CART", "");
    }

    /**
     * Shows the CartItem's own list, so pages appended to it later show after a redraw.
     */
    public void setData(CartItem cartItem) {
        // A null CartItem or list gives an empty list rather than null, so getCount returns 0.
        results = cartItem != null && cartItem.getResults() != null ? cartItem.getResults() : new ArrayList<Result>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results != null ? results.size() : 0;
    }

    @Override
    public Result getItem(int position) {
        return results != null ? results.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_missed, null);
            vh = new ViewHolder();
            vh.ln_mainitem = (LinearLayout) convertView.findViewById(R.id.ln_mainitem);
            vh.imv_cartMissedAvatar = (ImageView) convertView.findViewById(R.id.imv_cartMissedAvatar);
            vh.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
            vh.iv_avatarOwner = (ImageView) convertView.findViewById(R.id.iv_avatarOwner);
            vh.tv_winprize = (TextView) convertView.findViewById(R.id.tv_win_prize);
            vh.tv_numberCup = (TextView) convertView.findViewById(R.id.tv_numberCup);
            vh.tv_listNumberBet = (TextView) convertView.findViewById(R.id.tv_listNumberBet);
            vh.tv_totalBet = (TextView) convertView.findViewById(R.id.tv_totalBet);
            vh.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            vh.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Reads from the adapter's own list, set by the constructor or by setData.
        final Result item = getItem(position);
        if (item != null) {
            if (item.getPhotos() != null && item.getPhotos().size() >= 1 && item.getPhotos().get(0) != null) {
                // With no usable first photo the launcher icon is loaded from resources, which
                // also replaces a recycled row's old image.
                ImageLoader.loadImageFromURL(mContext, vh.imv_cartMissedAvatar, item.getPhotos().get(0).getImage(), R.drawable.ic_launcher);
            } else {
                ImageLoader.loadImageFromRes(mContext, vh.imv_cartMissedAvatar, R.drawable.ic_launcher);
            }

            if (item.getIsNew() == true) {
                vh.iv_status.setImageResource(R.mipmap.ic_new);
            } else {
                vh.iv_status.setImageResource(R.drawable.ic_second_hand);
            }
            vh.iv_status.setVisibility(View.GONE);

            // For bets [3, 17] this shows "3, 17" and the total beside it shows 2.
            vh.tv_listNumberBet.setText(item.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            vh.tv_totalBet.setText(String.valueOf(item.getCurrentUserBets().size()));
            if (!TextUtils.isEmpty(titleItem)) {
                vh.tv_price.setText(titleItem);
            } else
                vh.tv_price.setText(mContext.getString(R.string.your_tickets));
            vh.tv_time.setText(item.getCreation_date_text());

            // the winner tag is hidden when there is none or it is the first prize
            String tag = CommonUtil.generateWinnersTag(userId, item);
            if (TextUtils.isEmpty(tag) || "1st".equals(tag)) {
                vh.tv_winprize.setVisibility(View.INVISIBLE);
            } else {
                vh.tv_winprize.setVisibility(View.VISIBLE);
                vh.tv_winprize.setText(tag);
            }

            //prize number
            String prizes = String.valueOf(item.getWinNumber());
            // Winning numbers are joined with commas and a second or third number of 0 is left
            // out, so 12, 0, 40 gives "12, 40"; the first number is shown even when it is 0.
            if (item.getWinSecondNumber() != 0) {
                prizes += ", " + item.getWinSecondNumber();
            }
            if (item.getWinThirdNumber() != 0) {
                prizes += ", " + item.getWinThirdNumber();
            }
            vh.tv_numberCup.setText(prizes);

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

    public String getRandomQuoteString() {
        // Returns empty text unless the context is a HomeActivity whose quote map has at least one
        // entry.
        if (mContext != null && mContext instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) mContext;
            if (home.mapQuote.size() > 0) {
                Random rand = new Random();
                // Picks an index uniformly below the map size and returns the value of the key at
                // that index in the key set; for a map of 5 quotes pos is 0 to 4.
                int pos = rand.nextInt(home.mapQuote.size());
                return home.mapQuote.get(home.mapQuote.keySet().toArray()[pos]);
            }
        }
        return "";
    }

    public class ViewHolder {
        ImageView iv_status;
        ImageView imv_cartMissedAvatar;
        ImageView iv_avatarOwner;
        TextView tv_winprize;
        TextView tv_numberCup;
        TextView tv_listNumberBet;
        TextView tv_totalBet;
        TextView tv_username;
        TextView tv_price;
        TextView tv_time;
        LinearLayout ln_mainitem;
    }
}
