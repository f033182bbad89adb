/*
 * Renders a message thread in a ListView with three row layouts. Messages whose to_user equals
 * currentUserId go left, every other message goes right, and items flagged isMessageInfo become a
 * centred card built from the winner data in the product Result. getItemViewType chooses the
 * layout and getView relies on that choice, because ListView hands back recycled views only of the
 * same type, which keeps the holder casts consistent. updateData and setProductDetail only store
 * their arguments, so rows change when the caller triggers a redraw. The card's edit icon opens
 * EditUserProfileActivity.
 */
package com.quamedor.onedollar.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.EditUserProfileActivity;
import com.quamedor.onedollar.models.ListMessage;
import com.quamedor.onedollar.models.Message;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.CommonUtil;

public class MessageAdapter extends BaseAdapter {
    /**
     * These values must stay within 0 to getViewTypeCount() - 1, because ListView uses them as
     * indexes into its recycling pools.
     */
    private static final int TYPE_MESSAGE_LEFT = 0;
    private static final int TYPE_MESSAGE_RIGHT = 1;
    private static final int TYPE_MESSAGE_CENTER = 2;
    /**
     * Null until updateData is called. getCount and getItem treat a null list or null results as
     * empty, but getItemViewType and getView read it without a check.
     */
    private ListMessage mListMessage;
    private Activity mContext;
    private LayoutInflater inflater;
    /**
     * Compared with each message's to_user to decide which side the message is drawn on.
     */
    private int currentUserId;
    /**
     * May be null, and can be replaced through setProductDetail. While it or its winner is null,
     * the info card hides its name, email and phone lines.
     */
    private  Result mProductDetail;
    /**
     * Chooses which confirmation text the info card shows under the winner's details.
     */
    private boolean mIsGiveAGift;

