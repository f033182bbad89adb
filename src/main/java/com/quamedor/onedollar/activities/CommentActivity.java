/*
 * Shows the comments of one product in a pull-to-refresh list, lets the user post a new comment,
 * and receives new comments live over a socket. initLoadComment fetches the first page, replaces
 * mListComment with it and stores the server's "next" path in mUrlGetComment. Reaching the last
 * row calls loadMoreComment, which appends the next page and moves that path forward, while a pull
 * to refresh starts again from the first page. onResume joins the product's socket room and
 * registers onUpdatedComment, and onDestroy leaves the room and removes it. That listener appends
 * top-level comments to the same list and sends a message to handler, which refreshes the adapter
 * and may scroll.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.CommentAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.manager.ManagerSocket;
import com.quamedor.onedollar.models.Comment;
import com.quamedor.onedollar.models.ListComment;
import com.quamedor.onedollar.utils.ConnectionUtil;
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

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Passes itself to CommentAdapter as the item-click callback; onItemClick does nothing, so row
 * clicks have no effect here.
 */
public class CommentActivity extends BaseAppCompatActivity implements IDollarOnItemClick {

    /**
     * Read from the intent, -1 when the extra is missing; used in both REST paths and as the
     * socket room for join and leave.
     */
    private int mProductId;
    private ListView mLvComment;
    private PullToRefreshListView mPullRefreshListView;
    private EditText mEdtComment;
    private ImageView mImvPostComment;
    /**
     * Null until the first page loads or a live comment arrives; after updateData the adapter
     * holds this same object, so additions made in place show after notifyDataSetChanged.
     */
    private ListComment mListComment;
    private TMKProgressDialog mPDialog;
    private CommentAdapter mCommentAdapter;
    /**
     * Relative path of the next page to fetch; null or empty means there is no further page and
     * loadMoreComment stops early.
     */
    private String mUrlGetComment;
    /**
     * Decides whether the post-comment form is visible; defaults to true when the extra is absent.
     */
    private boolean isShowComment;
    private Gson mGson;

