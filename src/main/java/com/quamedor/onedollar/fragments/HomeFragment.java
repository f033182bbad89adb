/*
 * Builds a tabbed home screen from a server category list and routes navigation requests to its
 * pages. updateCategories groups shop and bet categories, appends fixed claim and event pages and
 * sets the static page count. It then creates the child fragments, the pager adapter, the custom
 * tab views and their selected look, and finally runs first-launch navigation. Page fragments, tab
 * indices and the handler are static and shared by every instance, and the adapter rewrites the
 * indices as it hands out pages. onCreateView must run before any navigation or forwarding method,
 * since it creates the handler they post to.
 */
package com.quamedor.onedollar.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.activities.HomeActivity;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IBaseActionActivityListener;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.WhoBetsResponse;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.views.CustomViewPager;
import com.quamedor.onedollar.views.ResizeAnimation;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Home screen holding the Shop, Claim, Bet and Event tabs.
 */
public class HomeFragment extends BaseFragment implements IListScrollingHandler {
	/**
	 * Read by the adapter's getCount; updateCategories sets it to the number of page types just
	 * before building the adapter, e.g. shop, claim, bet and event give 4.
	 */
	private static int PAGE_COUNT = 2;

	/**
	 * Static, so every instance of this fragment and the adapter's getItem see the same page
	 * fragments; initViewPager replaces them on each rebuild, and the forwarding methods skip any
	 * that is still null.
	 */
	private static BetFragment mBetFragment;
	private static NotificationFragment mNotificationFragment;
	private static ShopFragment mShopFragment;
	private static ClaimFragment mClaimFragment;

	/**
	 * Defaults hold until the adapter's getItem is called for that page, which overwrites the
	 * index with the page's real position; e.g. with no shop categories the types are claim, bet,
	 * event and getItem sets CLAIM_TAB_INDEX to 0.
	 */
	private static int SHOP_TAB_INDEX = 0;
	private static int BET_TAB_INDEX = 2;
	private static int EVENT_TAB_INDEX = 3;
	public static int CLAIM_TAB_INDEX = 1;

	private IBaseActionActivityListener actionActivityListener;
	/**
	 * Shared handler for all delayed navigation and forwarding; created anew in every
	 * onCreateView, so methods that post to it need the view to exist first.
	 */
	private static Handler sHandler;
	
	/**
	 * Position of the selected page; kept across rebuilds, restored with setCurrentItem and
	 * compared against in navigateToTabIndex.
	 */
	private int mCurrentTab = 0;

	private TabLayout tabLayout;
	private ImageView ivCatIcon;
	private CustomViewPager viewPager;

	/**
	 * Lower-cased category type mapped to its categories, filled only for shop and bet.
	 */
	private HashMap<String, List<Category>> mCategoryHashMap;
	/**
	 * Page types in tab order; also handed to the adapter as its title list.
	 */
	private List<String> mCategoryTypes;
	private List<Category> mCategories;
	private MyFragmentPagerAdapter pagerAdapter;