    public MessageAdapter(Activity context, int currentUserId, Result productDetail, boolean isGiveAGift) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.currentUserId = currentUserId;
        mProductDetail = productDetail;
        mIsGiveAGift = isGiveAGift;
    }

    /**
     * Does not refresh any rows. The new detail appears on the next getView.
     */
    public void setProductDetail(Result productDetail){
        mProductDetail = productDetail;
    }

    /**
     * Stores the list without calling notifyDataSetChanged, so the caller must do that.
     */
    public void updateData(ListMessage listMessage) {
        mListMessage = listMessage;
    }

    @Override
    public int getCount() {
        return mListMessage != null && mListMessage.getResults() != null ? mListMessage.getResults().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListMessage != null && mListMessage.getResults() != null ? mListMessage.getResults().get(position) : null;
    }

    /**
     * Must equal the number of distinct values getItemViewType can return: LEFT, RIGHT and CENTER.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The info flag is checked before direction. For a normal message with to_user 7, a
        // currentUserId of 7 gives LEFT and a currentUserId of 9 gives RIGHT.
        Message message = mListMessage.getResults().get(position);
        if (message != null) {
            if (message.isMessageInfo) {
                return TYPE_MESSAGE_CENTER;
            } else {
                if (message.to_user == currentUserId) {
                    return TYPE_MESSAGE_LEFT;// qua minh
                } else {
                    return TYPE_MESSAGE_RIGHT;// qua ben kia
                }
            }
        }
        // A null message is reported as RIGHT, and getView binds nothing for it.
        return TYPE_MESSAGE_RIGHT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageMeViewHolder holderMe;
        MessageOtherViewHolder holderOther;
        MessageProfileViewHolder holderProfile;
        Message message = mListMessage.getResults().get(position);
        if (message != null) {
            // Each branch casts the recycled tag to its own holder class. That is sound only
            // because ListView reuses a view only for the same type.
            int type = getItemViewType(position);
            if (type == TYPE_MESSAGE_LEFT) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_message_left, parent, false);
                    holderMe = new MessageMeViewHolder();
                    holderMe.mTvMessage = (TextView) convertView.findViewById(R.id.textview_message);
                    holderMe.mTvTime = (TextView) convertView.findViewById(R.id.textview_date);
                    convertView.setTag(holderMe);
                } else {
                    holderMe = (MessageMeViewHolder) convertView.getTag();
                }
                holderMe.mTvMessage.setText(message.comment);
                // Left rows convert the raw creation_date through CommonUtil, and any exception
                // from the conversion blanks the time instead of failing the row. Right rows show
                // the preformatted creation_date_text.
                try {
                    holderMe.mTvTime.setText(CommonUtil.convertDateUTCToTime(message.creation_date));
                } catch (Exception e) {
                    holderMe.mTvTime.setText("");
                }

            } else if (type == TYPE_MESSAGE_RIGHT) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_message_right, parent, false);
                    holderOther = new MessageOtherViewHolder();
                    holderOther.mTvMessage = (TextView) convertView.findViewById(R.id.textview_message);
                    holderOther.mTvTime = (TextView) convertView.findViewById(R.id.textview_date);
                    convertView.setTag(holderOther);

                } else {
                    holderOther = (MessageOtherViewHolder) convertView.getTag();
                }

                holderOther.mTvMessage.setText(message.comment);
                try {
                    holderOther.mTvTime.setText(message.creation_date_text);
                } catch (Exception e) {
                    holderOther.mTvTime.setText("");
                }
            } else if (type == TYPE_MESSAGE_CENTER) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_message_info, parent, false);
                    holderProfile = new MessageProfileViewHolder();
                    holderProfile.mTvName = (TextView) convertView.findViewById(R.id.tv_name_winner);
                    holderProfile.mTvEmail = (TextView) convertView.findViewById(R.id.tv_mail_winner);
                    holderProfile.mTvMobilePhone = (TextView) convertView.findViewById(R.id.tv_phone_winner);
                    holderProfile.mTvStreet1 = (TextView) convertView.findViewById(R.id.tv_street1);
                    holderProfile.mTvStreet2 = (TextView) convertView.findViewById(R.id.tv_street2);
                    holderProfile.mTvPostalCode = (TextView) convertView.findViewById(R.id.tv_post_code);
                    holderProfile.mTvProvince = (TextView) convertView.findViewById(R.id.tv_province);
                    holderProfile.mTvCity = (TextView) convertView.findViewById(R.id.tv_city);
                    holderProfile.mTvCountry = (TextView) convertView.findViewById(R.id.tv_country);
                    holderProfile.mIvEditProfile = (ImageView) convertView.findViewById(R.id.iv_edit_profile);
                    holderProfile.mTvMessage = (TextView) convertView.findViewById(R.id.tv_message);
                    convertView.setTag(holderProfile);
                } else {
                    holderProfile = (MessageProfileViewHolder) convertView.getTag();
                }
                // The winner's contact lines are shown only when the product detail has a winner.
                if(mProductDetail != null && mProductDetail.getWinner() != null ){
                    holderProfile.mTvName.setVisibility(View.VISIBLE);
                    holderProfile.mTvEmail.setVisibility(View.VISIBLE);
                    holderProfile.mTvMobilePhone.setVisibility(View.VISIBLE);
                    holderProfile.mTvName.setText("Winner: " + (!TextUtils.isEmpty(mProductDetail.getWinner().getFullName()) ? mProductDetail.getWinner().getFullName(): ""));
                    holderProfile.mTvEmail.setText("@: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().email) ? mProductDetail.getWinner().email : ""));
                    holderProfile.mTvMobilePhone.setText("M: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().phone) ? mProductDetail.getWinner().phone : ""));
                    holderProfile.mTvStreet1.setText("Street 1: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().street1) ? mProductDetail.getWinner().street1 : ""));
                    holderProfile.mTvStreet2.setText("Street 2: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().street2) ? mProductDetail.getWinner().street2 : ""));
                    holderProfile.mTvPostalCode.setText("Postal code: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().postal_code) ? mProductDetail.getWinner().postal_code : ""));
                    holderProfile.mTvProvince.setText("Province/State: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().province) ? mProductDetail.getWinner().province : ""));
                    holderProfile.mTvCity.setText("City: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().city) ? mProductDetail.getWinner().city : ""));
                    holderProfile.mTvCountry.setText("Country: "+ (!TextUtils.isEmpty(mProductDetail.getWinner().country.name) ? mProductDetail.getWinner().country.name : ""));

                    // In gift mode the confirmation text always shows. Otherwise it shows only
                    // when street1, postal code, province, city and country name are all
                    // non-empty, so street2 is optional.
                    if(mIsGiveAGift){
                        holderProfile.mTvMessage.setVisibility(View.VISIBLE);
                        holderProfile.mTvMessage.setText(mContext.getString(R.string.great_every_thing_looks_good));
                    }else{
                        if(!TextUtils.isEmpty(mProductDetail.getWinner().street1) && !TextUtils.isEmpty(mProductDetail.getWinner().postal_code) && !TextUtils.isEmpty(mProductDetail.getWinner().province) &&
                                !TextUtils.isEmpty(mProductDetail.getWinner().city) && !TextUtils.isEmpty(mProductDetail.getWinner().country.name) ){
                            holderProfile.mTvMessage.setVisibility(View.VISIBLE);
                            holderProfile.mTvMessage.setText(mContext.getString(R.string.all_set_up_you_will_be_contacted_shortly));
                        }else{
                            holderProfile.mTvMessage.setVisibility(View.GONE);
                            holderProfile.mTvMessage.setText(mContext.getString(R.string.all_set_up_you_will_be_contacted_shortly));
                        }
                    }
                }else {
                    holderProfile.mTvName.setVisibility(View.GONE);
                    holderProfile.mTvEmail.setVisibility(View.GONE);
                    holderProfile.mTvMobilePhone.setVisibility(View.GONE);
                }
                // Re-attached on every bind of an info row. The Activity field is needed so
                // overridePendingTransition can apply the slide-in animation after starting the
                // edit screen.
                holderProfile.mIvEditProfile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, EditUserProfileActivity.class);
                        // The key string must match the one the opened activity reads, and the
                        // value sent is always true.
                        intent.putExtra( "EXTRA_HIDE_BUTTON_LOGOUT", true );
                        mContext.startActivity(intent);
                        mContext.overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Views of a left-side row. It has the same fields as MessageOtherViewHolder but is a separate
     * class, so each getView branch casts to the holder of its own layout.
     */
    public class MessageMeViewHolder {
        public TextView mTvMessage;
        public TextView mTvTime;
    }

    public class MessageOtherViewHolder {
        public TextView mTvMessage;
        public TextView mTvTime;
    }

    /**
     * Views of the centred info card, looked up once per inflation and reused on recycling.
     */
    public class MessageProfileViewHolder {
        public TextView mTvName;
        public TextView mTvEmail;
        public TextView mTvMobilePhone;
        public TextView mTvStreet1;
        public TextView mTvStreet2;
        public TextView mTvPostalCode;
        public TextView mTvProvince;
        public TextView mTvCity;
        public TextView mTvCountry;
        public ImageView mIvEditProfile;
        public TextView mTvMessage;

    }
}
