/*
 * Base fragment holding shared state for subclasses: the host activity, a Gson instance, an action
 * listener and a log tag. Subclasses override the empty hooks for search, winner push and UI
 * updates. removeBadge sends a DELETE to the badges endpoint with the stored token. On the
 * callback it lowers the matching locally stored badge count by the server's items_read, asks
 * mListener to refresh its counters, and reports the outcome through IBadgeListener, so
 * setListener must be called before a request completes.
 */
package com.quamedor.onedollar.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class BaseFragment extends Fragment 
{
	/**
	 * This is static, so one value is shared by every fragment, and each onAttach overwrites it
	 * with the name of the subclass attached most recently.
	 */
	protected static String TAG = BaseFragment.class.getSimpleName();
	protected int content_frame = R.id.content_frame;
	protected Activity activity;
	protected IBaseActionActivityListener mListener;
	protected Gson mGson;

	public interface IBadgeListener {
		public void removeBadgeSuccess();

		public void removeBadgeUnsuccess();
	}

	public BaseFragment() {
		mGson = new Gson();
	}

	/**
	 * Replaces whatever occupies content_frame in this fragment's child manager and adds the
	 * change to the back stack, so Back restores the previous child.
	 */
	public void replaceChildFragmetn(BaseFragment childFragment) {
		FragmentTransaction childFragmentTransaction = getChildFragmentManager().beginTransaction();
		childFragmentTransaction.replace(content_frame, childFragment);
		childFragmentTransaction.addToBackStack("" + childFragment.getId());
		childFragmentTransaction.commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		TAG = this.getClass().getSimpleName();
	}

	public void showCriteriaSearch() {
	}

	public void setListener(IBaseActionActivityListener listener) {
		this.mListener = listener;
	}

	public void onSearch(String keyword) {

	}
	
	public void pushWinnerProduct() {

	}

	public void notifyUpdateUI(final String typePush) {

	}

	public void removeBadge(final String ids, final String type, final IBadgeListener listener) {
		// Without a connection nothing is sent and neither listener callback runs.
		if (ConnectionUtil.hasInternetConnection(activity)) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("badge_type", type);
			// Common badges are always cleared all at once
			jsonObject.addProperty("ids", AppConstant.TYPE_BADGE_COMMON.equals(type)?"all":ids);
			// The request times out after 30000 ms, and a timeout reaches the callback as a
			// non-null e.
			Ion.with(activity).load("DELETE", EnviromentConfig.getBaseURL() + "users/me/badges/").setTimeout(30000).
			addHeader("Authorization", "Token " + SharedPrefUtil.loadString(activity, "PREF_TOKEN", "")).
			addHeader("Content-Type", "application/json").setJsonObjectBody(jsonObject).asString().setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {
					if (e == null) {
						if (!TextUtils.isEmpty(result)) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								// A missing items_read or result key throws and falls into the
								// catch, which reports failure.
								int item_read = jsonObject.getInt("items_read");
								String message = jsonObject.getString("result");
								if ("OK".equalsIgnoreCase(message)) {
									// A type matching none of the three constants leaves every
									// stored count unchanged.
									if (AppConstant.TYPE_BADGE_COMMON.equals(type)) {
										int totalBadge = SharedPrefUtil.loadInt(activity, "PREF_NUMBER_NOTIFICATION", 0);
										// Example: a stored count of 5 with items_read 2 leaves 3;
										// no lower bound is applied to the result.
										SharedPrefUtil.saveInt(activity, "PREF_NUMBER_NOTIFICATION", (totalBadge - item_read));
									} else if (AppConstant.TYPE_BADGE_CHAT.equals(type)) {
										int totalBadge = SharedPrefUtil.loadInt(activity, "PREF_NUMBER_INBOX", 0);
										SharedPrefUtil.saveInt(activity, "PREF_NUMBER_INBOX", (totalBadge - item_read));
									} else if (AppConstant.TYPE_BADGE_ACTIVITY.equals(type)) {
										int totalBadge = SharedPrefUtil.loadInt(activity, "PREF_NUMBER_CART", 0);
										SharedPrefUtil.saveInt(activity, "PREF_NUMBER_CART", (totalBadge - item_read));
									}
								}
								// Runs even when result is not "OK", but success is reported only
								// for "OK". A null mListener throws here and is reported as failure.
								mListener.updateNumberUI();
								if (listener != null) {
									if ("OK".equalsIgnoreCase(message)) listener.removeBadgeSuccess();
									else listener.removeBadgeUnsuccess();
								}
							} catch (Exception ex) {
								Log.d("BaseFragment", "Error", ex);
								if (listener != null) {
									listener.removeBadgeUnsuccess();
								}
							}
						} else {
							// An empty response body counts as failure.
							if (listener != null) {
								listener.removeBadgeUnsuccess();
							}
						}
					} else {
						// Network errors and timeouts end here.
						if (listener != null) {
							listener.removeBadgeUnsuccess();
						}
					}
				}
			});
		}
	}
}
