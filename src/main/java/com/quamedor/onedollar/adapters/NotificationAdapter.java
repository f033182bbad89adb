/*
 * Lists notifications in a ListView with two row layouts, chosen by getItemViewType. Type 1 is
 * used when the notification has a product image and type 0 otherwise. Both layouts show the
 * actor's name in bold through HTML, the actor's avatar as a circle and the timestamp text, and
 * both forward row clicks to IDollarOnItemClick with the position. Type 1 adds the product image
 * and shows a fixed localized string, while type 0 renders the notification's verb as HTML. Data
 * comes from the constructor or from setData.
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
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.ListNotification;
import com.quamedor.onedollar.models.Notification;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.TimeAgo;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NotificationAdapter extends BaseAdapter {
    private Context mContext;
    private ListNotification mListNotification;
    private IDollarOnItemClick listener;
    private TimeAgo mTimeAgo;

    public NotificationAdapter(Context context, IDollarOnItemClick listener, ListNotification mListNotification) {
        super();
        this.mContext = context;
        this.mListNotification = mListNotification;
        this.listener = listener;
        mTimeAgo = new TimeAgo();
    }

    /**
     * Replaces the reference and redraws. A null container or null results count as zero rows.
     */
    public void setData(ListNotification mListNotification) {
        this.mListNotification = mListNotification;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListNotification != null && mListNotification.getResults() != null ? mListNotification.getResults().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListNotification != null && mListNotification.getResults() != null ? mListNotification.getResults().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Unlike getCount, getView assumes that both the container and its results are non-null.
        final Notification data = mListNotification.getResults().get(position);
        // The type is resolved before inflating or casting. ListView reuses a convertView only for
        // the same type, so each branch's tag always holds its own holder class.
        int type = getItemViewType(position);

        if (type == 1) {

            ProductViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notification_win_product, null);
                mHolder = new ProductViewHolder();
                mHolder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
                mHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                mHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                mHolder.ivProduct = (ImageView) convertView.findViewById(R.id.iv_product);
                mHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ProductViewHolder) convertView.getTag();
            }
            if (data != null) {
                // The full name is wrapped in a strong tag and parsed with Html.fromHtml to show
                // it bold. Any markup already inside the name is parsed as well.
                String name = "<strong>"+data.getActor().getFullName()+"</strong>";
                String message = data.getVerb();
                // Product rows ignore the verb and show the has_won resource, which is also parsed
                // as HTML.
                mHolder.tvMessage.setText(Html.fromHtml(mContext.getString(R.string.has_won)));
                mHolder.tvName.setText(Html.fromHtml(name));
                ImageLoader.getInstance().displayImage(data.getActor().getAvatar(), mHolder.ivAvatar, PhotoUtils.getDisplayImageOptionCircle());
                // The product image is loaded with the same circle display options as the avatar.
                ImageLoader.getInstance().displayImage(data.getProduct_image(), mHolder.ivProduct, PhotoUtils.getDisplayImageOptionCircle());
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);

                    }
                });
                // The server-provided timestamp text is shown as given, without reformatting here.
                mHolder.tvTime.setText(data.getTimestamp_text());
            }
        } else {

            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notification, null);
                mHolder = new ViewHolder();
                mHolder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
                mHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                mHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                mHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            if (data != null) {
                String name = "<strong>"+data.getActor().getFullName()+"</strong>";
                String message = data.getVerb();
                // The verb may carry markup, which is rendered rather than shown as literal tags.
                mHolder.tvMessage.setText(Html.fromHtml(message));
                mHolder.tvName.setText(Html.fromHtml(name));
                ImageLoader.getInstance().displayImage(data.getActor().getAvatar(), mHolder.ivAvatar, PhotoUtils.getDisplayImageOptionCircle());
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);

                    }
                });
                mHolder.tvTime.setText(data.getTimestamp_text());
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Notification data = mListNotification.getResults().get(position);
        // The choice depends only on whether the string is empty. For example, null or "" gives 0,
        // and any non-empty value gives 1 whether or not the image later loads.
        if (!TextUtils.isEmpty(data.getProduct_image())) {
            return 1;
        }
        return 0;

    }

    /**
     * Holder for type 0 rows. It has no product image view.
     */
    public class ViewHolder {
        public TextView tvMessage;
        private ImageView ivAvatar;
        public TextView tvTime;
        public TextView tvName;
    }

    /**
     * Holder for type 1 rows, with an extra view for the product image.
     */
    public class ProductViewHolder {
        public TextView tvMessage;
        private ImageView ivAvatar;
        private ImageView ivProduct;
        public TextView tvTime;
        public TextView tvName;
    }

}