	public void setIBaseActionActivityListener(IBaseActionActivityListener listener) {
		this.actionActivityListener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home_fragment_1,
				container, false);
		sHandler = new Handler();
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getLatestBets();
	}

	/**
	 * Initialize data and views
	 * 
	 * @param rootView
	 */
	private void initViews(View rootView) {
		tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
		viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager_home);
		viewPager.setPagingEnabled(false);
		// A limit of 3 keeps every page of a four-page pager alive whichever one is shown.
		viewPager.setOffscreenPageLimit(3);
	}

	/**
	 * Show tour #3 once
	 */
	private void checkDisplayTour3() {
		// Uses its own flag apart from the ones in checkDisplaying, and saves it before the dialog
		// opens, so the dialog appears once.
		boolean isShown = SharedPrefUtil.loadBoolean(activity, "EXTRA_SHOW_ME_FIRST", false);
		if(!isShown) {
			SharedPrefUtil.saveBoolean(activity, "EXTRA_SHOW_ME_FIRST", true);
			DialogUtil.showDialogShowMeFirsts(activity, new IDialogConfirm() {
				
				@Override
				public void onOK() {
					AnalyticsLog.logEvent(activity, "Tour_3", "Tour_3");
				}
			});
            //navigate to bet tab and open club mbr tab
			goToClubInBet();
		}
	}

	@Override
	public void notifyUpdateUI(String typePush) {
		// Only the game push type changes the tab; every push type, that one included, is then
		// passed on to the event page if it exists.
		if("INTENT_TYPE_PUSH_GAME_CAT".equals(typePush)) {
			Log.e(HomeActivity.class.getSimpleName(), "Notif: go to Game screen");
			goToGameTab();
		}
		if(mNotificationFragment != null) {
			mNotificationFragment.notifyUpdateUI(typePush);
		}
	}

	/**
	 * Check displaying tours
	 */
	private void checkDisplaying() {
		// First-run sequence across rebuilds: the first rebuild opens the sponsored list in the
		// bet tab, the next shows tour 3 and the club list, and later rebuilds do nothing.
		boolean isShowBetSponsored = SharedPrefUtil.loadBoolean(activity, "PREF_SHOWED_SPONSORED_FIRST", false);
		if(!isShowBetSponsored) {
			goToSponsoredInBet();
			SharedPrefUtil.saveBoolean(activity, "PREF_SHOWED_SPONSORED_FIRST", true);
		} else {
			boolean isShowBetClub = SharedPrefUtil.loadBoolean(activity, "PREF_SHOWED_CLUB_FIRST", false);
			if(!isShowBetClub) {
				checkDisplayTour3();
				SharedPrefUtil.saveBoolean(activity, "PREF_SHOWED_CLUB_FIRST", true);
			}
		}
	}

	/**
	 * Update categories
	 * @param categories
	 */
	public void updateCategories(List<Category> categories) {
		// Rebuilds only when the new list differs in size from the stored copy; a same-size list
		// is ignored even if its items differ, and a null list or a detached fragment changes
		// nothing.
		if(isAdded() && activity != null && categories != null &&
				(mCategories == null || mCategories.size() != categories.size())) {
			// Kept as a copy so later calls compare sizes against this snapshot rather than the
			// caller's list.
			mCategories = new ArrayList<>();
			mCategories.addAll(categories);

			if(mCategoryHashMap == null)
				mCategoryHashMap = new HashMap<>();
			else
				mCategoryHashMap.clear();
			// Types are appended in tab order: shop only if some category has that type, claim
			// always, bet only if some category has it, event always; e.g. categories all of bet
			// type give claim, bet, event.
			mCategoryTypes = new ArrayList<>();

			// get shop first
			addCategoryIntoHashMap(AppConstant.TYPE_SHOP_TEXT, categories);
			// then claim
			mCategoryTypes.add(AppConstant.TYPE_CLAIM_TEXT);
			// bet
			addCategoryIntoHashMap(AppConstant.TYPE_BET_TEXT, categories);
			// and event
			mCategoryTypes.add(AppConstant.TYPE_EVENT_TEXT);

			// Must be set before initViewPager because the adapter's getCount and the tab width
			// split read it.
			PAGE_COUNT = mCategoryTypes.size();

			// init views
			initViewPager();
			// Must follow initViewPager: setupWithViewPager creates the tabs decorated here, and
			// the titles come from pagerAdapter.
			initBadgeViews();
			updateTabSelectedState();

            // check display bet and bet club for the first
            checkDisplaying();
		}
	}

	/**
	 * Add the categories of the given type into the hash map
	 * @param type
	 * @param categories
	 */
	private void addCategoryIntoHashMap(String type, List<Category> categories) {
		// Matching ignores case, and the key and list use the lower-cased type; only the first
		// match appends the type to mCategoryTypes, so each type appears there once.
		for(Category category : categories) {
			String catType = category.type.toLowerCase();
			if(type.toLowerCase().equals(catType)) {
				if(mCategoryHashMap.containsKey(catType)) {
					mCategoryHashMap.get(catType).add(category);
				} else {
					mCategoryTypes.add(catType);
					mCategoryHashMap.put(catType, new ArrayList<Category>());
					mCategoryHashMap.get(catType).add(category);
				}
			}
		}
	}

	/**
	 * Init correct sizes
	 */
	private void initBadgeViews() {
		// re-init for badge views
		final int widthOfBound = tabLayout.getMeasuredWidth();
		LayoutInflater inflater = activity.getLayoutInflater();
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				@SuppressLint("InflateParams") final View tabView = inflater.inflate(R.layout.tab_custom_icon, null);
				ImageView ivIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
				TextView tvTitle = (TextView) tabView.findViewById(R.id.tv_text);
				TextView tvBadge = (TextView) tabView.findViewById(R.id.tab_badge);
				tvBadge.setVisibility(View.INVISIBLE);

				tvTitle.setTypeface(OneDollarApplication.getInstance().getFaceRobotoBold());

				// The claim tab shows the wheel icon instead of a title, matching its empty page
				// title; the icon is kept in ivCatIcon for the rotation animation.
				if(i == CLAIM_TAB_INDEX) {
					ivIcon.setImageResource(R.drawable.wheel_off); // set default
					ivIcon.setVisibility(View.VISIBLE);
					tvTitle.setVisibility(View.INVISIBLE);
					ivCatIcon = ivIcon;
				} else {
					ivIcon.setVisibility(View.INVISIBLE);
					tvTitle.setVisibility(View.VISIBLE);
					String title = pagerAdapter.getPageTitle(i).toString();
					tvTitle.setText(title);
				}

				// Using the tab's index as view id lets updateTabSelectedState and
				// updateBadgeNumber find this view again, since findViewById matches a view's own
				// id.
				tabView.setId(i);
				tab.setCustomView(tabView);

				// update minsize of width to show equals with other tabs
				tabView.post(new Runnable() {
					// Runs once the tab view is attached; the minimum width is the tab layout's
					// width read before the loop divided by PAGE_COUNT, e.g. 1080 px over 4 pages
					// gives 270 px, and 0 if the layout was not yet measured.
					@Override
					public void run() {
						// update now
						tabView.setMinimumWidth(widthOfBound/PAGE_COUNT);
					}
				});
			}
		}
	}

	/**
	 * Update the state of tabs
	 */
	private void updateTabSelectedState() {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				if(tab.getCustomView() != null) {
					// Returns the custom view itself, because initBadgeViews gave it the tab index
					// as its id.
					View tabView = tab.getCustomView().findViewById(i);
					if(tabView != null) {
						TextView tvTitle = (TextView) tabView.findViewById(R.id.tv_text);
						FrameLayout frContent = (FrameLayout) tabView.findViewById(R.id.fr_content);
						ImageView ivIcon = (ImageView) tabView.findViewById(R.id.tab_icon);

						// Selected tab gets white text and the selected background, except claim,
						// which keeps the normal background and shows the lit wheel; other tabs
						// get green text, the normal background and, on claim, the unlit wheel.
						if(i == mCurrentTab) {
							tvTitle.setTextColor(Color.WHITE);

							if(i == CLAIM_TAB_INDEX) {
								ivIcon.setImageResource(R.drawable.wheel_on);
								frContent.setBackgroundResource(R.drawable.bg_tab_normal);
							} else {
								frContent.setBackgroundResource(R.drawable.bg_tab_selected);
							}
						} else {
							tvTitle.setTextColor(getResources().getColor(R.color.main_green));
							frContent.setBackgroundResource(R.drawable.bg_tab_normal);

							if(i == CLAIM_TAB_INDEX) {
								ivIcon.setImageResource(R.drawable.wheel_off);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Update badge number
	 * @param tabIndex
	 * @param number
	 */
	public void updateBadgeNumber(int tabIndex, int number, boolean isShow) {
		// Has effect only after initBadgeViews has given the tab its custom view; an index with no
		// tab is ignored.
		final TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
		if (tab != null) {
			if(tab.getCustomView() != null) {
				View tabView = tab.getCustomView().findViewById(tabIndex);
				if(tabView != null) {
					TextView tvBadge = (TextView) tabView.findViewById(R.id.tab_badge);
                    if(isShow) {
                        tvBadge.setVisibility(View.VISIBLE);
                        // A count of zero or less shows the badge but leaves its previous text in
                        // place.
                        if(number > 0) tvBadge.setText(number + "");
                    }else {
                        tvBadge.setVisibility(View.INVISIBLE);
                    }
				}
			}
		}
	}

	/**
	 * Init the view pager with the category fragments
	 */
	private void initViewPager() {
		// Each rebuild makes new page fragments and a new adapter; shop and bet pages get their
		// category lists and this fragment as their IListScrollingHandler.
		if(mCategoryTypes != null) {
			for(String type : mCategoryTypes) {
				if(AppConstant.TYPE_BET_TEXT.equals(type)) {
					mBetFragment = BetFragment.newInstance(mCategoryHashMap.get(type));
					mBetFragment.setListener(actionActivityListener);
					mBetFragment.setListScrollingHandler(this);
				} else if(AppConstant.TYPE_SHOP_TEXT.equals(type)) {
					mShopFragment = ShopFragment.newInstance(mCategoryHashMap.get(type));
					mShopFragment.setListener(actionActivityListener);
					mShopFragment.setListScrollingHandler(this);
					mShopFragment.checkShowBonus();
				} else if(AppConstant.TYPE_EVENT_TEXT.equals(type)) {
					mNotificationFragment = NotificationFragment.newInstance(false);
					mNotificationFragment.setListener(actionActivityListener);
				} else if(AppConstant.TYPE_CLAIM_TEXT.equals(type)) {
					mClaimFragment = ClaimFragment.newInstance();
					mClaimFragment.setListener(actionActivityListener);
				}
			}

			pagerAdapter = new MyFragmentPagerAdapter(activity, getChildFragmentManager(), mCategoryTypes);
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
			// Each selection records the tab, logs an analytics event for the page type, sets the
			// activity title when hosted by HomeActivity and refreshes the tab look; shop and bet
			// work runs 500 ms later.
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					mCurrentTab = position;

					// Returns the shared static fragment and, as a side effect, records its tab
					// index.
					Fragment fragment = pagerAdapter.getItem(position);

					if(fragment instanceof ShopFragment) {
						// log analytics event
						AnalyticsLog.logEvent(activity, "HS_SHOP_icon", "HS_SHOP_icon");

						if(activity instanceof HomeActivity)
							((HomeActivity)activity).setMainTitle();
						sHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mShopFragment.scrollToSelectedButton();

								// check to show bonus
								mShopFragment.checkShowBonus();
							}
						}, 500);
					} else if(fragment instanceof BetFragment) {
						// log analytics event
						AnalyticsLog.logEvent(activity, "HS_BET_icon", "HS_BET_icon");

						if(activity instanceof HomeActivity)
							((HomeActivity)activity).setMainTitle();
						sHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mBetFragment.scrollToSelectedButton();

								// check to show claim timer
								mBetFragment.checkClaimTimer();
								// check to show the current bonus
								mBetFragment.checkShowBonus();
							}
						}, 500);
					} else if(fragment instanceof NotificationFragment) {
						// log analytics event
						AnalyticsLog.logEvent(activity, "HS_EARN_icon", "HS_EARN_icon");
					} else if(fragment instanceof ClaimFragment) {
						// log analytics event
						AnalyticsLog.logEvent(activity, "HS_Game_icon", "HS_Game_icon");

						if(activity instanceof HomeActivity)
                            ((HomeActivity)activity).setTitleWithNeonFont(getString(R.string.bonuses));
						((ClaimFragment)fragment).requrestReloadData();
					}
					updateTabSelectedState();
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			// Reselects the tab held from before the rebuild; 0 on the first build.
			viewPager.setCurrentItem(mCurrentTab);
		}
	}

	// rotating animation of the claim tab icon

	private Animation mAnimation;
	/**
	 * Sign alternates each pass so the icon spins one way and then back; -1 marks a stopped loop.
	 */
	private float degree = 360f;
	
	/**
	 * Start animation on Claim tab (cat icon)
	 */
	public void startCatAnimation() {
		if(ivCatIcon != null) {
			// Only a stopped loop starts again at 360; a restart keeps the sign it was flipped to.
			if(degree == -1) degree = 360f;
			// Each pass rotates about the icon centre from 0 to twice degree in one second, e.g. 0
			// to 720 degrees, then 0 to -720 on the next.
			mAnimation = new RotateAnimation(
					0, degree*2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimation.setDuration(1000L);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// post again after a second
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(degree != -1) {
								degree = degree * -1;
								startCatAnimation();
							}
						}
					}, 1000L);
				}
			});
			ivCatIcon.startAnimation(mAnimation);
		}
	}

	/**
	 * Stop the animation
	 */
	public void stopCatAnimation() {
		// Does nothing if no animation was started; otherwise the -1 sentinel stops the pending
		// restart, since the loop only toggles between 360 and -360.
		if(mAnimation != null) {
			mAnimation.cancel();
			mAnimation = null;
			degree = -1;
		}
	}

	/**
	 * Go to Game Tab
	 */
	private void goToGameTab() {
        navigateToTabIndex(CLAIM_TAB_INDEX);
	}
	
	/**
	 * Go to the shop tab
	 */
	public void goToShop() {
		navigateToTabIndex(SHOP_TAB_INDEX);
	}

	/**
	 * Go to the event tab
	 */
	public void goToLiveFeedTab() {
		navigateToTabIndex(EVENT_TAB_INDEX);
	}

	/**
	 * Navigate to BET tab and switch to club list
	 */
	public void goToClubInBet() {
        navigateToTabIndex(BET_TAB_INDEX);
		// Posted after the tab switch with the same delay, so the handler runs it after the
		// switch.
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// check to select club btn
				if(mBetFragment != null) {
					mBetFragment.changeState(mBetFragment.clubBtn);
				}
			}
		}, 500L);
	}

	/**
	 * Switch to shop screen and show purchase bonus
	 */
	public void goToShopAndShowBonus() {
        navigateToTabIndex(SHOP_TAB_INDEX);
		// This 200 ms check falls before the 500 ms tab switch; onPageSelected repeats it once the
		// shop page is selected.
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// check to show bonus
				if(mShopFragment != null) {
					mShopFragment.checkShowBonus();
				}
			}
		}, 200L);
	}

	/**
	 * Navigate to bet tab and switch to Sponsored List
	 */
	public void goToSponsoredInBet() {
        navigateToTabIndex(BET_TAB_INDEX);
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mBetFragment != null) {
					// select sponsored btn
					mBetFragment.changeState(mBetFragment.sponsoredBtn);
				}
			}
		}, 500L);
	}

    private void navigateToTabIndex(final int index) {
        // Does nothing when the index is already selected; otherwise the switch happens after 500
        // ms and fires onPageSelected.
        if(mCurrentTab != index) {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(index);
                }
            }, 500L);
        }
    }

	/**
	 * request update intro text on Shop, Bet and Event screens
	 */
	public void requestUpdateIntroText() {
		// update shop and bet intro
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each page is null until initViewPager has run, and is skipped until then.
				if(mShopFragment != null) {
					mShopFragment.updateBlueTextIntro();
				}
				if(mBetFragment != null) {
					mBetFragment.updateBlueTextIntro();
				}
				if(mNotificationFragment != null) {
					mNotificationFragment.configUI();
				}
			}
		}, 1000L);
	}

	/**
	 * Update leadbolt state on Earn screen
	 */
	public void onLeadBoltCompleted(final boolean isInstall) {
		// update leadbolt
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mNotificationFragment != null) {
					mNotificationFragment.onLeadBoltCompleted(isInstall);
				}
			}
		}, 1000L);
	}

	/**
	 * Update Pollfish state in earn fragment
	 * @param isCompleted
     */
	public void requestUpdatePollfish(final boolean isCompleted) {
		// update pollfish
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mNotificationFragment != null) {
					if(isCompleted) mNotificationFragment.onPollfishSurveyCompleted();
					else mNotificationFragment.onPollfishSurveyNotAvailable();
				}
			}
		}, 1000L);
	}

	private void getLatestBets() {
		// Skipped without an activity or connection; the request carries the token saved under
		// PREF_TOKEN, empty if none is saved.
		if(activity != null && ConnectionUtil.hasInternetConnection(activity)) {
			WebServicesManager.get(true, "products/bets/last",
					null, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Log.e("getLatestBets", "onSuccess");
							super.onSuccess(statusCode, headers, response);

							// Parsed with Gson into WhoBetsResponse; only a non-null results list
							// replaces the shared latest bets, and malformed JSON is only logged.
							if (response != null) {
								try {
									Type typeResponse = new TypeToken<WhoBetsResponse>() {
									}.getType();
									WhoBetsResponse whoBetsResponse = mGson.fromJson(response.toString(), typeResponse);
									if (whoBetsResponse != null) {
										if (whoBetsResponse.results != null) {
											ManagerData.getInstance().setLatestBets(whoBetsResponse.results);
										}
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							// Failure only logs, leaving the stored latest bets unchanged.
							super.onFailure(statusCode, headers, responseString, throwable);
							Log.e("getLatestBets", "Error: " + responseString);
						}
					}, SharedPrefUtil.loadString(activity, "PREF_TOKEN", ""));
		}
	}

	/**
	 * hide or show category bar
	 * @param visible
	 */
	@Override
	public void onVisibleCategoryBar(int visible) {
		ResizeAnimation resizeAnimation;
		// The bar height is the tab_size_bound dimension; GONE runs a 10 ms resize with arguments
		// 0 and that height, any other value a 50 ms resize with them swapped.
		int orgHeight = getResources().getDimensionPixelOffset(R.dimen.tab_size_bound);
		if(visible == View.GONE) {
			resizeAnimation = new ResizeAnimation(tabLayout, 0, orgHeight);
			resizeAnimation.setDuration(10);
		} else {
			resizeAnimation = new ResizeAnimation(tabLayout, orgHeight, 0);
			resizeAnimation.setDuration(50);
		}
		tabLayout.startAnimation(resizeAnimation);
	}

	/**
	 * FragmentStatePagerAdapter
	 */
	private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private Context mContext;
		private List<String> titles;

		MyFragmentPagerAdapter(Context context, FragmentManager fm, List<String> data) {
			super(fm);
			this.titles = data;
			mContext = context;
		}

		/**
		 * Returns the static page count, not the title list size; they match because
		 * updateCategories sets PAGE_COUNT from the same list just before building the adapter.
		 */
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Besides returning the shared page fragment, stores the page's position in the static
			// tab index read by the navigation methods; an unknown type returns null.
			String type = titles.get(position);

			if(AppConstant.TYPE_SHOP_TEXT.equals(type)) {
				fragment = mShopFragment;
				SHOP_TAB_INDEX = position;
			} else if(AppConstant.TYPE_BET_TEXT.equals(type)) {
				BET_TAB_INDEX = position;
				fragment = mBetFragment;
			} else if(AppConstant.TYPE_EVENT_TEXT.equals(type)) {
				fragment = mNotificationFragment;
				EVENT_TAB_INDEX = position;
			} else if(AppConstant.TYPE_CLAIM_TEXT.equals(type)){
				fragment = mClaimFragment;
				CLAIM_TAB_INDEX = position;
			} 

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Shop and bet titles come from saved preferences, falling back to the type text;
			// event falls back to "Earn"; claim stays blank because its tab shows an icon.
			String type = titles.get(position);
			String title = "";

			if(AppConstant.TYPE_SHOP_TEXT.equals(type)) {
				title = SharedPrefUtil.loadString(mContext, "PREF_TYPE_SHOP_TEXT", type);
			} else if(AppConstant.TYPE_BET_TEXT.equals(type)) {
				title = SharedPrefUtil.loadString(mContext, "PREF_TYPE_BET_TEXT", type);
			} else if(AppConstant.TYPE_EVENT_TEXT.equals(type)) {
				title = SharedPrefUtil.loadString(mContext, "PREF_TYPE_EVENT_TEXT", "Earn");
			} else if(AppConstant.TYPE_CLAIM_TEXT.equals(type)){
                title = "";
			}

			return title;
		}
	}

}
