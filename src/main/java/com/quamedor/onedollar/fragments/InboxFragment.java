/*
 * Lists the chats of one of two tabs, won or sold, fetching them page by page with the saved
 * token. Switching tabs or resuming resets paging and reloads the first page. Scrolling to the
 * last row fetches the next page while one exists and nothing is loading. Pages are merged into
 * mChats, which the adapter shows and row clicks index into. The tab that was current when a
 * request started decides whether its answer is kept.
 */
package com.quamedor.onedollar.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.ChatUserActivity;
import com.quamedor.onedollar.adapters.ChatAdapter;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.models.CartItem;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.TMKLoadingView;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The inbox: the deals the user won (talking to the seller) or sold (talking to the winner), each
 * product with its latest message. A row opens the chat about that product.
 */
public class InboxFragment extends BaseFragment implements IDollarOnItemClick, View.OnClickListener {
	private static final String TAB_CHAT_WON = "TAB_CHAT_WON";
	private static final String TAB_CHAT_SOLD = "TAB_CHAT_SOLD";

	private ChatAdapter mChatAdapter;
	private CartItem mChats;
	/**
	 * The field survives onPause, so onResume reopens the tab last shown rather than the won tab.
	 */
	private String mTypeChat = TAB_CHAT_WON;
	/**
	 * Null or empty means there is no further page. showTab clears it so a scroll cannot fetch the
	 * previous tab's next page.
	 */
	private String mUrlNext;
	/**
	 * onScroll fires many times while the last row is visible, and this flag stops those calls
	 * from starting a second request for the same page.
	 */
	private boolean isLoading;
	private TextView mTvWon, mTvSold, mTvNoItem;
	private TMKLoadingView mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
		mTvWon = (TextView) rootView.findViewById(R.id.tv_tab_won);
		mTvSold = (TextView) rootView.findViewById(R.id.tv_tab_sold);
		mTvNoItem = (TextView) rootView.findViewById(R.id.tv_no_item);
		mLoadingView = (TMKLoadingView) rootView.findViewById(R.id.view_loading);
		mTvWon.setOnClickListener(this);
		mTvSold.setOnClickListener(this);

		// mChats is null on first creation, and the adapter receives real data through setData
		// once the first page arrives.
		mChatAdapter = new ChatAdapter(activity, this, mChats, "");
		ListView listView = (ListView) rootView.findViewById(R.id.lv_inbox);
		listView.setAdapter(mChatAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is fetched once the last row shows.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !TextUtils.isEmpty(mUrlNext) && !isLoading) {
					loadChats(mUrlNext, false);
				}
			}
		});
		return rootView;
	}

	/**
	 * Reloads on every return, so messages read or received meanwhile show.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showTab(mTypeChat);
	}

	@Override
	public void onClick(View v) {
		showTab(v.getId() == R.id.tv_tab_sold ? TAB_CHAT_SOLD : TAB_CHAT_WON);
	}

	private void showTab(String typeChat) {
		mTypeChat = typeChat;
		mUrlNext = null;
		mTvWon.setTextColor(TAB_CHAT_WON.equals(typeChat) ? Color.BLACK : Color.GRAY);
		mTvSold.setTextColor(TAB_CHAT_SOLD.equals(typeChat) ? Color.BLACK : Color.GRAY);
		loadChats(TAB_CHAT_WON.equals(typeChat) ? "users/me/chats/won/" : "users/me/chats/sold/", true);
	}

	/**
	 * The first page replaces the list and is a relative path; a next page is an absolute address
	 * and is appended. An answer for a tab no longer shown is dropped.
	 */
	private void loadChats(String url, final boolean isFirstPage) {
		// Captured now so the callback can compare it with whatever tab is current when the answer
		// comes.
		final String typeChat = mTypeChat;
		isLoading = true;
		if (isFirstPage) {
			mLoadingView.show();
		}
		WebServicesManager.get(isFirstPage, url, null, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success and after failure alike, so the flag and the spinner
				// are always reset.
				isLoading = false;
				mLoadingView.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!typeChat.equals(mTypeChat)) {
					return;
				}
				CartItem page = mGson.fromJson(response.toString(), CartItem.class);
				// The null check lets a later page start the list when no first page was kept,
				// instead of failing on addAll.
				if (isFirstPage || mChats == null) {
					mChats = page;
				} else {
					mChats.getResults().addAll(page.getResults());
				}
				// A last page has a null next, which stops onScroll from fetching further.
				mUrlNext = page.getNext();
				mChatAdapter.setData(mChats, mTypeChat);
				mTvNoItem.setVisibility(mChatAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		}, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
	}

	/**
	 * On the won tab the other party is the product's creator, on the sold tab its winner.
	 */
	@Override
	public void onItemClick(View v, int position) {
		Intent intent = new Intent(activity, ChatUserActivity.class);
		// position indexes mChats' results directly, so the adapter's rows must stay in that
		// list's order.
		intent.putExtra("INTENT_PRODUCT_DETAIL", mGson.toJson(mChats.getResults().get(position)));
		intent.putExtra("INTENT_CHAT_WINNER", TAB_CHAT_SOLD.equals(mTypeChat));
		startActivity(intent);
	}
}
