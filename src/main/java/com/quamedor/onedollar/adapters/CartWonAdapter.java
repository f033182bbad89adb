/*
 * Lists the results of a won cart as rows of the item_cart_won layout, each showing the first
 * photo, the user's bet numbers, the creation date text, the winning numbers and a prize label.
 * The constructor copies the given CartItem's results and reads the stored user id once. setData
 * later points the adapter at a CartItem's own list. getView fetches each row through getItem,
 * caches child views in a ViewHolder tag, and sends row taps with their position to the
 * IDollarOnItemClick listener.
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
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ImageLoader;
import com.quamedor.onedollar.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class CartWonAdapter extends BaseAdapter {

    private Context mContext;
    private List<Result> results;
    private IDollarOnItemClick listener;
    /**
     * Read once from shared preferences under PREF_ID with -1 passed as the fallback, then given
     * with each result to CommonUtil.generateWinnersTag.
     */
    private int userId;

    public CartWonAdapter(Context context, IDollarOnItemClick listener, CartItem cartWon) {
        this.mContext = context;
        // Copies into a fresh list, so changes to cartWon's list after construction show only once
        // setData is called; null input leaves it empty.
        results = new ArrayList<Result>();
        if (cartWon != null && cartWon.getResults() != null) {
            results.addAll(cartWon.getResults());
        }
        this.listener = listener;
        userId = SharedPrefUtil.loadInt(mContext, "PREF_ID", -1);
    }

    /**
     * Shows the CartItem's own list, so pages appended to it later show after a redraw. Null
     * input leaves it empty.
     */
    public void setData(CartItem cartWon) {
        results = cartWon != null && cartWon.getResults() != null ? cartWon.getResults() : new ArrayList<Result>();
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

        final ViewHolder viewHolder;
        // A missing convertView is inflated and its children cached in a ViewHolder set as its
        // tag; a recycled row returns that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_won, null);

            viewHolder = new ViewHolder();
            viewHolder.ln_mainitem = (LinearLayout) convertView.findViewById(R.id.ln_mainitem);
            viewHolder.imv_cartMissedAvatar = (ImageView) convertView.findViewById(R.id.imv_cartMissedAvatar);
            viewHolder.iv_avatarOwner = (ImageView) convertView.findViewById(R.id.iv_avatarOwner);
            viewHolder.tv_numberCup = (TextView) convertView.findViewById(R.id.tv_numberCup);
            viewHolder.tv_listNumberBet = (TextView) convertView.findViewById(R.id.tv_listNumberBet);
            viewHolder.tv_totalBet = (TextView) convertView.findViewById(R.id.tv_totalBet);
            viewHolder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tv_winprize = (TextView) convertView.findViewById(R.id.tv_win_prize);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Result bet = getItem(position);
        // A null element leaves the row as it was, with no new values and no click listener bound.
        if (bet != null) {

            // With no usable first photo the launcher icon is set directly; the project's
            // ImageLoader is also given that icon when a photo URL is loaded.
            if (bet.getPhotos() != null && bet.getPhotos().size() >= 1 && bet.getPhotos().get(0) != null) {

                ImageLoader.loadImageFromURL(mContext, viewHolder.imv_cartMissedAvatar, bet.getPhotos().get(0).getImage(), R.drawable.ic_launcher);
            } else {

                viewHolder.imv_cartMissedAvatar.setImageResource(R.drawable.ic_launcher);
            }

            // Strips the brackets from the bet list's text, so bets printed as [5, 9] show 5, 9
            // with a total of 2.
            viewHolder.tv_listNumberBet.setText(bet.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            viewHolder.tv_totalBet.setText(String.valueOf(bet.getCurrentUserBets().size()));

            viewHolder.tv_time.setText(bet.getCreation_date_text());

            // An empty label or 1st hides the prize text while INVISIBLE keeps its space; any
            // other label is shown.
            String winnerLabel = CommonUtil.generateWinnersTag(userId, bet);
            if (TextUtils.isEmpty(winnerLabel) || "1st".equals(winnerLabel))
                viewHolder.tv_winprize.setVisibility(View.INVISIBLE);
            else {
                viewHolder.tv_winprize.setVisibility(View.VISIBLE);
                viewHolder.tv_winprize.setText(winnerLabel);
            }

            // Zero second or third numbers count as absent: win numbers 7, 0 and 21 display as 7,
            // 21.
            String winnerIndexnumber = String.valueOf(bet.getWinNumber());
            if (bet.getWinSecondNumber() != 0) {
                winnerIndexnumber = winnerIndexnumber + ", " + bet.getWinSecondNumber();
            }
            if (bet.getWinThirdNumber() != 0) {
                winnerIndexnumber = winnerIndexnumber + ", " + bet.getWinThirdNumber();
            }

            viewHolder.tv_numberCup.setText(winnerIndexnumber);

            // Bound on every call so a recycled row reports its current position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    listener.onItemClick(view, position);
                }
            });
        }

        return convertView;
    }

    /**
     * Child views looked up once per inflated row and reused when the row is recycled.
     */
    public class ViewHolder {
        LinearLayout ln_mainitem;
        ImageView imv_cartMissedAvatar, iv_avatarOwner;
        TextView tv_username, tv_time, tv_numberCup, tv_listNumberBet, tv_totalBet, tv_winprize;
    }
}
