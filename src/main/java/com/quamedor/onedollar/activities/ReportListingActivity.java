/*
 * Lists the report reasons the server offers for either a product or a user and sends a report
 * when one is tapped. The intent supplies the kind through INTENT_REPORT_PRODUCT and the target id
 * through INTENT_ID_USER_OR_PRODUCT_REPORT. That flag chooses the endpoint for loading reasons,
 * and the endpoint and form field for posting. onCreate loads the reasons into mListReport and the
 * adapter. onItemClick looks up the tapped entry in that same list and passes its id to
 * postReport. One progress layout is shown per request and hidden in onFinish.
 */
package com.quamedor.onedollar.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.ReportAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.Report;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListingActivity extends BaseAppCompatActivity implements IDollarOnItemClick {
    private ListView mLvReport;
    private Gson mGson;
    private List<Report> mListReport;
    private ReportAdapter mReportAdapter;
    private boolean isReportProduct;
    /**
     * -1 means the intent gave no target id; postReport refuses to send while it stays -1.
     */
    private int id = -1;
    private LinearLayout mLnProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_listing);
        if (getIntent() != null) {
            isReportProduct = getIntent().getBooleanExtra("INTENT_REPORT_PRODUCT", false);
            id = getIntent().getIntExtra("INTENT_ID_USER_OR_PRODUCT_REPORT", -1);
        }
        mGson = new Gson();
        mLvReport = (ListView) findViewById(R.id.lv_report);
        mLnProgress = (LinearLayout) findViewById(R.id.layout_prgress_bar);
        mListReport = new ArrayList<>();
        mReportAdapter = new ReportAdapter(this, this, mListReport);
        mLvReport.setAdapter(mReportAdapter);
        initLoadDataRreport();
    }

    public void initLoadDataRreport() {
        // Offline, only a toast appears and the list stays empty; no retry is scheduled.
        if(!ConnectionUtil.hasInternetConnection(this)){
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
            return;
        }
        mLnProgress.setVisibility(View.VISIBLE);
        String urlGetReport;
        if (isReportProduct) {
            urlGetReport = "reporttypes/product/";
        } else {
            urlGetReport = "reporttypes/user/";
        }
        WebServicesManager.get(true, urlGetReport, null, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                mLnProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "onSuccess EditUserProfileAct " + response);
                handleLoadReportSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "onFailure EditUserProfileAct " + errorResponse);
                handleLoadReportFail(statusCode, headers, errorResponse);

            }
        });
    }

    public void handleLoadReportSuccess(int statusCode, Header[] headers, JSONArray response) {
        if (response != null) {
            Type typeReport = new TypeToken<List<Report>>() {
            }.getType();
            // Replaces mListReport with Gson's new list and gives that same list to the adapter,
            // so positions from onItemClick index the rows on screen. An empty array gives an
            // empty list.
            mListReport = mGson.fromJson(response.toString(), typeReport);
            mReportAdapter.updateData(mListReport);
            mReportAdapter.notifyDataSetChanged();
        }
    }

    public void handleLoadReportFail(int statusCode, Header[] headers, JSONObject errorResponse) {
        UiUtil.showToast(this, getString(R.string.msg_err_load_report_fail));
    }

    /**
     * The id parameter shadows the field. typeReport is the chosen reason's id, and report is used
     * only for its name in the result toasts.
     */
    public void postReport(int id, int typeReport, final Report report) {
        if(!ConnectionUtil.hasInternetConnection(this)){
            UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
            return;
        }
        if (id == -1) {
            UiUtil.showShortToast("Report is problem.");
            return;
        }
        mLnProgress.setVisibility(View.VISIBLE);
        RequestParams requestParams = new RequestParams();
        // The form field name matches the endpoint picked below: product with report/product/,
        // user with report/user/.
        if (isReportProduct) {
            requestParams.put("product", id);
        } else {
            requestParams.put("user", id);
        }
        requestParams.put("report_type", typeReport);

        String urlPostReport;
        if (isReportProduct) {
            urlPostReport = "report/product/";
        } else {
            urlPostReport = "report/user/";
        }
        WebServicesManager.post(true, this, urlPostReport, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                mLnProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e(TAG, "Report success " + response);
                UiUtil.showShortToast("Report " + report.name + " successfully.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e(TAG, "Report fail " + throwable);
                UiUtil.showShortToast("Report " + report.name + " fail.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(TAG, "Report fail " + errorResponse);
                UiUtil.showShortToast("Report " + report.name + " fail.");
            }

        },SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getTitleToolbar() {
        return "Report Listing";
    }

    @Override
    protected int getBackgroundToolbar() {
        return getResources().getColor(R.color.icon_cup);
    }

    @Override
    public void onItemClick(View v, int position) {
        // Valid because mListReport is the list last passed to the adapter, so the position maps
        // to the tapped row.
        Report report = mListReport.get(position);
        if (report != null) {
            postReport(id,report.id,report);
        }
    }
}
