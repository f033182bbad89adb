/*
 * Shows the entries of a ListFeedback, each with the rater's avatar, name, comment, posted date
 * and a like or dislike icon chosen from rating_type. setData only swaps the list, so the caller
 * must call notifyDataSetChanged afterwards for the view to refresh.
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
import com.quamedor.onedollar.models.Feedback;
import com.quamedor.onedollar.models.ListFeedback;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FeedbackAdapter extends BaseAdapter {

    private Context mContext;
    private ListFeedback mListFeedback;
    /**
     * Created once from the context and reused for every row.
     */
    private LayoutInflater inflater;


    public FeedbackAdapter(Context context, ListFeedback mListFeedback) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.mListFeedback = mListFeedback;
    }

    /**
     * Does not notify the list; the caller has to call notifyDataSetChanged for the new entries to
     * be shown.
     */
    public void setData(ListFeedback mListFeedback) {
        this.mListFeedback = mListFeedback;
    }

    @Override
    public int getCount() {
        // A null ListFeedback or null result list yields zero rows.
        return (mListFeedback == null || mListFeedback.getResults() == null) ? 0 : mListFeedback.getResults().size();
    }

    @Override
    public Object getItem(int position) {
        return (mListFeedback == null || mListFeedback.getResults() == null) ? null : mListFeedback.getResults().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackViewHolder viewHolder = null;
        if (convertView == null) {
            // Passing the parent with attachToRoot false lets the root layout params of the row
            // apply without adding the view to the list itself.
            convertView = inflater.inflate(R.layout.item_feedback, parent, false);
            viewHolder = new FeedbackViewHolder();
            viewHolder.mIvAvarta = (ImageView) convertView.findViewById(R.id.ivAvatar);
            viewHolder.mTvMessage = (TextView) convertView.findViewById(R.id.tvFeedback);
            viewHolder.mTvUsername = (TextView) convertView.findViewById(R.id.tvUserName);
            viewHolder.mTvDateText = (TextView) convertView.findViewById(R.id.tvPostDate);
            viewHolder.mIvLikeOrDisLike = (ImageView) convertView.findViewById(R.id.ivLikeOrLike);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FeedbackViewHolder) convertView.getTag();
        }
        // A null entry leaves the recycled row's previous contents in place.
        Feedback mFeedback = mListFeedback.getResults().get(position);
        if (mFeedback != null) {
            viewHolder.mTvMessage.setText(mFeedback.comment);
            // rating_from must be non-null for every shown entry, since both the name and the
            // avatar are read from it.
            viewHolder.mTvUsername.setText(mFeedback.rating_from.getFullName());
            viewHolder.mTvDateText.setText("posted " + mFeedback.creation_date_text);
            ImageLoader.getInstance().displayImage(mFeedback.rating_from.avatar, viewHolder.mIvAvarta, PhotoUtils.getDisplayImageOptionCircle());
            // rating_type =1 is like else dislike
            if (mFeedback.rating_type == 1) {
                viewHolder.mIvLikeOrDisLike.setImageResource(R.drawable.ic_like);
            } else {
                // Any value other than 1, such as 0 or 2, lands here; both branches set an image
                // so a recycled row never keeps the old icon.
                viewHolder.mIvLikeOrDisLike.setImageResource(R.drawable.ic_dislike);
            }
        }
        return convertView;

    }

    /**
     * Row views looked up once at inflate time and stored as the view's tag.
     */
    public class FeedbackViewHolder {
        public ImageView mIvAvarta, mIvLikeOrDisLike;
        public TextView mTvMessage, mTvDateText, mTvUsername;
    }

}
