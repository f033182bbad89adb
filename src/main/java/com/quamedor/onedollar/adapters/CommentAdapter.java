/*
 * Shows the comments of a ListComment, one row per comment with the author's avatar as a circle,
 * full name, comment text and a posted-date line. updateData swaps the list and refreshes the
 * view, and taps on a row go to the IDollarOnItemClick listener with its position.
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
import com.quamedor.onedollar.models.Comment;
import com.quamedor.onedollar.models.ListComment;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.TimeAgo;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentAdapter extends BaseAdapter {

    private TimeAgo mTimeAgo;
    private Context mContext;
    private ListComment mListComment;
    private IDollarOnItemClick listener;

    public CommentAdapter(Context context, IDollarOnItemClick listener, ListComment mListComment) {
        this.mContext = context;
        this.mListComment = mListComment;
        this.listener = listener;
        mTimeAgo = new TimeAgo();
    }

    @Override
    public int getCount() {
        // A null ListComment or null result list yields zero rows.
        return (mListComment == null || mListComment.getResults() == null) ? 0 : mListComment.getResults().size();
    }

    @Override
    public Object getItem(int position) {
        return (mListComment == null || mListComment.getResults() == null) ? null : mListComment.getResults().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the row's root layout params are ignored.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_avatarOwner = (ImageView) convertView.findViewById(R.id.ivAvatar);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tvUserName);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tvPostDate);
            viewHolder.tv_comment = (TextView) convertView.findViewById(R.id.tvComment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Reads the results directly; getView is only reached for positions below getCount, which
        // is zero when the list is missing.
        final Comment comment = mListComment.getResults().get(position);
        // A null comment leaves the recycled row's previous contents and click listener in place.
        if (comment != null) {
            // comment.user must be non-null for every non-null comment, since both the avatar and
            // the full name are read from it.
            ImageLoader.getInstance().displayImage(comment.user.avatar,viewHolder.iv_avatarOwner, PhotoUtils.getDisplayImageOptionCircle());
            viewHolder.tv_name.setText(comment.user.getFullName());
            viewHolder.tv_comment.setText(comment.comment);
            // Reset on each bind so a recycled row reports its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
            // Prefixes the date text as given, so a creation_date_text of "2 hours ago" shows as
            // "posted 2 hours ago".
            viewHolder.tv_date.setText("posted " + comment.creation_date_text);
        }
        return convertView;
    }

    /**
     * Unlike FeedbackAdapter.setData this also calls notifyDataSetChanged, so the list redraws at
     * once with the new count.
     */
    public void updateData(ListComment mList) {
        this.mListComment = mList;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        /**
         * avatar
         */
        ImageView iv_avatarOwner;
        /**
         * name
         */
        TextView tv_name;
        /**
         * date
         */
        TextView tv_date;
        /**
         * comment
         */
        TextView tv_comment;
    }
}
