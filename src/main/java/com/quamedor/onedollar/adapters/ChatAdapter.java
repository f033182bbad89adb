/*
 * Supplies rows for a list of chat threads taken from the results of a CartItem, in two row types:
 * a title row that shows a fixed message passed to the constructor, and a chat row that shows a
 * product photo, the other party's avatar and name, the latest message, its time and an unread
 * count. setData swaps the cart and the tab type together and refreshes the list, and the tab type
 * decides whether the creator or the winner is shown. Taps on chat rows go to the
 * IDollarOnItemClick listener with the row position.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatAdapter extends BaseAdapter {

    private Context mContext;
    private CartItem mChatCart;
    private IDollarOnItemClick listener;
    private LayoutInflater inflater;
    /**
     * Tab type set only by setData and null until then; any value other than TAB_CHAT_WON shows
     * the winner in each row.
     */
    private String mTypeChat;
    /**
     * Text shown in every title row; set only by the constructor and never changed afterwards.
     */
    private String message;

    public ChatAdapter(Context context, IDollarOnItemClick listener, CartItem mChatCart, String msg) {
        this.mContext = context;
        this.mChatCart = mChatCart;
        this.listener = listener;
        inflater = LayoutInflater.from(mContext);
        this.message = msg;
    }

    /**
     * Replaces the rows and the tab type together and asks the list to rebind, so both changes
     * appear in one redraw.
     */
    public void setData(CartItem mChatCart, String mTypeChat) {
        this.mTypeChat = mTypeChat;
        this.mChatCart = mChatCart;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null cart or null result list counts as empty, so the list never asks getView for a
        // row in that state.
        return (mChatCart == null || mChatCart.getResults() == null) ? 0 : mChatCart.getResults().size();
    }

    @Override
    public Object getItem(int position) {
        return (mChatCart == null || mChatCart.getResults() == null) ? null : mChatCart.getResults().get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 for chat rows, 1 for title rows),
        // so the list keeps separate recycle pools and a recycled view always carries the holder
        // its type expects.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike getCount this reads the results without a null check, relying on being called
        // only for positions below getCount; a null entry falls back to the chat type.
        Result result = mChatCart.getResults().get(position);
        if (result == null) {
            return 0;
        } else if (result.isTitle) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Result result = mChatCart.getResults().get(position);
        // convertView is only ever a view of this same type, so the casts of its tag to
        // TitleHolder or ViewHolder below match how it was built.
        final int viewType = getItemViewType(position);
        if (viewType == 1) {
            TitleHolder titleHolder;
            if (convertView == null) {
                // Inflated without a parent, so the root layout params of the row layout are not
                // applied.
                convertView = inflater.inflate(R.layout.item_view_chat, null);
                titleHolder = new TitleHolder();
                titleHolder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
                convertView.setTag(titleHolder);
            } else {
                titleHolder = (TitleHolder) convertView.getTag();
            }
            titleHolder.tv_message.setText(message);
        } else {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_chat, null);
                viewHolder = new ViewHolder();
                viewHolder.imv_cartMissedAvatar = (ImageView) convertView.findViewById(R.id.imv_cartMissedAvatar);
                viewHolder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
                viewHolder.iv_avatarOwner = (ImageView) convertView.findViewById(R.id.iv_avatarOwner);
                viewHolder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
                viewHolder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                viewHolder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
                viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null result leaves a recycled chat row showing whatever it held before.
            if (result != null) {
                // Turns the unread flag into a count on the model itself: the first bind of an
                // unread chat adds one to numberOfNoneRead and clears the flag, so later rebinds
                // do not add again; a chat with count 2 and unread true shows 3 after its first
                // bind.
                if (result.getLatest_chat() != null && result.getLatest_chat().unread == true) {
                    result.getLatest_chat().numberOfNoneRead++;
                    result.getLatest_chat().unread = false;
                }
                // Uses the first photo only when the list has one and it is not null; otherwise
                // the app icon is shown.
                if (result.getPhotos() != null && result.getPhotos().size() >= 1 && result.getPhotos().get(0) != null) {
                    ImageLoader.getInstance().displayImage(result.getPhotos().get(0).getImage(), viewHolder.imv_cartMissedAvatar, PhotoUtils.getDisplayImageOptionRectangle());
                } else {
                    viewHolder.imv_cartMissedAvatar.setImageResource(R.drawable.ic_1dollar);
                }
                if(result.getIsNew()){
                    viewHolder.iv_status.setImageResource(R.mipmap.ic_new);
                }else {
                    viewHolder.iv_status.setImageResource(R.drawable.ic_second_hand);
                }
                viewHolder.iv_status.setVisibility(View.GONE);
                if (result.getLatest_chat() != null) {
                    viewHolder.tv_message.setText(String.valueOf(result.getLatest_chat().comment));
                    viewHolder.tv_time.setText(result.getLatest_chat().creation_date_text);
                } else {
                    viewHolder.tv_message.setText("");
                    viewHolder.tv_time.setText(result.getCreation_date_text());
                }
                // On the won tab the creator is shown, on any other tab the winner; a null avatar
                // is passed on as an empty URI so the loader still replaces whatever image the
                // recycled view had.
                if ("TAB_CHAT_WON".equals(mTypeChat)) {
                    if (result.getCreator().getAvatar() != null) {
                        ImageLoader.getInstance().displayImage(result.getCreator().getAvatar(), viewHolder.iv_avatarOwner, PhotoUtils.getDisplayImageOptionCircle());
                    } else {
                        ImageLoader.getInstance().displayImage("", viewHolder.iv_avatarOwner, PhotoUtils.getDisplayImageOptionCircle());
                    }
                    viewHolder.tv_username.setText(result.getCreator().getFullName());
                } else {
                    if (result.getWinner().avatar != null) {
                        ImageLoader.getInstance().displayImage(result.getWinner().avatar, viewHolder.iv_avatarOwner, PhotoUtils.getDisplayImageOptionCircle());
                    } else {
                        ImageLoader.getInstance().displayImage("", viewHolder.iv_avatarOwner, PhotoUtils.getDisplayImageOptionCircle());
                    }
                    viewHolder.tv_username.setText(result.getWinner().getFullName());
                }
                // The badge shows only for a positive count and is hidden otherwise, because a
                // recycled row may still show the previous row's badge.
                if (result.getLatest_chat() != null && result.getLatest_chat().numberOfNoneRead > 0) {
                    viewHolder.tv_count.setVisibility(View.VISIBLE);
                    viewHolder.tv_count.setText(String.valueOf(result.getLatest_chat().numberOfNoneRead));
                } else {
                    viewHolder.tv_count.setVisibility(View.GONE);
                }
                viewHolder.tv_price.setText("Finish the deal");
                // Set again on each bind so a recycled row reports its current position, not the
                // one it was built for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Holds the chat row's views, looked up once when the row is inflated and reused on every
     * rebind.
     */
    public class ViewHolder {
        /**
         * cart icon
         */
        ImageView imv_cartMissedAvatar;
        /**
         * avatar
         */
        ImageView iv_avatarOwner, iv_status;
        /**
         * message
         */
        TextView tv_message;
        /**
         * username
         */
        TextView tv_username;
        /**
         * count
         */
        TextView tv_count;
        /**
         * price
         */
        TextView tv_price;
        /**
         * time
         */
        TextView tv_time;
    }

    public class TitleHolder {
        TextView tv_message;
    }
}