    /**
     * Receives socket "chat message" events for this product and appends new top-level comments.
     * socket.io calls it on its own thread, so it first moves itself to the main thread, where the
     * list and its adapter change.
     */
    private Emitter.Listener onUpdatedComment = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args) {
            // Re-runs this same method on the main thread with the same args, so all list and
            // adapter changes below happen on the UI thread.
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
                String msg = (String)args[0];
                Comment comment = mGson.fromJson(msg, Comment.class);
                // An empty or missing to_user marks a top-level comment; comments with a to_user
                // are ignored by this screen.
                if(comment.to_user == null || TextUtils.isEmpty(comment.to_user))//new comment for the product
                {
                    // No page has loaded yet, so an empty list is created and given to the
                    // adapter, letting the live comment appear before any fetch succeeds.
                    if(mListComment == null)
                    {
                        mListComment = new ListComment();
                        mCommentAdapter.updateData(mListComment);
                    }
                    // A comment without a user is not added, but a message is still sent below, so
                    // the adapter refreshes anyway.
                    if(comment.user != null)
                    {
                        if(mListComment.getResults() == null)
                            mListComment.setResults(new ArrayList<Comment>());
                        mListComment.getResults().add(comment);
                    }

                    Message msgObj = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    // Scrolls only when the author is the signed-in user, e.g. PREF_ID 7 and
                    // comment.user.id 7 gives isScroll true; comments from others leave the scroll
                    // position alone.
                    if(comment.user != null && comment.user.id == SharedPrefUtil.loadInt(CommentActivity.this, "PREF_ID", -1))
                        bundle.putBoolean("isScroll", true);
                    msgObj.setData(bundle);
                    handler.sendMessage(msgObj);
                }
            }
            catch(Exception ex)
            {
                // Bad JSON, a non-string first argument or an empty args array lands here and the
                // event is dropped after logging.
                Log.d("CommentActivity", "CommentActivity", ex);
            }
        }
    };

    /**
     * Created without a Looper argument while the activity is being built, so it is bound to the
     * main thread's looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The adapter is refreshed before scrolling, so the scroll target already counts the
            // new row.
            mCommentAdapter.notifyDataSetChanged();
            if(msg.getData() != null)
            {
                // A missing key reads as false, so messages without the flag only refresh.
                boolean isScroll = msg.getData().getBoolean("isScroll");
                if(isScroll)
                {
                    scrollListViewToBottom();
                }

                // Each message from the listener carries a bundle, so the keyboard is hidden after
                // every live comment.
                hideKeyboard();
            }
        }
    };

    /**
     * Jumps to the last row, so the newest comment is in view.
     */
    private void scrollListViewToBottom() {
        mLvComment.setSelection(mLvComment.getCount() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        if(getIntent() != null)
        {
            // Without the extra the id stays -1, and requests and the socket room use that value.
            mProductId = getIntent().getIntExtra("INTENT_PRODUCT_ID", -1);
            isShowComment = getIntent().getBooleanExtra("INTENT_SHOW_COMMENT", true);
        }

        mPDialog = new TMKProgressDialog(this);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_comment);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Builds an abbreviated date and time label for the refresh header.
                String label = DateUtils.formatDateTime(CommentActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.
                initLoadComment(false);
            }
        });

        mEdtComment = (EditText)findViewById(R.id.edtComment);
        mImvPostComment = (ImageView)findViewById(R.id.btnPostComment);
        mImvPostComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is rejected; text made of spaces is still posted.
                if(!TextUtils.isEmpty(mEdtComment.getText().toString()))
                {
                    postComment(mEdtComment.getText().toString());
                }
            }
        });

        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.layout_post_comment);
        // Lets the caller open the screen read-only by hiding the whole post form.
        if(isShowComment)
            relativeLayout.setVisibility(View.VISIBLE);
        else
            relativeLayout.setVisibility(View.GONE);

        // Fires when the user scrolls to the last row and asks for the next page.
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase
                .OnLastItemVisibleListener() {
                                                              @Override
                                                              public void onLastItemVisible() {

                                                                  //load more comments
                                                                  loadMoreComment();
                                                              }
                                                          }
        );
        // The inner ListView is what holds the adapter and what scrollListViewToBottom moves.
        mLvComment = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mLvComment);

        mGson = new Gson();
        // mListComment is still null here; the adapter receives real data later through
        // updateData.
        mCommentAdapter = new CommentAdapter(this, this, mListComment);
        mLvComment.setAdapter(mCommentAdapter);
        // The first load shows the blocking progress dialog rather than the refresh header.
        initLoadComment(true);
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.mipmap.ic_back_green;
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.white);
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.post_comment);
    }

    @Override
    public void onItemClick(View v, int pos) {

    }

    public void showUIProgressBar() {
        mPDialog.show();
    }

    /**
     * isUseLoadingView picks the indicator: true shows and later dismisses the dialog, false
     * relies on the pull-to-refresh header; the same flag is passed to the success and failure
     * handlers so the matching one is closed.
     */
    private void initLoadComment(final boolean isUseLoadingView)
    {
        if (ConnectionUtil.hasInternetConnection(CommentActivity.this)) {
            if(isUseLoadingView)
            {
                showUIProgressBar();
            }
            // Paging starts from this relative path. Each response then replaces it with its
            // "next" value, or clears it, and a failure clears it.
            mUrlGetComment = String.format("products/%s/comments/", mProductId);
            WebServicesManager.get(true, mUrlGetComment, null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "onSuccess EditUserProfileAct " + response);

                    // Both the success and both failure overloads end in hideLoadingIndicator, so
                    // the indicator that was started is always closed after a response.
                    handleInitLoadCommentSuccess(statusCode, headers, response, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                    handleInitLoadCommentFail(statusCode, headers, errorResponse, isUseLoadingView);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleInitLoadCommentFail(statusCode, headers, null, isUseLoadingView);
                }
            }, SharedPrefUtil.loadString(CommentActivity.this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(CommentActivity.this, getString(R.string.msg_err_no_internet));
        }
    }

    private void handleInitLoadCommentSuccess(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView) {
        // The whole list is replaced, so a refresh drops earlier pages and comments added by the
        // socket listener.
        ListComment listComment = new Gson().fromJson(response.toString(), ListComment.class);
        mListComment = listComment;
        mCommentAdapter.updateData(mListComment);
        mCommentAdapter.notifyDataSetChanged();
        // Cleared first, so a response without "next" leaves no page for loadMoreComment to fetch.
        mUrlGetComment = null;
        if(!TextUtils.isEmpty(listComment.getNext()))
        {
            mUrlGetComment = listComment.getNext();
        }

        hideLoadingIndicator(isUseLoadingView);
    }

    /**
     * Must get the same flag that was used when loading began; otherwise the dialog or the refresh
     * header would stay visible.
     */
    public void hideLoadingIndicator(boolean isLoadingView)
    {
        if(isLoadingView)
        {
            mPDialog.dismiss();
        }
        else
        {
            mPullRefreshListView.onRefreshComplete();
        }
    }

    private void handleInitLoadCommentFail(int statusCode, Header[] headers, JSONObject response, boolean isUseLoadingView)
    {
        // Nothing loaded, so there is no next page: "load more" waits for a pull to refresh.
        mUrlGetComment = null;
        hideLoadingIndicator(isUseLoadingView);
    }

    /**
     * Appends the page at mUrlGetComment; with no path it only stops the refresh animation, so
     * scrolling past the last page sends no request.
     */
    private void loadMoreComment() {
        if (ConnectionUtil.hasInternetConnection(CommentActivity.this)) {
            if(TextUtils.isEmpty(mUrlGetComment))
            {
                mPullRefreshListView.onRefreshComplete();
                return;
            }
            WebServicesManager.get(false, mUrlGetComment, null, new JsonHttpResponseHandler()
            {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "load more "+response);

                    handleLoadMoreCommentSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "load more "+errorResponse);

                    handleLoadMoreCommentFailure(statusCode, headers, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleLoadMoreCommentFailure(statusCode, headers, throwable);
                }

            }, SharedPrefUtil.loadString(CommentActivity.this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(CommentActivity.this, getString(R.string.msg_err_no_internet));
        }
    }

    private void handleLoadMoreCommentSuccess(int statusCode, Header[] headers, JSONObject response) {
        ListComment listComment = mGson.fromJson(response.toString(), ListComment.class);
        // Only a non-empty page is appended, in response order, at the end of the current list.
        if(listComment != null && listComment.getResults() != null && listComment.getResults().size() > 0)
        {
            mListComment.getResults().addAll(listComment.getResults());
            mCommentAdapter.notifyDataSetChanged();
        }

        // Moves paging on, e.g. a response with next set fetches that path at the next last-row
        // event, while a response with no next leaves the path empty and later events return
        // early.
        mUrlGetComment = null;
        if(!TextUtils.isEmpty(listComment.getNext()))
        {
            mUrlGetComment = listComment.getNext();
        }
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * A failed page keeps mUrlGetComment unchanged, so the same page is requested again the next
     * time the last row shows.
     */
    private void handleLoadMoreCommentFailure(int statusCode, Header[] headers, Throwable throwable)
    {
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Does not change the list itself; a posted comment appears only when it comes back through
     * onUpdatedComment, which then scrolls because the author matches PREF_ID.
     */
    public void postComment(String content)
    {
        if (ConnectionUtil.hasInternetConnection(CommentActivity.this)) {
            mPDialog.show();

            RequestParams params = new RequestParams();
            params.put("comment", content);

            WebServicesManager.post(true, this, String.format("products/%s/comments/", mProductId), params, new JsonHttpResponseHandler() {

                // onFinish runs after success or failure, so the dialog closes and the text field
                // is cleared in both cases.
                @Override
                public void onFinish() {
                    super.onFinish();
                    mPDialog.dismiss();
                    mEdtComment.setText("");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    mPDialog.dismiss();
                    mEdtComment.setText("");
                    UiUtil.showToast(CommentActivity.this, getString(R.string.post_comment_success));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    mPDialog.dismiss();
                    UiUtil.showToast(CommentActivity.this, getString(R.string.post_comment_unsuccess));
                }
            }, SharedPrefUtil.loadString(CommentActivity.this, "PREF_TOKEN", ""));
        } else {
            UiUtil.showToast(CommentActivity.this, getString(R.string.msg_err_no_internet));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a socket the screen still loads and posts comments but gets no live updates.
        if(ManagerSocket.getInstance().getSocket() != null)
        {
            // Joins the product's room before listening so that events for this product are
            // delivered.
            ManagerSocket.getInstance().getSocket().emit("join", mProductId);
            // The listener of an earlier resume is taken off first, so each comment arrives once.
            ManagerSocket.getInstance().getSocket().off("chat message", onUpdatedComment);
            ManagerSocket.getInstance().getSocket().on("chat message", onUpdatedComment);

            // Connects with the stored token after the listener is registered, so events arriving
            // right after connecting are not missed.
            ManagerSocket.getInstance().connect(SharedPrefUtil.loadString(CommentActivity.this, "PREF_TOKEN", ""));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(ManagerSocket.getInstance().getSocket() != null)
        {
            // Leaves the room and removes the listener so a destroyed activity receives no further
            // comment events.
            ManagerSocket.getInstance().getSocket().emit("leave", mProductId);
            ManagerSocket.getInstance().getSocket().off("chat message", onUpdatedComment);
        }
    }
}
