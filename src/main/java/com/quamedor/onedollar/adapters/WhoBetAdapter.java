/*
 * Binds the list of tickets bought by users to list rows, with each user's name, ticket number,
 * time and avatar. setData swaps the list and appendData adds to the end, so the list can fill in
 * pages. Each call redraws the list. getView reads rows through getItem, keeps the view lookups in
 * a ViewHolder, and passes a tapped row's position to the listener given at construction.
 */
package com.quamedor.onedollar.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.WhoBet;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.TimeAgo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WhoBetAdapter extends BaseAdapter {
    private Context mContext;
    private List<WhoBet> mListWhoBet;
    private IDollarOnItemClick listener;
    private TimeAgo mTimeAgo;

    public WhoBetAdapter(Context context, IDollarOnItemClick listener, List<WhoBet> listWhoBet) {
        this.mContext = context;
        this.mListWhoBet = listWhoBet;
        this.listener = listener;
        mTimeAgo = new TimeAgo();
    }

    public void setData(
            List<WhoBet> listWhoBet) {
        this.mListWhoBet = listWhoBet;
        notifyDataSetChanged();
    }

    /**
     * Adds to the list already held, so whatever list was passed in before gains these items too.
     * With no list yet, a new ArrayList is made first so that the first page can still be added.
     */
    public void appendData(
            List<WhoBet> listWhoBet) {
        if (mListWhoBet == null) {
            mListWhoBet = new ArrayList<>();
        }
        mListWhoBet.addAll(listWhoBet);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListWhoBet != null ? mListWhoBet.size() : 0;
    }

    @Override
    public WhoBet getItem(int position) {
        // Returns null with no list set; getView then binds nothing for that row.
        return mListWhoBet != null ? mListWhoBet.get(position) : null;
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
                    R.layout.item_who_bet, null);

            mHolder = new ViewHolder();
            mHolder.tvTicket = (TextView) convertView
                    .findViewById(R.id.tv_ticket);
            mHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            mHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            mHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        WhoBet whoBet = getItem(position);
        if (whoBet != null) {

            // The name is wrapped in strong tags, so Html.fromHtml shows it in bold.
            String userName = "<strong>" +  whoBet.user.getFullName() + "</strong>";
            String message = "Ticket " + whoBet.number;
            mHolder.tvTicket.setText(Html.fromHtml(message));
            mHolder.tvName.setText(Html.fromHtml(userName));
            // The image loader configured at application start fetches and caches the avatar.
            ImageLoader.getInstance().displayImage(whoBet.user.avatar,mHolder.ivAvatar,PhotoUtils.getDisplayImageOptionRectangle());
            // A new click listener replaces the old one each time the row is bound, so a reused
            // row reports its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, position);
                }
            });
            mHolder.tvTime.setText(whoBet.creation_date_text);

        }

        return convertView;
    }

    public class ViewHolder {
        public TextView tvTicket;
        public TextView tvTime;
        public TextView tvName;
        private ImageView ivAvatar;
    }

}
