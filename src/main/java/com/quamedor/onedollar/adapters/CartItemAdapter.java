/*
 * Binds products sold by tickets from a CartItem's results into item_cart rows, showing the ticket
 * price (reduced when a discount is set), the first photo, the user's ticket numbers, a
 * recent-product badge, the retail price and a status block for products that have a winner, are
 * fully sold or are still open. The constructor reads the shared typefaces and two stored
 * preferences, the current user id and the age limit in days for the badge, which every bind then
 * uses. setData and setDiscountPercent each store their value and redraw, so a discount applies to
 * all rows at once. Row taps always reach the listener and log an analytics event, while taps on
 * the bet area reach it only when the product's creator is not the current user.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.SquareImageView;

public class CartItemAdapter extends BaseAdapter {
    private CartItem cartItem;
    private Context mContext;
    private IDollarOnItemClick onItemClick;
    /**
     * Typefaces come from the application object once and are applied only when a row is first
     * inflated.
     */
    private Typeface typeface, typefaceRobotoLight, typefaceRobotoBold;
    /**
     * Fraction taken off every ticket price, for example 0.2 for twenty percent; 0 means no
     * discount and the plain price layout.
     */
    private float discountPercent;
    /**
     * Holds the Result bound most recently; each getView overwrites it, which is why the bet click
     * handler uses its own final copy.
     */
    private Result result;
    /**
     * Falls back to -1 when no id is stored; compared with each product creator's id to dim the
     * price and block bet taps.
     */
    private int currentUserId;
    /**
     * Age limit in days for the recent-product badge, 0 when no value is stored.
     */
    private int hotDayProduct = 0;

    public CartItemAdapter(Context context, IDollarOnItemClick onItemClick) {
        this.mContext = context;
        this.onItemClick = onItemClick;
        typeface = OneDollarApplication.getInstance().getFaceNeon();
        typefaceRobotoLight = OneDollarApplication.getInstance().getFaceRobotoLight();
        typefaceRobotoBold = OneDollarApplication.getInstance().getFaceRobotoBold();
        currentUserId = SharedPrefUtil.loadInt(mContext, "PREF_ID", -1);
        hotDayProduct = SharedPrefUtil.loadInt(mContext, "PREF_HOT_DAY_PRODUCT", 0);
    }

    /**
     * Keeps the caller's CartItem and redraws, so rows always read its current result list.
     */
    public void setData(CartItem cartItem) {
        this.cartItem = cartItem;
        notifyDataSetChanged();
    }

    /**
     * Redraws so every visible row recomputes its price with the new fraction.
     */
    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cartItem != null && cartItem.getResults() != null ? cartItem.getResults().size() : 0;
    }

    @Override
    public Result getItem(int position) {
        return cartItem != null && cartItem.getResults() != null ? cartItem.getResults().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderProduct holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart, null);

            holder = new ViewHolderProduct();
            holder.ivAvatar = (SquareImageView) convertView.findViewById(R.id.iv_avatar);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.tvBet = (TextView) convertView.findViewById(R.id.tv_bet);
            holder.tvListTicket = (TextView) convertView.findViewById(R.id.tv_listNumberBet);
            holder.tvTotalTicket = (TextView) convertView.findViewById(R.id.tv_totalBet);
            holder.rlListTicket = (RelativeLayout) convertView.findViewById(R.id.rl_listNumberBet);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.tv_total);
            holder.rlWinner = (RelativeLayout) convertView.findViewById(R.id.layout_winner);
            holder.tvWinnner = (TextView) convertView.findViewById(R.id.textview_winner);
            holder.tvDateTime = (TextView) convertView.findViewById(R.id.tv_datetime);
            holder.ivClock = (ImageView) convertView.findViewById(R.id.iv_clock);
            holder.ivCup = (ImageView) convertView.findViewById(R.id.iv_cup);
            holder.ivThisWeek = (ImageView) convertView.findViewById(R.id.iv_this_week);
            holder.rlBet = (RelativeLayout) convertView.findViewById(R.id.rl_bet);
            holder.tvRetailPrice = (TextView) convertView.findViewById(R.id.tv_retail_price);
            holder.tvWorth = (TextView) convertView.findViewById(R.id.tv_worth);
            holder.tvOrgPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.ll_end_date);
            holder.progressBarTickets = (ProgressBar) convertView.findViewById(R.id.progressBarTickets);
            // Fonts are set only at inflation because a recycled row keeps them between binds.
            holder.tvOrgPrice.setTypeface(typeface);
            holder.tvBet.setTypeface(typeface);
            holder.tvRetailPrice.setTypeface(typefaceRobotoBold);
            holder.tvDateTime.setTypeface(typefaceRobotoLight);
            holder.tvWorth.setTypeface(typefaceRobotoLight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderProduct) convertView.getTag();
        }

        // Stored in the shared field, which the next row's bind replaces.
        result = cartItem.getResults().get(position);
        // the row's own item, for the bet click handler
        final Result rowResult = result;

        // Marks the bet area so the view handed to the listener from it can be told apart from the
        // whole row, as both pass the same position.
        holder.rlBet.setTag("bet");

        // The price arrives as text and is parsed on each bind; with a discount of 0.25 a price of
        // 4 becomes 4 - 0.25 * 4 = 3, shown next to the struck-through original 4.
        float ticketPrice = Float.parseFloat(result.getTicketPrice());
        if (discountPercent != 0) {
            ticketPrice = ticketPrice - discountPercent * ticketPrice;
            holder.rlBet.setBackgroundResource(R.drawable.corner_round_background_discount);

            holder.tvOrgPrice.setVisibility(View.VISIBLE);
            holder.tvOrgPrice.setText("$" + CommonUtil.formatFloat(Float.parseFloat(result.getTicketPrice())));
            // The OR adds strike-through while keeping the view's other paint flags.
            holder.tvOrgPrice.setPaintFlags(holder.tvOrgPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.rlBet.setBackgroundResource(R.drawable.bg_cart_item);
            holder.tvOrgPrice.setVisibility(View.INVISIBLE);
        }

        holder.tvBet.setText("$" + CommonUtil.formatFloat(ticketPrice));


        String urlAvatar = null;
        // Only the first photo's URL is used, and a missing list, empty list or empty URL falls
        // through to the placeholder.
        if (result.getPhotos() != null && !result.getPhotos().isEmpty()) {
            Photo photo = result.getPhotos().get(0);
            urlAvatar = photo.getImage();
        }

        if (!TextUtils.isEmpty(urlAvatar)) {
            Glide.with(mContext).load(urlAvatar).into(holder.ivAvatar);
        } else {
            // Clearing cancels any Glide load still pending for this recycled view, so an image
            // from the row it showed before cannot land over the placeholder.
            Glide.clear(holder.ivAvatar);
            holder.ivAvatar.setImageResource(R.drawable.ic_launcher);
        }

        // For bets [3, 17] the block shows "3, 17" and 2; it is hidden when the user holds no
        // tickets on this product.
        if (result.getCurrentUserBets() != null && result.getCurrentUserBets().size() > 0) {
            holder.tvListTicket.setText(result.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            holder.tvTotalTicket.setText(String.valueOf(result.getCurrentUserBets().size()));
            holder.rlListTicket.setVisibility(View.VISIBLE);
        } else {
            holder.rlListTicket.setVisibility(View.GONE);
        }

        // The badge shows when the product's age in days is at most hotDayProduct, for example
        // created 2 days ago with a limit of 7.
        if (CommonUtil.numberOfDaysUntilNow(result.getCreation_date()) <= hotDayProduct) {
            holder.ivThisWeek.setVisibility(View.VISIBLE);
        } else {
            holder.ivThisWeek.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.getRetailPrice())) {
            holder.tvRetailPrice.setVisibility(View.VISIBLE);
            holder.tvRetailPrice.setText("$" + result.getRetailPrice());
        } else {
            holder.tvRetailPrice.setVisibility(View.INVISIBLE);
        }

        //bottom Info
        if (result.getWinner() != null) {
            // With a winner the cup, the sold count and the closed text show, and the price and
            // progress bar are hidden.
            holder.rlWinner.setVisibility(View.VISIBLE);
            holder.tvBet.setVisibility(View.INVISIBLE);
            holder.tvWinnner.setText("");
            holder.ivCup.setVisibility(View.VISIBLE);
            holder.tvTotal.setText(String.valueOf(result.getSoldTickets()));
            holder.tvTotal.setVisibility(View.VISIBLE);
            holder.llDate.setVisibility(View.VISIBLE);
            holder.tvDateTime.setText(mContext.getString(R.string.closed));
            holder.progressBarTickets.setVisibility(View.GONE);
        } else {
            holder.ivCup.setVisibility(View.GONE);
            holder.tvWinnner.setText("");

            // With a total of 0 only the sold count is shown and the price stays visible.
            if (result.getTotalTickets() == 0) {
                holder.tvTotal.setText(String.valueOf(result.getSoldTickets()));
                holder.rlWinner.setVisibility(View.INVISIBLE);
                holder.tvBet.setVisibility(View.VISIBLE);
            } else {
                // When sold equals total the closing banner replaces the price; in both cases the
                // count reads like "7/10".
                if (result.getSoldTickets() == result.getTotalTickets()) {
                    holder.rlWinner.setVisibility(View.VISIBLE);
                    holder.tvBet.setVisibility(View.INVISIBLE);
                    holder.tvWinnner.setText(mContext.getString(R.string.closing));
                } else {
                    holder.rlWinner.setVisibility(View.INVISIBLE);
                    holder.tvBet.setVisibility(View.VISIBLE);
                }
                holder.tvTotal.setText(result.getSoldTickets() + "/" + result.getTotalTickets());
            }

            // An end date puts the time left in the date row and hides the count; without one the
            // count and a progress bar show, for example max 10 and progress 7.
            if (!TextUtils.isEmpty(result.getEndDate())) {
                String timeLeft = CommonUtil.printDifference(mContext, result.getEndDate(),true);
                holder.tvDateTime.setText(timeLeft);
                holder.llDate.setVisibility(View.VISIBLE);
                holder.tvTotal.setVisibility(View.INVISIBLE);
                holder.progressBarTickets.setVisibility(View.GONE);
            } else {
                holder.tvDateTime.setText("");
                holder.llDate.setVisibility(View.GONE);
                holder.tvTotal.setVisibility(View.VISIBLE);
                holder.progressBarTickets.setVisibility(View.VISIBLE);
                holder.progressBarTickets.setMax(result.getTotalTickets());
                holder.progressBarTickets.setProgress(result.getSoldTickets());
            }

            // The user's own product gets a half-transparent price; the bet click handler below
            // also ignores taps on it.
            if (result.getCreator().getId() == currentUserId) {
                holder.tvBet.setAlpha(0.5f);
            } else {
                holder.tvBet.setAlpha(1);
            }
        }

        // Checks the creator of this row's own Result, not the shared field that later binds
        // change.
        holder.rlBet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowResult.getCreator().getId() != currentUserId) {
                    onItemClick.onItemClick(v, position);
                }
            }
        });

        // A row tap goes to the listener first and the analytics event is logged after it returns.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.onItemClick(v, position);
                AnalyticsLog.logEvent(mContext, "HS_BET_tap_thumbnail", "HS_BET_tap_thumbnail");
            }
        });

        return convertView;
    }

    private void calculateCurrentProgess(int num1, int num2) {
    }

    public class ViewHolderProduct {
        ImageView ivStatus, ivCup, ivClock, ivThisWeek;
        SquareImageView ivAvatar;
        TextView tvListTicket, tvTotalTicket, tvTotal, tvDateTime, tvBet, tvWinnner, tvRetailPrice, tvWorth, tvOrgPrice;
        RelativeLayout rlListTicket, rlWinner, rlBet;
        LinearLayout llDate;
        ProgressBar progressBarTickets;
    }
}
