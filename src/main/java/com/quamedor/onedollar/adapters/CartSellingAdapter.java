/*
 * Feeds a list view with one row per element of a CartItem's results, using the item_cart_selling
 * layout. setData swaps in the CartItem and asks the list to redraw. getCount and getItem read
 * that same object. getView binds each Result into a ViewHolderProduct kept as the row's tag, so
 * recycled rows skip the view lookups. Taps on a row or on its bet icon go to the
 * IDollarOnItemClick given to the constructor, along with the row position, and the isCurrentUser
 * flag fixed there decides whether the bet, winner and day-left parts appear at all.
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

public class CartSellingAdapter extends BaseAdapter {
    private Context mContext;
    private CartItem mCartSelling;
    private IDollarOnItemClick mOnItemClick;
    private boolean mIsCurrentUser;
    public CartSellingAdapter(Context mContext, IDollarOnItemClick mOnItemClick, boolean isCurrentUser)
    {
        this.mContext = mContext;
        this.mOnItemClick = mOnItemClick;
        this.mIsCurrentUser = isCurrentUser;
    }

    /**
     * Keeps the caller's CartItem itself rather than a copy, so rows show whatever results list it
     * holds at draw time; null makes getCount return 0.
     */
    public void setData(CartItem list) {
        this.mCartSelling = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mCartSelling != null && mCartSelling.getResults() != null) ?mCartSelling.getResults().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mCartSelling != null && mCartSelling.getResults() != null) ? mCartSelling.getResults().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolderProduct mHolder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder stored as its tag; otherwise that tag is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_selling, null);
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

        // Reads mCartSelling without the null checks of getCount, so a CartItem with a results
        // list must be set before rows are drawn; the list only asks for positions below getCount.
        Result item = mCartSelling.getResults().get(position);
        mHolder.ivBet.setTag("bet");
        // Recycled rows keep the previous item's images, so the second-hand icon is set every time
        // and replaced only for new items.
        mHolder.ivStatus.setImageResource(R.drawable.ic_second_hand);
        if (item.getIsNew()) {
            mHolder.ivStatus.setImageResource(R.drawable.ic_new);
        }

        String photoUrl = null;
        if (item.getPhotos() != null && !item.getPhotos().isEmpty()) {

            photoUrl = item.getPhotos().get(0).getImage();
        }

        // The launcher icon goes in first so a recycled row never shows the old photo while the
        // first photo's URL, when present and non-empty, loads through the shared ImageLoader.
        mHolder.ivAvatar.setImageResource(R.drawable.ic_launcher);
        if(!TextUtils.isEmpty(photoUrl)) {
            ImageLoader.getInstance().displayImage(photoUrl, mHolder.ivAvatar);
        }

        if (item.getCurrentUserBets() != null && item.getCurrentUserBets().size() > 0) {
            // Strips the brackets from the list's text form: bets whose toString is [3, 17, 42]
            // show as 3, 17, 42, with 3 as the count beside them.
            mHolder.tvListTicket.setText(item.getCurrentUserBets().toString().replace("[", "").replace("]", ""));
            mHolder.tvTotalTicket.setText(String.valueOf(item.getCurrentUserBets().size()));
            mHolder.rlListTicket.setVisibility(View.VISIBLE);
        }else {
            mHolder.rlListTicket.setVisibility(View.GONE);
        }
        // Shows sold over total tickets, so 12 sold of 50 reads 12/50.
        mHolder.tvTotal.setText(String.valueOf(item.getSoldTickets() + "/" + item.getTotalTickets()));
        mHolder.tvPrice.setText(mContext.getText(R.string.currency) + item.getPrice());
        // Listeners are bound on every call because a recycled row must report its new position;
        // since only ivBet carries the bet tag, a callback given the clicked view can tell the
        // icon from the row.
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

        // When the list belongs to the current user, the bet icon, winner layout and day-left
        // layout are all removed from the row.
        if(mIsCurrentUser) {
            mHolder.ivBet.setVisibility(View.GONE);
            mHolder.rlWinner.setVisibility(View.GONE);
            mHolder.rlDayLeft.setVisibility(View.GONE);
        }
        else {
            mHolder.ivBet.setVisibility(View.VISIBLE);
            mHolder.rlDayLeft.setVisibility(View.VISIBLE);

            // For other users, a winner closes the item: the bet icon turns INVISIBLE and keeps
            // its space, a win number of 12 shows as Winner 12 with 12 in bold through
            // Html.fromHtml, and the day-left text reads Closed without its icon.
            if (item.getWinner() != null) {
                mHolder.rlWinner.setVisibility(View.VISIBLE);
                mHolder.ivBet.setVisibility(View.INVISIBLE);
                String str = "Winner <b>" + item.getWinNumber() + "</b>";
                mHolder.tvWinnner.setText(Html.fromHtml(str));
                mHolder.ivDayLeft.setVisibility(View.GONE);
                mHolder.tvDayLeft.setText("Closed");
            } else {
                // Open items clear the winner text; with bets placed the day-left text says Bet to
                // open without its icon, otherwise it shows the creation date text with the icon.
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
     * Holds the child views found once per inflated row, so rebinding a recycled row only sets
     * values and visibility.
     */
    public class ViewHolderProduct {

        public SquareImageView ivAvatar;
        public ImageView ivStatus, ivBet, ivDayLeft;
        public TextView tvPrice, tvListTicket, tvTotalTicket, tvTotal, tvDayLeft, tvWinnner;
        public RelativeLayout rlListTicket, rlDayLeft, rlWinner;
    }

}
