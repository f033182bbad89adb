/*
 * Backs a ListView of venues. Each row shows the venue's name and the icon of its first category,
 * loaded as a circle through Universal Image Loader. The list arrives in the constructor or
 * through setData. Row clicks are passed to IDollarOnItemClick with the row position, and rows are
 * recycled through a ViewHolder kept in the view's tag.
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
import com.quamedor.onedollar.models.IconFourSquare;
import com.quamedor.onedollar.models.VenueFourSquare;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LocationAdapter extends BaseAdapter {
    private Context mContext;
    private List<VenueFourSquare> mListVenueFourSquares;
    private IDollarOnItemClick listener;

    public LocationAdapter(Context context, IDollarOnItemClick listener, List<VenueFourSquare> listVenueFourSquares) {
        super();
        this.mContext = context;
        this.mListVenueFourSquares = listVenueFourSquares;
        this.listener = listener;
    }

    /**
     * Swaps the list reference and redraws. A null list gives zero rows.
     */
    public void setData(List<VenueFourSquare> listVenueFourSquares) {
        mListVenueFourSquares = listVenueFourSquares;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListVenueFourSquares != null ? mListVenueFourSquares.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListVenueFourSquares != null ? mListVenueFourSquares.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder;
        if (convertView == null) {
            // Inflated without a parent, so the row gets default list layout params rather than
            // those declared on the XML root.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_location, null);
            mHolder = new ViewHolder();
            mHolder.tvLocation = (TextView) convertView.findViewById(R.id.item_location_textview_location);
            mHolder.ivLocation = (ImageView) convertView.findViewById(R.id.item_location_imageview_location);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // For a null entry, the recycled view is returned without being rebound.
        VenueFourSquare data = mListVenueFourSquares.get(position);
        if (data != null) {
            mHolder.tvLocation.setText(data.name);
            // Stays empty when the venue has no category or no icon. The loader is still called
            // with it, so every bound row issues a fresh display request.
            String urlImage = "";
            if (data.categories != null && data.categories.size() > 0) {
                IconFourSquare icon = data.categories.get(0).icon;
                if (icon != null) {
                    // Only the first category's icon is used. "bg_64" is inserted between prefix
                    // and suffix, so a prefix of "a/b_" and a suffix of ".png" give
                    // "a/b_bg_64.png".
                    urlImage = icon.prefix + "bg_64" + icon.suffix;
                }
            }
            ImageLoader.getInstance().displayImage(urlImage, mHolder.ivLocation, PhotoUtils.getDisplayImageOptionCircle());
            // Replaced on each getView, so the captured position follows whichever row the
            // recycled view now shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView tvLocation;
        private ImageView ivLocation;
    }

}
