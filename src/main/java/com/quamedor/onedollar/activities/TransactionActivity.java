/*
 * Shows the user's transaction history. onCreate sets up an empty adapter and requests the
 * "transactions/" list with the stored token. On success, Gson parses the JSON array into
 * Transaction objects, which go to the adapter, and their summed amount is shown. If the list is
 * empty, the no-record text is shown instead. Every failure only hides the progress dialog, and
 * without a connection only a toast is shown, leaving the list empty.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.TransactionAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Transaction;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.TMKProgressDialog;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionActivity extends BaseAppCompatActivity implements IDollarOnItemClick {

    private TextView mTotalPrice;
    private ListView mLvTransaction;
    private TransactionAdapter mTransactionAdapter;
    private Gson mGson;
    private TMKProgressDialog mPDialog;
    private TextView tvNoRecord;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        mGson = new Gson();
        mPDialog = new TMKProgressDialog(this);

        mTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
        mLvTransaction = (ListView) findViewById(R.id.lv_transaction);

        // Starts empty so the list view has an adapter before the request returns; setData fills
        // it later.
        mTransactionAdapter = new TransactionAdapter(this, this, new ArrayList<Transaction>());
        mLvTransaction.setAdapter(mTransactionAdapter);

        // Loads once per creation; onResume does not reload.
        getListTransaction();
        AnalyticsLog.logEvent(this, "D_transaction", "D_transaction");
    }

    public void getListTransaction() {
        if (!ConnectionUtil.hasInternetConnection(this)) {
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
        } else {
            // Shown here and hidden by the success or error handler; onFinish does nothing extra.
            mPDialog.show();
            WebServicesManager.get(true, "transactions/", null, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG, "onSuccess EditUserProfileAct " + response);
                    handleGetTransactionsSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                    handleGetTransactionsError(statusCode, headers, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    handleGetTransactionsError(statusCode, headers, null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    handleGetTransactionsError(statusCode, headers, null);
                }
            }, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
        }
    }

    /**
     * A null response skips parsing but still hides the dialog. The TypeToken gives Gson the
     * generic List<Transaction> type, which a plain class literal cannot carry.
     */
    public void handleGetTransactionsSuccess(int statusCode, Header[] headers, JSONArray response) {
        if (response != null) {
            Type typeTransaction = new TypeToken<List<Transaction>>() {
            }.getType();

            List<Transaction> transactions = mGson.fromJson(response.toString(), typeTransaction);
            // An empty array hides the list and shows the no-record text, and the total label
            // keeps whatever it showed before.
            if (transactions != null && transactions.size() > 0) {
                mTransactionAdapter.setData(transactions);
                mTransactionAdapter.notifyDataSetChanged();
                mLvTransaction.setVisibility(View.VISIBLE);
                tvNoRecord.setVisibility(View.GONE);
                // Sum of amount over all parsed entries; for example, amounts 5 and 10 show $15.
                int totalPrice = 0;

                for (Transaction transaction : transactions) {
                    totalPrice += transaction.amount;
                }

                mTotalPrice.setText("$" + totalPrice);
            } else {
                mLvTransaction.setVisibility(View.GONE);
                tvNoRecord.setVisibility(View.VISIBLE);
            }
        }
        mPDialog.hide();
    }

    /**
     * All three failure variants end here, and the error body, when there is one, is not read.
     */
    public void handleGetTransactionsError(int statusCode, Header[] headers, JSONObject errorResponse) {
        mPDialog.hide();
    }

    @Override
    public void onItemClick(View v, int position) {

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
        // Dismissed on destroy so the dialog does not outlive this activity's window.
        mPDialog.dismiss();
    }

    @Override
    protected String getTitleToolbar() {
        return getString(R.string.transaction_history);
    }
}
