/*
 * Runs a one-to-one chat about a single product between the current user and one other user, who
 * is either the product's winner or its creator depending on an intent flag. onCreate decodes the
 * product from intent JSON, picks the other user's id, records it in the application object and
 * wires the views. onResume then refetches the product, loads the first page of messages and
 * subscribes to the socket's "chat message" event. Older pages arrive by pull-to-refresh following
 * the server's next link, live messages come through the socket listener, and posting goes over
 * HTTP. The message list, the adapter and mUrlGetChat are shared by these paths, and onDestroy
 * unsubscribes and resets the chat user id to -1.
 */
package com.quamedor.onedollar.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.MessageAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IDialogGetMoreFree;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.models.ListMessage;
import com.quamedor.onedollar.models.Message;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKProgressDialog;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.github.nkzawa.emitter.Emitter;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChatUserActivity extends BaseAppCompatActivity {
    /**
     * Product the chat is about. It is parsed from the intent in onCreate and replaced by each
     * getProductDetail response; onResume and most click handlers read its id without a null
     * check.
     */
    private Result mProductDetail;
    private PullToRefreshListView mPullRefreshListView;
    private EditText mEdtChat;
    private ImageView mImvPostChat;
    private ListView mLvChat;
    private MessageAdapter mMessageAdapter;
    private ImageView mIvProduct;
    private ImageView mIvStatus;
    private ImageView mIvAvatar;
    private TextView mTvPrice;
    private TextView mTvName;
    private RelativeLayout rlLayoutInfo;
    private RelativeLayout layoutChat;
    private TMKProgressDialog mPDialog;
    /**
     * Relative path of the next page to fetch. initLoadMessage sets it to the first-page path,
     * then each load sets it to the response's next link or null. When it is empty, loadMoreChat
     * only ends the refresh.
     */
    private String mUrlGetChat;
    private Gson mGson;
    /**
     * Messages backing the adapter. After a first load, index 0 holds a synthetic info row, older
     * pages are inserted at index 1 and live socket messages are appended at the end.
     */
    private ListMessage mListMessage;
    /**
     * Id of the other participant: the winner's id when isChatWinner is set, otherwise the
     * creator's id. It appears in every request path and in the socket message filter.
     */
    private int mUserId;
    private Button btnFillInfo;
    private Button btnCheckOut;
    private TextView mTvLeaveFeedback;
    /**
     * Read from EXTRA_GIVE_A_GIFT. When true, the chat input and fill-info button are hidden, only
     * the check-out button shows, and the header label switches to the won-it text.
     */
    private boolean mIsGiveAGift;
    /**
     * Read from INTENT_CHAT_WINNER. It selects the winner rather than the creator as the other
     * participant and as the source of the header avatar and name.
     */
    private boolean isChatWinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mGson = new Gson();
        Log.d("HEllo", "Gogo");
        // Bad input ends the screen before any view is bound. JSON that parses to null, or a
        // missing winner or creator for the chosen side, calls finish() and returns. An empty
        // extra skips the whole block and leaves mProductDetail null.
        if (getIntent() != null) {
            String productDetail = getIntent().getStringExtra("INTENT_PRODUCT_DETAIL");
            mIsGiveAGift = getIntent().getBooleanExtra("EXTRA_GIVE_A_GIFT", false);
            isChatWinner = getIntent().getBooleanExtra("INTENT_CHAT_WINNER", false);
            if (!TextUtils.isEmpty(productDetail)) {
                mProductDetail = mGson.fromJson(productDetail, Result.class);
                if (mProductDetail == null) {
                    finish();
                    return;
                }
                if (isChatWinner) {
                    if (mProductDetail.getWinner() == null) {
                        Log.d("HEllo", "getWinner");
                        finish();
                        return;
                    }
                    mUserId = mProductDetail.getWinner().id;
                    // Publishes the other participant's id application-wide while this chat is
                    // open; onDestroy sets it back to -1.
                    OneDollarApplication.getInstance().setUserChatID(mUserId);
                } else {
                    if (mProductDetail.getCreator() == null) {
                        Log.d("HEllo", "getCreator");
                        finish();
                        return;
                    }
                    mUserId = mProductDetail.getCreator().getId();
                    OneDollarApplication.getInstance().setUserChatID(mUserId);
                }
            }
        }
        mPDialog = new TMKProgressDialog(this);
        rlLayoutInfo = (RelativeLayout) findViewById(R.id.layout_information);
        rlLayoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProductDetail != null) {
                    Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                    // Falls back to -1 when no id is stored. The profile screen is told it shows
                    // the current user only when the stored id equals mUserId.
                    int idCurrentUser = SharedPrefUtil.loadInt(ChatUserActivity.this,
                            "PREF_ID", -1);
                    intent.putExtra("INTENT_IS_CURRENT_USER", idCurrentUser == mUserId);
                    intent.putExtra("INTENT_USER_ID", mUserId);
                    startActivity(intent);
                }
            }
        });
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_chat);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time before requesting the
                // older page.
                String label = DateUtils.formatDateTime(ChatUserActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadMoreChat();
            }
        });
        mEdtChat = (EditText) findViewById(R.id.edtChat);
        mEdtChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyBoard(mEdtChat);
            }
        });
        mImvPostChat = (ImageView) findViewById(R.id.btnPostChat);
        mImvPostChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing. The text is not trimmed, so text made only of spaces
                // is still posted.
                if (!TextUtils.isEmpty(mEdtChat.getText().toString()))
                    postChat(mEdtChat.getText().toString());
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });

        mLvChat = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mLvChat);
        mTvLeaveFeedback = (TextView) findViewById(R.id.textview_feedback);
        mTvLeaveFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatUserActivity.this, WriteFeedbackActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("INTENT_PRODUCT_ID", mProductDetail.getId());
                bundle.putInt("INTENT_USER_ID", mUserId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        // The adapter receives the stored current-user id (-1 if none), the product and the gift
        // flag, so it can tell the two sides apart and render gift mode.
        mMessageAdapter = new MessageAdapter(this,
                SharedPrefUtil.loadInt(ChatUserActivity.this,
                        "PREF_ID", -1), mProductDetail, mIsGiveAGift);
        mLvChat.setAdapter(mMessageAdapter);

        mIvProduct = (ImageView) findViewById(R.id.image_product);
        mIvStatus = (ImageView) findViewById(R.id.image_status);
        mIvAvatar = (ImageView) findViewById(R.id.image_avatar);
        mTvPrice = (TextView) findViewById(R.id.textview_price);
        mTvName = (TextView) findViewById(R.id.textview_name);
        if (mProductDetail != null) {
            // Only the first photo is shown, and only when the photo list is non-null and
            // non-empty.
            if (mProductDetail.getPhotos() != null && mProductDetail.getPhotos().size() > 0)
                ImageLoader.getInstance().displayImage(
                        mProductDetail.getPhotos().get(0).getImage(), mIvProduct,
                        AppConstant.DISPLAYIMAGEOPTION_RETANGLE);
            // The status image is chosen from getIsNew, but the view is then set to GONE, so
            // neither icon is visible.
            if (mProductDetail.getIsNew()) {
                mIvStatus.setImageResource(R.mipmap.ic_new);
            } else {
                mIvStatus.setImageResource(R.drawable.ic_second_hand);
            }
            mIvStatus.setVisibility(View.GONE);

            if (mIsGiveAGift) {
                mTvPrice.setText(getString(R.string.awesome_you_won_it));
            } else {
                mTvPrice.setText(getString(R.string.finish_the_deal));
            }
            // The header avatar and name follow the same side as mUserId: the creator for a normal
            // chat, the winner when isChatWinner is set. If that side is missing, the header stays
            // as laid out.
            if (!isChatWinner) {
                if (mProductDetail.getCreator() != null) {
                    ImageLoader.getInstance()
                            .displayImage(mProductDetail.getCreator().getAvatar(), mIvAvatar,
                                    AppConstant.DISPLAYIMAGEOPTION_CIRCLE);
                    mTvName.setText(mProductDetail.getCreator().getFullName());
                }
            } else {
                if (mProductDetail.getWinner() != null) {
                    ImageLoader.getInstance()
                            .displayImage(mProductDetail.getWinner().avatar, mIvAvatar,
                                    AppConstant.DISPLAYIMAGEOPTION_CIRCLE);
                    mTvName.setText(mProductDetail.getWinner().getFullName());
                }
            }
        }
        btnFillInfo = (Button) findViewById(R.id.btn_fill_info);
        btnFillInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditUserProfileActivity.class);
                // Asks the profile editor to hide its logout button and opens it with the top
                // slide animation.
                intent.putExtra("EXTRA_HIDE_BUTTON_LOGOUT",true);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
            }

        });
        btnCheckOut = (Button) findViewById(R.id.btn_check_out);
        // Starts hidden; checkShowButtonInfo shows it only in gift mode.
        btnCheckOut.setVisibility(View.GONE);
        btnCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty avatar url is passed to the dialog when the product has no winner.
                String urlImageAvatar = "";
                if (mProductDetail.getWinner() != null) {
                    urlImageAvatar = mProductDetail.getWinner().avatar;
                }
                // Both choices in the share dialog lead to the invite dialog. Selecting also
                // shares the product first.
                DialogUtil.showDialogShareOnFacebook(ChatUserActivity.this, urlImageAvatar, new IDialogGetMoreFree() {
                    @Override
                    public void onSelect() {
                        shareProductOnFacebook(mProductDetail.getId());
                        showDialogGetMoreFree();

                    }

                    @Override
                    public void onClose() {
                        showDialogGetMoreFree();

                    }
                });
            }
        });
        layoutChat = (RelativeLayout) findViewById(R.id.layout_post_chat);

        mIvProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProductDetailActivity.startProductDetailScreen(ChatUserActivity.this, mProductDetail.getId(), true);
            }
        });
    }

    /**
     * Opens the SMS app with a prefilled invitation whose link ends with the referral code stored
     * under PREF_REFERRAL_CODE.
     */
    public void sendMessageInviteUseApp() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", "Join me on One Dollar and get $5 to spend. https://invite-link.example/?link=http://referral-site.example/referal/" + SharedPrefUtil.loadString(ChatUserActivity.this, "PREF_REFERRAL_CODE", "") + "&apn=com.quamedor.onedollar&ibi=com.quamedor.onedollar");
        startActivity(smsIntent);
    }

    /**
     * Both choices in this dialog close the chat screen. Selecting opens the SMS invite before
     * finishing.
     */
    public void showDialogGetMoreFree() {
        DialogUtil.showDialogGetMoreFree(this, new IDialogGetMoreFree() {
            @Override
            public void onSelect() {
                sendMessageInviteUseApp();
                finish();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
    }

    /**
     * Socket callback for live chat messages. socket.io calls it on its own thread, so it first
     * moves itself to the main thread, where it changes the list and then posts to handler to
     * refresh the adapter and scroll. Any parse or cast error is logged and the event is dropped.
     */
    private Emitter.Listener onUpdatedChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // When call runs again from the posted Runnable it is already on the main looper, so
            // this check passes and the body runs once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call(args);
                    }
                });
                return;
            }
            try {
                final String data = (String) args[0];
                Message message = mGson.fromJson(data, Message.class);
                // Keeps a message only if it concerns this product and passes between the two
                // users in either direction. For example, with current user 7, mUserId 12 and
                // product 30, a message from user 12 to 7 about product 30 is kept, as is one from
                // 7 to 12. A message from 12 to 9 is dropped. The stored id is re-read from
                // preferences for each check.
                if (message.user != null && message.product == mProductDetail.getId() && (
                        ((message.to_user == SharedPrefUtil.loadInt(ChatUserActivity.this, "PREF_ID", -1))
                                && message.user.id == mUserId) || (
                        (message.to_user == mUserId) && message.user.id == SharedPrefUtil.loadInt(ChatUserActivity.this, "PREF_ID", -1)))) {
                    // A live message can arrive before the first page loads. In that case an empty
                    // list is created and handed to the adapter so the message has somewhere to
                    // go; the next initial load replaces this list.
                    if (mListMessage == null) {
                        mListMessage = new ListMessage();
                        mMessageAdapter.updateData(mListMessage);
                    }
                    mListMessage.getResults().add(message);
                    // The refresh and scroll are queued on handler rather than done inline, so
                    // they run after this callback returns.
                    android.os.Message msg = handler.obtainMessage();
                    Bundle bld = new Bundle();
                    msg.setData(bld);
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Log.d("CommentActivity", "CommentActivity", ex);
            }
        }
    };

    /**
     * Fetches the product by id with the stored token. On success, handleGetProductSuccess swaps
     * in the new product. Failures are only logged, and with no connection a toast is shown
     * instead.
     */
    public void getProductDetail(int productID) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            WebServicesManager.get(true,
                    String.format("products/%s/", productID),
                    null, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "onSuccess EditUserProfileAct " + response);
                            handleGetProductSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);


                        }

                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * A null response keeps the current product. After replacing it, the adapter is refreshed and
     * the button state is recomputed.
     */
    public void handleGetProductSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (response != null) {
            mProductDetail = mGson.fromJson(response.toString(), Result.class);
            mMessageAdapter.setProductDetail(mProductDetail);
            mMessageAdapter.notifyDataSetChanged();
            checkShowButtonInfo();

        }
    }

    /**
     * The profile counts as complete only when all nine stored fields are non-empty; any empty or
     * missing field returns false.
     */
    public boolean checkValidateInfo() {
        String firstName = SharedPrefUtil.loadString(this, "PREF_FIRSTNAME", "");
        String lastName = SharedPrefUtil.loadString(this, "PREF_LAST_NAME", "");
        String country = SharedPrefUtil.loadString(this, "PREF_COUNTRY_NAME", "");
        String email = SharedPrefUtil.loadString(this, "PREF_EMAIL", "");
        String phone = SharedPrefUtil.loadString(this, "PREF_PHONE", "");
        String address = SharedPrefUtil.loadString(this, "PREF_STREET1", "");
        String postalCode = SharedPrefUtil.loadString(this, "PREF_POSTAL_CODE", "");
        String province = SharedPrefUtil.loadString(this, "PREF_PROVINCE", "");
        String city = SharedPrefUtil.loadString(this, "PREF_CITY", "");
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(country)
                || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(address)
                || TextUtils.isEmpty(postalCode) || TextUtils.isEmpty(province) || TextUtils.isEmpty(city))
            return false;

        return true;
    }

    public void showUIProgressBar() {
        mPDialog.show();
    }

    /**
     * isUseLoadingView chooses which indicator is shown here and later hidden by
     * hideLoadingIndicator: the progress dialog when true, the pull-to-refresh header when false.
     * onResume calls it with true.
     */
    private void initLoadMessage(final boolean isUseLoadingView) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            if (isUseLoadingView)
                showUIProgressBar();
            // Points mUrlGetChat at the first page for this request; the success handler then
            // overwrites it with the next link.
            mUrlGetChat = String.format("users/%s/products/%s/comments/", mUserId, mProductDetail.getId());
            WebServicesManager.get(true, mUrlGetChat,
                    null, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e(TAG, "onSuccess EditUserProfileAct " + response);
                            handleInitLoadChatSuccess(statusCode, headers, response, isUseLoadingView);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                            handleInitLoadChatFail(statusCode, headers, errorResponse, isUseLoadingView);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            handleInitLoadChatFail(statusCode, headers, null, isUseLoadingView);
                        }

                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }

    }

    /**
     * Replaces the whole list with the first page and inserts a synthetic row flagged
     * isMessageInfo at index 0. For example, 3 messages from the server become 4 rows. Because of
     * this row, checkShowButtonInfo tests for a count above 1.
     */
    private void handleInitLoadChatSuccess(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        ListMessage listComment = new Gson().fromJson(response.toString(), ListMessage.class);
        mListMessage = listComment;

        com.quamedor.onedollar.models.Message message = new com.quamedor.onedollar.models.Message();
        message.isMessageInfo = true;
        mListMessage.getResults().add(0, message);

        mMessageAdapter.updateData(listComment);
        mMessageAdapter.notifyDataSetChanged();
        checkShowButtonInfo();
        // Clearing before copying means an empty or missing next link leaves no further page, so
        // the next pull only ends the refresh.
        mUrlGetChat = null;
        if (!TextUtils.isEmpty(listComment.getNext()))
            mUrlGetChat = listComment.getNext();

        hideLoadingIndicator(isUseLoadingView);
        scrollListViewToBottom();
    }

    /**
     * Must receive the same flag that was used to show the indicator, or the wrong indicator is
     * dismissed.
     */
    public void hideLoadingIndicator(boolean isLoadingView) {
        if (isLoadingView)
            mPDialog.dismiss();
        else
            mPullRefreshListView.onRefreshComplete();
    }

    /**
     * A failed first load only removes the indicator; the previous list and mUrlGetChat are left
     * as they were.
     */
    private void handleInitLoadChatFail(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        hideLoadingIndicator(isUseLoadingView);
    }


    /**
     * Fetches the next (older) page when a next link exists. With no link, the refresh is ended
     * through endRefreshHandler, so it runs after onRefresh returns rather than inside it.
     */
    private void loadMoreChat() {
        if (ConnectionUtil.hasInternetConnection(this)) {
            if (TextUtils.isEmpty(mUrlGetChat)) {
                android.os.Message msg = endRefreshHandler.obtainMessage();
                Bundle bld = new Bundle();
                msg.setData(bld);
                endRefreshHandler.sendMessage(msg);
            } else {
                WebServicesManager.get(false, mUrlGetChat,
                        null, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Log.e(TAG, "load more " + response);
                                handleLoadMoreChatSuccess(statusCode, headers, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                Log.e(TAG, "load more " + errorResponse);
                                handleLoadMoreChatFailure(statusCode, headers, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                handleLoadMoreChatFailure(statusCode, headers, throwable);
                            }
                        }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
            }

        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }

    }

    /**
     * Inserts the older page at index 1, after the info row and above everything already loaded.
     * For example, rows [info, m5, m6] plus a page [m3, m4] become [info, m3, m4, m5, m6]. An
     * empty page adds nothing but still updates the next link.
     */
    private void handleLoadMoreChatSuccess(int statusCode, Header[] headers, JSONObject response) {
        ListMessage listComment = mGson.fromJson(response.toString(), ListMessage.class);

        if (listComment != null && listComment.getResults() != null && listComment.getResults().size() > 0) {
            mListMessage.getResults().addAll(1, listComment.getResults());
            mMessageAdapter.notifyDataSetChanged();
        }

        mUrlGetChat = null;
        if (!TextUtils.isEmpty(listComment.getNext()))
            mUrlGetChat = listComment.getNext();
        // Ends the pull gesture whether or not rows were added.
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * A failed page request keeps mUrlGetChat, so the next pull retries the same page.
     */
    private void handleLoadMoreChatFailure(int statusCode, Header[] headers, Throwable throwable) {
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Posts the text as a comment on this product to the other user's comments endpoint, showing
     * the progress dialog meanwhile. The sent message is not added to the list here; on success,
     * only the input is cleared.
     */
    public void postChat(String chat) {
        if (ConnectionUtil.hasInternetConnection(this)) {
            mPDialog.show();
            RequestParams requestParams = new RequestParams();
            requestParams.put("comment", chat);
            requestParams.put("product", mProductDetail.getId());
            WebServicesManager.post(true, this, String.format("users/%s/comments/", mUserId),
                    requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onFinish dismisses the dialog for every outcome, including
                            // string-body failures, which this handler does not override.
                            mPDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            mPDialog.dismiss();
                            mEdtChat.setText("");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            mPDialog.dismiss();
                        }

                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));

        } else {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        }
    }

    /**
     * Records the read time before the base class handles the back click.
     */
    @Override
    protected void onLeftToolbarClick() {
        postLastedChat();
        super.onLeftToolbarClick();
    }

    /**
     * Posts the current UTC time as the last-read mark for this user and product. The response is
     * ignored, and nothing is sent when offline.
     */
    public void postLastedChat() {
        if (ConnectionUtil.hasInternetConnection(this)) {

            RequestParams requestParams = new RequestParams();
            requestParams.put("lastread", CommonUtil.getTimeCurrentUTC());
            WebServicesManager.post(true, this,
                    String.format("users/%s/products/%s/lastread/", mUserId, mProductDetail.getId()),
                    requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                    }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));

        }
    }


    /**
     * Created without a Looper argument during activity construction, so it runs on the main
     * thread. onUpdatedChat uses it to refresh the adapter and scroll after appending a message.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            mMessageAdapter.notifyDataSetChanged();
            scrollListViewToBottom();
        }
    };

    /**
     * Ends the pull refresh when there is no older page. Going through the message queue moves the
     * call past the end of onRefresh.
     */
    Handler endRefreshHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            mPullRefreshListView.onRefreshComplete();
        }
    };


    /**
     * Runs on every return to the screen. It refetches the product, recomputes the buttons and
     * reloads the first page with the progress dialog, which drops any older pages loaded before.
     * It then resubscribes to the socket.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getProductDetail(mProductDetail.getId());
        checkShowButtonInfo();
        initLoadMessage(true);
        if (ManagerSocket.getInstance().getSocket() != null) {
            // Calling off before on keeps a single registration of the listener across repeated
            // resumes.
            ManagerSocket.getInstance().getSocket().off("chat message", onUpdatedChat).on("chat message", onUpdatedChat);
            ManagerSocket.getInstance().connect(SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }

    }

    /**
     * Gift mode shows only the check-out button. Otherwise the chat input shows when the profile
     * is complete or the adapter has more than one row; if not, the fill-info button replaces it.
     * For example, an incomplete profile with only the info row shows fill-info, and one extra
     * message switches to the chat input.
     */
    public void checkShowButtonInfo() {
        if (mIsGiveAGift) {
            btnFillInfo.setVisibility(View.GONE);
            layoutChat.setVisibility(View.GONE);
            btnCheckOut.setVisibility(View.VISIBLE);
        } else {
            if (checkValidateInfo() || (mMessageAdapter != null && mMessageAdapter.getCount() > 1)) {
                btnFillInfo.setVisibility(View.GONE);
                layoutChat.setVisibility(View.VISIBLE);
            } else {
                btnFillInfo.setVisibility(View.VISIBLE);
                layoutChat.setVisibility(View.GONE);
            }
            btnCheckOut.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.drawable.ic_back_green;
    }

    @Override
    protected int getRightToolbarImage() {
        return R.drawable.feedback_chat;

    }

    /**
     * Opens the feedback screen with the same product and user extras as the feedback text link.
     */
    @Override
    protected void onRightToolbarClick() {
        Intent intent = new Intent(this, WriteFeedbackActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("INTENT_PRODUCT_ID", mProductDetail.getId());
        bundle.putInt("INTENT_USER_ID", mUserId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.white);
    }

    /**
     * Detaches the listener so later socket events no longer reach this activity, then clears the
     * application-wide chat user id.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ManagerSocket.getInstance().getSocket() != null) {
            ManagerSocket.getInstance().getSocket().off("chat message", onUpdatedChat);
        }
        OneDollarApplication.getInstance().setUserChatID(-1);
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.checking_out);
    }

    /**
     * Selects position count + 1 at offset 0 so the list shows its last rows. mListMessage must
     * already be set when this runs.
     */
    private void scrollListViewToBottom() {
        mLvChat.setSelectionFromTop(mListMessage.getCount() + 1, 0);
    }


}
