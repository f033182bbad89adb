/*
 * Lets the user rate another user as like or dislike, with a comment, and posts the rating to
 * "rating/" with the stored token. showOrHideLike holds the choice in mIsLike; it starts on like
 * and dims the option not chosen. The button and the image both post the same way. On success,
 * "is_created" decides between a created and an updated toast, and the screen closes. A failure,
 * or a success body that cannot be read, shows an error toast and leaves the screen open for
 * another try.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKProgressDialog;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class WriteFeedbackActivity extends BaseAppCompatActivity {

    private Button mBtnPostFeedback;
    private EditText mEdtFeedback;
    private EditText mEdtCommentFeedback;
    private ImageView mImvPostFeedback;
    private ImageView mIvLike;
    private ImageView mIvDislike;
    private LinearLayout mLnLike;
    private LinearLayout mLnDislike;
    private boolean mIsLike;
    private Gson mGson;
    private TMKProgressDialog mPDialog;
    /**
     * Target user of the rating, sent as rating_to; it is -1 when the intent lacks the extra.
     */
    private int mUserId;
    private int mProductId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_feedback);
        mGson = new Gson();

        if (getIntent() != null) {
            mProductId = getIntent().getIntExtra("INTENT_PRODUCT_ID", -1);
            mUserId = getIntent().getIntExtra("INTENT_USER_ID", -1);
        }
        mPDialog = new TMKProgressDialog(this);
        mBtnPostFeedback = (Button) findViewById(R.id.button_post_feedback);
        // The button and the image below do the same thing: they post with the current like
        // choice.
        mBtnPostFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeOrDislikeUser(mIsLike);
            }
        });

        mEdtFeedback = (EditText) findViewById(R.id.edtFeedback);
        mEdtCommentFeedback = (EditText) findViewById(R.id.edt_comment_feedback);

        mImvPostFeedback = (ImageView) findViewById(R.id.btnPostFeedback);
        mImvPostFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeOrDislikeUser(mIsLike);
            }
        });

        mIvLike = (ImageView) findViewById(R.id.imageview_like);
        mIvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showOrHideLike(true);
            }
        });

        mIvDislike = (ImageView) findViewById(R.id.imageview_dislike);
        mIvDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrHideLike(false);
            }
        });
        mLnLike = (LinearLayout) findViewById(R.id.layout_like);
        mLnDislike = (LinearLayout) findViewById(R.id.layout_dislike);
        // Like is the default choice. This call must come after mLnLike and mLnDislike are found,
        // since it sets their alpha.
        showOrHideLike(true);
    }


    /**
     * Without a connection only a toast is shown. Otherwise it sends rating_to, rating_type (1 for
     * like, -1 for dislike) and the text of mEdtCommentFeedback; mEdtFeedback is not sent. The
     * progress dialog is dismissed in onFinish and again in each callback.
     */
    public void likeOrDislikeUser(final boolean isLike) {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            mPDialog.show();

            RequestParams requestParams = new RequestParams();
            requestParams.put("rating_to", mUserId);
            // The boolean is turned into the signed value the request carries, so a like sends 1
            // and a dislike sends -1.
            if (isLike) {
                //LIKE
                requestParams.put("rating_type", 1);
            } else {
                //DISLIKE
                requestParams.put("rating_type", -1);
            }
            requestParams.put("comment", mEdtCommentFeedback.getText().toString());

            String url = "rating/";
            WebServicesManager.post(true, this, url, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    mPDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    handleLikeOrDislikeSuccess(statusCode, headers, response, isLike);
                    mPDialog.dismiss();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    handleLikeOrDislikeError(statusCode, headers, throwable, errorResponse, isLike);
                    mPDialog.dismiss();
                }

            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * getBoolean throws on a null response or a missing key. The catch turns that into the failure
     * toast without clearing the fields or finishing. With a valid body, both text fields are
     * cleared before finish.
     */
    public void handleLikeOrDislikeSuccess(int statusCode, Header[] headers, JSONObject response, boolean isLike) {
        try {
            boolean isCreate = response.getBoolean("is_created");
            mEdtCommentFeedback.setText("");
            mEdtFeedback.setText("");
            if (isCreate) {
                UiUtil.showToast(this, getResources().getString(R.string.create_feedback_success));
            } else {
                UiUtil.showToast(this, getResources().getString(R.string.update_feedback_success));
            }
            finish();


        } catch (Exception e) {
            UiUtil.showToast(this, getResources().getString(R.string.post_feedback_unsuccess));
        }
    }

    /**
     * Reached only through the JSONObject failure variant, the one failure callback overridden
     * above.
     */
    public void handleLikeOrDislikeError(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse, boolean isLike) {
        UiUtil.showToast(this, getResources().getString(R.string.post_feedback_unsuccess));
    }

    /**
     * Stores the choice that the next post sends. The chosen option is drawn at full alpha and the
     * other at 0.5.
     */
    public void showOrHideLike(boolean isLike) {
        mIsLike = isLike;
        if (isLike) {
            mLnLike.setAlpha(1f);
            mLnDislike.setAlpha(0.5f);
        } else {
            mLnLike.setAlpha(0.5f);
            mLnDislike.setAlpha(1f);
        }
    }

    public void hideOrShowComment() {
        mPDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLeftToolbarImage() {
        return R.mipmap.ic_back_white;
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.main_green);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.leave_feedback);
    }
}
