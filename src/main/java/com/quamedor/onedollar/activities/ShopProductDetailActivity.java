/*
 * Shows one shop product fetched by id, lets the user pick a variant (Unique) and starts a
 * purchase through a card screen, a payment-gateway screen or PayPal, while also offering rewarded
 * video ads that credit the account. onCreate wires the views and the two ad SDKs once, and
 * onResume refetches the product every time, so loadDataToViews rebuilds the variant table on each
 * return while keeping the earlier choice. The selected Unique is the shared state behind the
 * shown price, the buy button's enabled state and the amount handed to payment. It is copied into
 * ManagerData before the payment screens start. Results from the payment, profile and combo
 * screens come back through onActivityResult, keyed by the request codes this class sends.
 */
package com.quamedor.onedollar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnVideoEnded;
import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.LatestBetOnProductsAdapter;
import com.quamedor.onedollar.adapters.PagerListImageAdapter;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IDialogGetSisterProducts;
import com.quamedor.onedollar.interfaces.IDialogProductDetailListener;
import com.quamedor.onedollar.manager.ManagerData;
import com.quamedor.onedollar.manager.User.UserManager;
import com.quamedor.onedollar.models.PayPalResponse;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.models.ProductBetLatestItem;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.ProductsBetLatestResponse;
import com.quamedor.onedollar.models.ShopProductDetail;
import com.quamedor.onedollar.models.SisterProductResult;
import com.quamedor.onedollar.models.Unique;
import com.quamedor.onedollar.utils.AppConstant;
import com.quamedor.onedollar.utils.CommonUtil;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.ImageLoader;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.views.AutoScrollViewPager;
import com.quamedor.onedollar.views.viewpagerindicator.CirclePageIndicator;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the buy button, the report icon and the two reward links through one onClick
 * switch on view ids.
 */
public class ShopProductDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private static final String TAG = ShopProductDetailActivity.class.getSimpleName();

	/**
	 * Null until the first successful detail response; the display, payment, share and report
	 * methods expect it to be set before they run.
	 */
	private ShopProductDetail mProductDetail;
	private AutoScrollViewPager viewPagerImages;
	private CirclePageIndicator indicator;
	private TextView tvBuyingPrice;
	private TextView tvRetailPrice;
	private TextView tvNumberOfPurchase;
	private TextView tvDeliveryFee;
	private TextView tvRewardsEarned;
	private TextView tvPostedUserName;
	private ImageView imvAvatar;
	private TextView tvTitle;
	private TextView tvDescription;
	private PagerListImageAdapter mPagerListImageAdapter;
	private RelativeLayout rlProgressbar;
	private FrameLayout frBuyingBtn;
	private List<ProductBetLatestItem> latestBets;
	private LinearLayout mLnRelatedProducts;
	private GridView mGvRelated;
	private Typeface typeface;
	private LatestBetOnProductsAdapter latestBetOnProductsAdapter;
	// Unique
	private TableLayout tbUniques;
	/**
	 * Rebuilt each time the variant table is drawn. Each button's tag holds the Integer id of its
	 * Unique, which OnUniqueItemClickListener compares to mark exactly one button as selected.
	 */
	private List<RadioButton> lstRbUniques;
	/**
	 * The variant currently chosen; null means the product-level prices are used instead. It
	 * outlives product reloads and is restored in loadDataToViews.
	 */
	private Unique selectedUnique;
	/**
	 * Read from the EXTRA_SHOP_PRODUCT_ID extra; stays 0 when the activity starts without extras.
	 */
	private int mProductID;
	private ImageButton imbReport;
	private LinearLayout llEarnRewards;
	// Scroll
	private ScrollView mScrollView;

	private LinearLayout lloadingView;
	private TextView mTvInstall;
	// vungle
    final VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Holds the call-to-action flag reported by the last finished Vungle ad.
     */
    private boolean iswasCallToActionClicked;
    /**
     * Set when a Vungle ad ends and consumed by vungleResume, which requests the reward once when
     * the screen comes back and then clears it.
     */
    private boolean isOpenVungLe;
	private String app_id;
	/**
	 * A one-element array; index 0 is the only placement this screen plays.
	 */
	private String[] placement_list;
	/**
	 * Set when the AppNext video is clicked. Together with isShowGooglePlay it must be true at
	 * close for the reward to be requested, and openAppNext resets both before each show.
	 */
	private boolean isCliskInstall = false;
	/**
	 * Set when the AppNext video plays to its end.
	 */
	private boolean isShowGooglePlay = false;

	// AppNext
	private FullScreenVideo fullscreen;
	/**
	 * The AppNext callbacks are kept as fields and registered on fullscreen in setupAppNext.
	 */
	private OnAdError onAdError;
	private OnAdClosed onAdClosed;
	private OnAdClicked onAdClicked;
	private OnAdLoaded onAdLoaded;
	private OnVideoEnded onVideoEnded;

	/**
	 * AppNext placement read from resources and used to build fullscreen.
	 */
	String placementID;

	/**
	 * Start product detail screen
	 *
	 * @param activity
	 * @param productID
     * @param requestCode
     */
	public static void startActivity(Activity activity, int productID, int requestCode) {
		// Started for a result so the caller can receive the 10011 result this screen passes on;
		// the left-in animation is mirrored by the right-in animation used when leaving.
		Intent intent = new Intent(activity, ShopProductDetailActivity.class);
		intent.putExtra("EXTRA_SHOP_PRODUCT_ID", productID);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	/**
	 * Order matters: initViews must run first because loadImagesToPager and
	 * loadLatestProductsBeton use the views it looks up. The product itself is requested in
	 * onResume, not here. Clearing the ManagerData selection keeps a variant chosen for an earlier
	 * product out of this one's payment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_product_detail);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mProductID = bundle.getInt("EXTRA_SHOP_PRODUCT_ID");
		}

		typeface = OneDollarApplication.getInstance().getFaceNeon();

		initViews();

		initVungleSDK();

		setupAppNext();

		loadImagesToPager();

		ManagerData.getInstance().setSelectedUnique(null);

		//get latest products for Bet
		loadLatestProductsBeton();

	}

	/**
	 * Looks up the views, registers click handlers and installs a scroll listener that toggles the
	 * action bar color.
	 */
	private void initViews() {

		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		viewPagerImages = (AutoScrollViewPager) findViewById(R.id.viewpager_list_image_product);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		frBuyingBtn = (FrameLayout) findViewById(R.id.fr_buying_btn);

		tvBuyingPrice = (TextView) findViewById(R.id.tv_buying_price);
		tvNumberOfPurchase = (TextView) findViewById(R.id.tv_number_of_purchase);
		tvDeliveryFee = (TextView) findViewById(R.id.tv_delivery_fee);
		tvRewardsEarned = (TextView) findViewById(R.id.tv_earn_rewards_text);
		tvRewardsEarned.setTypeface(typeface);
		tvRetailPrice = (TextView) findViewById(R.id.tv_retail_price);

		tvDescription = (TextView) findViewById(R.id.tv_description);

		tvPostedUserName = (TextView) findViewById(R.id.tvUserName);
		imvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tbUniques = (TableLayout) findViewById(R.id.tb_uniques);
		tbUniques.setShrinkAllColumns(true);

		llEarnRewards = (LinearLayout) findViewById(R.id.ll_earn_rewards);

		imbReport = (ImageButton) findViewById(R.id.imv_report);
		imbReport.setOnClickListener(this);

		rlProgressbar = (RelativeLayout) findViewById(R.id.layout_prgress_bar);
		rlProgressbar.setVisibility(View.GONE);
		frBuyingBtn.setOnClickListener(this);

		findViewById(R.id.tv_find_out_more).setOnClickListener(this);
		findViewById(R.id.tv_install_app_get_rewards).setOnClickListener(this);
		mTvInstall = (TextView) findViewById(R.id.tv_install_app_get_rewards);
		// The label falls back to the built-in string when no text_watch_videos preference is
		// stored.
		mTvInstall.setText(SharedPrefUtil.loadString(this, "text_watch_videos", getString(R.string.install_app_get_rewards)));
		mLnRelatedProducts = (LinearLayout) findViewById(R.id.ln_related_product);
		mLnRelatedProducts.setVisibility(View.GONE);

		final int defaultHeightImage = getResources().getDimensionPixelOffset(R.dimen.default_profile_view_product_image_size);

		final int defaultHeightImageBet = getResources().getDimensionPixelOffset(R.dimen.view_product_detail_layout_bet_height);

		// The bar turns green once the page has scrolled past the image height minus the
		// bet-layout height. For example, with a 300 px image and a 56 px bet layout it switches
		// at scrollY 245 and goes back to transparent at 244 or less.
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollY = mScrollView.getScrollY();//for verticalScrollView

				if (scrollY > defaultHeightImage - defaultHeightImageBet) {
					setBackgroundActionBar(R.color.main_green);
				} else {
					setBackgroundActionBar(android.R.color.transparent);
				}
			}
		});

	}

	/**
	 * Runs on first show and on every return, so the product is refetched after the payment,
	 * profile-edit and ad screens, and a finished Vungle ad is credited here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setShowOrHideRightToolbar(false);
		setShowOrHideCenterToolbar(false);

		setImageResouceLeftToolbar(R.mipmap.ic_back_green);
		setBackgroundActionBar(android.R.color.transparent);

		getProductDetailInfo();

		vungleResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dispatches results by request code: 1214 comes from the profile editor, 9999 from PayPal,
	 * and 10001 and 10002 from the card and gateway screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1214) {
			if (resultCode == RESULT_OK) {
				// Re-enters the purchase flow so the delivery-address check runs again against the
				// updated profile.
				buyProductItem();
			}
		} else if (requestCode == 9999) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				handlePPPostTopup(confirm);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
				UiUtil.showToast(this, "Pay via PayPal error");
			}
		} else if (requestCode == 10001 || requestCode == 10002) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				handlePPPostTopup(confirm);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
				UiUtil.showToast(this, "Pay via PayPal error");
			} else if (resultCode == 1231) {
				// Result codes 1231 and 1232 carry a product id and a reward amount, both 0 when
				// absent, and are handled the same way.
				int rewardToken = data.getIntExtra("reward_tokens", 0);
				int productId = data.getIntExtra("product_id", 0);
				getProductsParentsOrSister(productId, rewardToken);
			} else if (resultCode == 1232) {
				int rewardToken = data.getIntExtra("reward_tokens", 0);
				int productId = data.getIntExtra("product_id", 0);
				getProductsParentsOrSister(productId, rewardToken);
			}

		} else if (requestCode == 10013) {
			if (resultCode == 10011) {
				// Passes the 10011 result on to the screen that opened this one before closing.
				setResult(10011);
				finish();
			}
		}

	}

	/**
	 * Turns a PayPal confirmation into the top-up request. The confirmation JSON is parsed with
	 * Gson into PayPalResponse, and only an "approved" state records the purchase and posts the
	 * top-up with the payment id. Any other state, or a JSONException while formatting, shows the
	 * failure toast; a null confirmation does nothing.
	 */
	private void handlePPPostTopup(PaymentConfirmation confirm) {
		if (confirm != null) {
			try {
				Log.i(TAG, confirm.toJSONObject().toString(4));
				Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));

				Gson gson = new Gson();
				PayPalResponse payPalResponse = gson.fromJson(confirm.toJSONObject().toString(4), PayPalResponse.class);
				if ("approved".equals(payPalResponse.getResponse().getState())) {
					CommonUtil.setBuyingNewProductInfo(this, mProductDetail.getCreator().getId(), payPalResponse.getResponse().getId(), mProductDetail.getTitle());
					postTopup(mProductDetail.getId(), payPalResponse.getResponse().getId(), true, false);
				} else {
					UiUtil.showToast(this, "Pay via PayPal unsuccessfully");
				}
			} catch (JSONException e) {
				Log.e(TAG, "an extremely unlikely failure occurred: ", e);
				UiUtil.showToast(this, "Pay via PayPal unsuccessfully");
			}
		}
	}

	@Override
    public void finishedPayment(boolean success) {

    }

	@Override
	protected void onLeftToolbarClick() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCenterToolbarClick() {
		showReportDialog();
	}

	/**
	 * The buy click is logged after onBuyingButtonClick has started the limit check, which runs
	 * asynchronously when online.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fr_buying_btn:
				onBuyingButtonClick();
				AnalyticsLog.logEvent(this, "SHOP_PD_BUY_button", "SHOP_PD_BUY_button");
				break;
			case R.id.imv_report:
				showReportDialog();
				break;
			case R.id.tv_find_out_more:
				// The dialog text falls back to the built-in string when no PREF_FIND_OUT_MORE
				// preference is stored.
				String message = SharedPrefUtil.loadString(this, "PREF_FIND_OUT_MORE", getString(R.string.earn_dollar_to_get_luxurious));
				DialogUtil.showDialogInfo(this, null, message);
				break;
			case R.id.tv_install_app_get_rewards:
				showVungLe();
				AnalyticsLog.logEvent(this, "SHOP_EARN_CHARTBOOST_bottom", "SHOP_EARN_CHARTBOOST_bottom");
				break;
			default:
				break;
		}
	}

	/**
	 * Slides every 5000 ms, wraps from the last photo to the first and stops once the user touches
	 * the pager.
	 */
	private void startAutoSlideImages() {
		if (viewPagerImages != null) {

			viewPagerImages.startAutoScroll();
			viewPagerImages.setInterval(5000);
			viewPagerImages.setCycle(true);
			viewPagerImages.setStopScrollWhenTouch(true);
		}
	}

	/**
	 * The adapter is built with latestBets, which is still null at this point; setData fills it
	 * when the latest-bets response arrives.
	 */
	private void initRelatedProductsGrid() {
		mGvRelated = (GridView) findViewById(R.id.gv_related_product);
		latestBetOnProductsAdapter = new LatestBetOnProductsAdapter(this, latestBets,
				new LatestBetOnProductsAdapter.LatestBetOnProductsAdapterListener() {
					@Override
					public void onItemClick(ProductBetLatestItem item) {
						// Start product detail screen
						ViewProductDetailActivity.startProductDetailScreen(ShopProductDetailActivity.this, item.id, true);
					}

				});
		mGvRelated.setAdapter(latestBetOnProductsAdapter);
	}

	/**
	 * Sizes the grid to three square cells per row so it needs no scrolling inside the ScrollView.
	 * Example: a 1080 px wide screen gives cells of 1080/3 - 30 = 330 px. Seven items need 7/3 = 2
	 * rows plus one for the remainder, so the grid is 3*330 + 3*5 = 1005 px tall. With no items
	 * the height stays 0 and the section stays hidden.
	 */
	private void adjustGridviewLayout() {

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int iDisplayWidth = displayMetrics.widthPixels;
		int iImageWidth = iDisplayWidth / 3 - 30;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		if (latestBets != null && latestBets.size() > 0) {
			mLnRelatedProducts.setVisibility(View.VISIBLE);
			int rows = latestBets.size() / 3;
			if (latestBets.size() % 3 != 0) rows += 1;
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rows * iImageWidth + rows * 5);
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		mGvRelated.setLayoutParams(params);
		mGvRelated.setColumnWidth(iImageWidth);
		mGvRelated.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		latestBetOnProductsAdapter.setImageSize(iImageWidth, iImageWidth);
        // Returns the page to the top after the grid height changes.
        mScrollView.scrollTo(0,0);
	}

	/**
	 * Fills the views from mProductDetail and, when there are two or more variants, builds a table
	 * of radio items two per row. The prior selection is saved in chosenUnique first because
	 * building the table overwrites selectedUnique with the first priced variant. The final loop
	 * then reapplies the saved choice if that variant still exists and still has a price.
	 */
	private void loadDataToViews() {
		Unique chosenUnique = selectedUnique;
		// With exactly one variant no table is drawn, so this default is what is priced and paid
		// for.
		if (selectedUnique == null && mProductDetail.getUniques() != null && mProductDetail.getUniques().size() > 0) {
			selectedUnique = mProductDetail.getUniques().get(0);
		}
		// Calculate buying price including unique price
		updateBuyingPrice();
		tvRetailPrice.setText("USD" + CommonUtil.formatFloat(mProductDetail.getRetailPrice()));
		// OR-ing the flag keeps the existing paint flags while striking through the retail price.
		tvRetailPrice.setPaintFlags(tvRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		if (mProductDetail.getOrdersCount() != 0) {
			tvNumberOfPurchase.setText(getString(R.string.orders_count, mProductDetail.getOrdersCount()));
		} else {
			tvNumberOfPurchase.setVisibility(View.GONE);
		}

		updateDeliveryPrice();

		if (mProductDetail.getRewardTokens() > 0) {
			tvRewardsEarned.setText("$" + CommonUtil.formatFloat(mProductDetail.getRewardTokens()));
			llEarnRewards.setVisibility(View.VISIBLE);
		} else {
			llEarnRewards.setVisibility(View.GONE);
		}

		tvTitle.setText(mProductDetail.getTitle());

		tvDescription.setText(mProductDetail.getDescription());

		tvPostedUserName.setText(mProductDetail.getCreator().getUsername());

		if (!TextUtils.isEmpty(mProductDetail.getCreator().getAvatar())) {
			ImageLoader.loadImageFromURL(this, imvAvatar, mProductDetail.getCreator().getAvatar(), R.drawable.ic_launcher);
		} else {
			ImageLoader.loadImageFromRes(this, imvAvatar, R.drawable.ic_launcher);
		}

		// Show uniques
		List<Unique> uniques = mProductDetail.getUniques();
		if (uniques != null && uniques.size() > 1) {
			tbUniques.removeAllViews();

			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(32, 8, 32, 8);
			rowParams.height = UiUtil.dpToPxInt(this, 44);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			lstRbUniques = new ArrayList<RadioButton>();
			// Adding unique view to list and display 2 unique view per row
			List<View> rows = new ArrayList<View>();
			for (int i = 0, size = uniques.size(); i < size; i++) {
				Unique unique = uniques.get(i);
				// Variants with a buying price of 0 or less are left out of the table, so they
				// can't be selected from it.
				if (unique.buying_price > 0) {
					View view = inflater.inflate(R.layout.item_unique, null);
					view.setOnClickListener(new OnUniqueItemClickListener(this, unique));
					view.setLayoutParams(rowParams);
					RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb_check);
					TextView tvTextItem = (TextView) view.findViewById(R.id.tv_text_unique);

					// Build unique name from size and color
					String strName = "";
					if (!TextUtils.isEmpty(unique.size)) {
						strName += unique.size + " - ";
					}
					if (!TextUtils.isEmpty(unique.color)) {
						strName += unique.color;
					}
					tvTextItem.setText(strName);

					// Set the first listed unique selected by default
					if (lstRbUniques.isEmpty()) {
						radioButton.setButtonDrawable(R.drawable.ic_radio_btn_selected);
						selectedUnique = unique;
						updateBuyingPrice();
					}
					radioButton.setTag(Integer.valueOf(unique.id));
					lstRbUniques.add(radioButton);
					rows.add(view);
					// Every second view closes a row; for five priced variants the rows hold 2 and
					// 2 here, and the leftover 1 is added below.
					if (rows.size() == 2) {
						TableRow tableRow = new TableRow(this);
						for (View v : rows) {
							tableRow.addView(v);
						}
						tbUniques.addView(tableRow);
						rows.clear();
					}
				}
			}
			// Process remain rows
			if (rows.size() > 0) {
				TableRow tableRow = new TableRow(this);
				for (View v : rows) {
					tableRow.addView(v);
				}
				tbUniques.addView(tableRow);
				rows.clear();
			}
			// Keep the unique chosen before a reload selected
			for (Unique unique : uniques) {
				if (chosenUnique != null && unique.id == chosenUnique.id && unique.buying_price > 0) {
					// Calling onClick directly with null works because the listener ignores its
					// view and uses only the captured Unique.
					new OnUniqueItemClickListener(this, unique).onClick(null);
				}
			}
		}
	}

	/**
	 * Shows the variant's buying price plus its shipping cost, or the product's total buying price
	 * when no variant is chosen; for example 9.5 plus 1.5 is formatted from 11.0. A chosen variant
	 * with quantity 0 or less dims the buy button to 40% and disables it.
	 */
	private void updateBuyingPrice() {
		if (selectedUnique != null) {
			tvBuyingPrice.setText("USD" + CommonUtil.formatFloatForShopProduct(selectedUnique.buying_price + selectedUnique.shipping_cost));
		} else {
			tvBuyingPrice.setText("USD" + CommonUtil.formatFloatForShopProduct(mProductDetail.getTotalBuyingPrice()));
		}

		if (selectedUnique != null && selectedUnique.quantity <= 0) {
			frBuyingBtn.setAlpha(0.4f);
			frBuyingBtn.setEnabled(false);
		} else {
			frBuyingBtn.setAlpha(1);
			frBuyingBtn.setEnabled(true);
		}
	}

	/**
	 * Uses the variant's shipping cost when one is chosen, otherwise the product's. A cost of 0
	 * shows the free-delivery text instead of an amount, and a non-empty shipping date from
	 * CommonUtil is appended after " - ".
	 */
	private void updateDeliveryPrice() {
		float shipCost;
		if (selectedUnique != null) {
			shipCost = selectedUnique.shipping_cost;
		} else {
			shipCost = mProductDetail.getShippingCost();
		}
		String shipStr = shipCost != 0 ? "US$" + CommonUtil.formatFloat(shipCost)
				: getString(R.string.free_delivery);

		final String strShippingDate = CommonUtil.getShippingDate(mProductDetail.getShipping(), true);
		if (!TextUtils.isEmpty(strShippingDate)) {
			shipStr = shipStr + " - " + getString(R.string.shipping_date, strShippingDate);
		}
		tvDeliveryFee.setText(shipStr);
	}

	/**
	 * The adapter starts empty and receives photos in hanleProductDetailDataResponse; two pages on
	 * each side of the current one are kept loaded.
	 */
	private void loadImagesToPager() {
		mPagerListImageAdapter = new PagerListImageAdapter(this);
		viewPagerImages.setOffscreenPageLimit(2);
		viewPagerImages.setAdapter(mPagerListImageAdapter);
		indicator.setViewPager(viewPagerImages);
		indicator.setStrokeColor(getResources().getColor(android.R.color.transparent));
		indicator.setFillColor(getResources().getColor(R.color.white));
		indicator.setPageColor(getResources().getColor(R.color.gray3));
	}

	/**
	 * Get product detail from server
	 */
	private void getProductDetailInfo() {
		// Offline, only a toast is shown and any product already loaded stays on screen.
		if (!ConnectionUtil.hasInternetConnection(this)) {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		} else {
			rlProgressbar.setVisibility(View.VISIBLE);
			String url = String.format(EnviromentConfig.getBaseURL() + "shop/products/%s/", mProductID);
			Log.e(TAG, "getProductDetailInfo: " + url);
			WebServicesManager.get(false, url, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					hanleProductDetailDataResponse(response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					UiUtil.showToast(ShopProductDetailActivity.this, getString(R.string.msg_err_load_product_detail_fail));
					// A failed request closes the screen after the toast.
					finish();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					rlProgressbar.setVisibility(View.GONE);
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}

	/**
	 * Handle product detail data
	 *
	 * @param response
	 */
	private void hanleProductDetailDataResponse(JSONObject response) {
		// A null response skips parsing but still hides the spinner; a parse error or an empty
		// result closes the screen.
		if (response != null) {
			try {
				Type typeResponse = new TypeToken<ShopProductDetail>() {
				}.getType();
				mProductDetail = new Gson().fromJson(response.toString(), typeResponse);
				if (mProductDetail != null) {
					// Load data to views
					loadDataToViews();
					mPagerListImageAdapter.setData(mProductDetail.getPhotos());
					mPagerListImageAdapter.notifyDataSetChanged();
				} else {
					UiUtil.showToast(this, getString(R.string.msg_err_load_product_detail_fail));
					finish();
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				UiUtil.showToast(this, getString(R.string.msg_err_load_product_detail_fail));
				finish();
			}
		}

		rlProgressbar.setVisibility(View.GONE);
		// Auto sliding starts two seconds after every response, including ones that closed the
		// screen, and again after each reload from onResume.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startAutoSlideImages();
			}
		}, 2000);

	}

	/**
	 * Handle when click buying now button
	 */
	private void onBuyingButtonClick() {
		checkUserHaveReachOrNotLimit();
	}

	/**
	 * Handle buy product item
	 */
	private void buyProductItem() {
		// Products whose shipping value is "0" skip the address requirement. Otherwise an empty
		// delivery address sends the user to the profile editor first, and its 1214 result brings
		// them back here.
		if (mProductDetail == null) {
			Toast.makeText(this, "Can not buy. Please reload page", Toast.LENGTH_SHORT).show();
		} else {
			// Update user profile before buying
			String shippingTime = mProductDetail.getShipping();
			if (!"0".equals(shippingTime) && UserManager.getInstance(this).deliveryAddressIsEmpty()) {
				// Start edit profile
				Intent intent = new Intent(this, EditUserProfileActivity.class);
				intent.putExtra("EXTRA_FORCE_UDPATE_ADDRESS_FROM_BUYING_SCREEN", true);
				startActivityForResult(intent, 1214);
			} else {
				// The preference decides between offering a choice of card or PayPal and going
				// straight to the payment-gateway screen.
				boolean needToShowCCPayment = SharedPrefUtil.loadBoolean(this, "PREF_NEED_TO_SHOW_CC_PAYMENT", false);
				if (needToShowCCPayment) {
					// Show payment option dialog
					showPaymentOptionDialog(new ProductItem(mProductDetail));
				} else {
					startPaymentWithPG(new ProductItem(mProductDetail));
				}
			}
		}
	}

	/**
	 * Show payment option dialog
	 *
	 * @param productItem
	 */
	private void showPaymentOptionDialog(final ProductItem productItem) {
		// The dialog shows the amount from getPayPrice, which also stores the selected variant in
		// ManagerData before either button is tapped.
		DialogUtil.showDialogPaymentCC(this, productItem, getPayPrice(productItem),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnalyticsLog.logEvent(ShopProductDetailActivity.this,
								"Pay_popup_3dsecure_button",
								"Pay_popup_3dsecure_button");
						startPaymentWithCC();
						DialogUtil.dismissDialog();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnalyticsLog.logEvent(ShopProductDetailActivity.this,
								"Pay_popup_Paypal_button",
								"Pay_popup_Paypal_button");
						startPayPalIntent();
						DialogUtil.dismissDialog();
					}
				});
	}

	/**
	 * Charges the variant's price plus shipping, or the product's total price without a variant,
	 * in the currency code stored in preferences. Building the BigDecimal from String.valueOf
	 * keeps the float's short decimal form, so 11.1f becomes 11.1 rather than the long binary
	 * expansion new BigDecimal(double) would give.
	 */
	public void startPayPalIntent() {
		float dollar = mProductDetail.getTotalBuyingPrice();
		if (selectedUnique != null) {
			dollar = selectedUnique.buying_price + selectedUnique.shipping_cost;
			ManagerData.getInstance().setSelectedUnique(selectedUnique);
		}
		PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(String.valueOf(dollar)),
				SharedPrefUtil.loadString(this, "PREF_CURRENCY_CODE", ""), getString(R.string.dollars_type_at), PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, AppConstant.config);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		startActivityForResult(intent, 9999);
	}

	/**
	 * Start payment screen with credit card
	 */
	private void startPaymentWithCC() {
		// Sends the whole product; the variant, if any, reaches the card screen only through
		// ManagerData, set earlier by getPayPrice.
		ProductItem product = new ProductItem(mProductDetail);
		Intent intent = new Intent(this, CCPaymentActivity.class);
		intent.putExtra("PRODUCT_ITEM", product);
		startActivityForResult(intent, 10001);
	}

	/**
	 * Get product pay price
	 *
	 * @param productItem
	 * @return
	 */
	private float getPayPrice(ProductItem productItem) {
		// Uses the variant's getTotalPrice instead of the product total when a variant is chosen,
		// and records that variant in ManagerData as a side effect.
		float dollar = productItem.getTotalBuyingPrice();
		if (selectedUnique != null) {
			dollar = selectedUnique.getTotalPrice();
			ManagerData.getInstance().setSelectedUnique(selectedUnique);
		}
		return dollar;
	}

	/**
	 * Start payment with payment gate
	 *
	 * @param productItem
	 */
	private void startPaymentWithPG(ProductItem productItem) {
		// Stores the selection even when it is null, so the gateway screen never sees a variant
		// left over from an earlier call.
		ManagerData.getInstance().setSelectedUnique(selectedUnique);
		Intent intent = new Intent(this, PGPaymentActivity.class);
		intent.putExtra("PRODUCT_ITEM", productItem);
		startActivityForResult(intent, 10002);
	}

	/**
	 * Show report dialog
	 */
	private void showReportDialog() {
		// The report option sends the product id with the report flag. Sharing sends the first
		// photo's image value as text, or no text when the product has no photos.
		DialogUtil.showDialogProductDetail(this, new IDialogProductDetailListener() {
			@Override
			public void onReportListing() {
				Intent intent = new Intent(ShopProductDetailActivity.this, ReportListingActivity.class);
				intent.putExtra("INTENT_ID_USER_OR_PRODUCT_REPORT", mProductDetail.getId());
				intent.putExtra("INTENT_REPORT_PRODUCT", true);
				startActivity(intent);
			}

			@Override
			public void onShare() {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_sharing));
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_sharing));
				if (mProductDetail.getPhotos() != null && mProductDetail.getPhotos().size() > 0) {
					share.putExtra(Intent.EXTRA_TEXT, mProductDetail.getPhotos().get(0).getImage());
				}
				startActivity(Intent.createChooser(share, "Share Image!"));
			}
		});
	}

	/**
	 * Check user have reach or not limit
	 */
	private void checkUserHaveReachOrNotLimit() {
		// Offline, the server limit check is skipped and buying starts directly. Online, a status
		// of 0 shows the payment-limit warning and any other integer status goes on to buy. A
		// failed request, or a response without an integer status, leaves the purchase unstarted
		// and only hides the spinner.
		if (!ConnectionUtil.hasInternetConnection(this)) {
			buyProductItem();
		} else {
			rlProgressbar.setVisibility(View.VISIBLE);
			WebServicesManager.get(true, "shop/check-before-topup/", null, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					rlProgressbar.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					if (response != null) {
						try {
							int status = response.getInt("status");
							if (status == 0) {
								//show dialog
								showWarningPopupLimitOfPayment();
							} else {
								// Start buying
								buyProductItem();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}

	private void showWarningPopupLimitOfPayment() {
		// The message falls back to the built-in limit text when no PREF_WARNING_FRAUD preference
		// is stored.
		String message = SharedPrefUtil.loadString(this, "PREF_WARNING_FRAUD", getString(R.string.limit_of_payment));
		DialogUtil.showDialogWarningLimitOfPayment(this, message);
	}

	/**
	 * Show dialog contain combo products
	 *
	 * @param productResult
     * @param newRewards
     */
	@Override
	protected void showSelectComboProducts(SisterProductResult productResult, final float newRewards) {
		// Swapping for cash and picking a free product both pass newRewards on, so the later
		// confirmation dialog can show the reward either way.
		DialogUtil.showDialogSisterProducts(this, productResult, new IDialogGetSisterProducts() {
			@Override
			public void onSwapForCash() {
				requestSwapComboForCash(newRewards);
				AnalyticsLog.logEvent(ShopProductDetailActivity.this, "SHOP_combo_swap4cash", "SHOP_combo_swap4cash");
			}

			@Override
			public void onProductSelected(SisterProductResult.Data item) {
				requestUpdateSelectedComboProduct(item.id, newRewards);
				AnalyticsLog.logEvent(ShopProductDetailActivity.this, "SHOP_combo_free_product", "SHOP_combo_free_product");
			}
		});
	}

	/**
	 * Places an order that sends the chosen id as both the product and the free item. Success
	 * shows the confirmation with false, while failure only logs and dismisses the open dialog.
	 */
	private void requestUpdateSelectedComboProduct(int productId, final float newRewards) {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			// Offline, no order is sent and nothing is confirmed.
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		} else {
			showProgressDialog("Waiting...");
			String url = "shop/orders/";
			RequestParams requestParams = new RequestParams();
			requestParams.put("product", "" + productId);
			requestParams.put("free_item", "" + productId);
			requestParams.setContentEncoding("UTF-8");
			Log.e(TAG, requestParams.toString());
			WebServicesManager.post(true, this, url, requestParams, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					hideProgressDialog();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						Log.e("ComboProduct", "requestUpdateSelectedComboProduct - onSuccess:" + response.toString());
						showConfirmationDialog(newRewards, false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e("ComboProduct", "requestUpdateSelectedComboProduct - onFailure: " + responseString);
					DialogUtil.dismissDialog();
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}

	/**
	 * Requests the cash swap with transaction type 8, and success shows the confirmation with
	 * true. Offline, a toast appears and the confirmation is still shown, with false; a failed
	 * request only logs.
	 */
	private void requestSwapComboForCash(final float newRewards) {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
			showConfirmationDialog(newRewards, false);
		} else {
			showProgressDialog("Waiting...");
			final RequestParams requestParams = new RequestParams();
			requestParams.put("transaction_type", 8);
			WebServicesManager.post(true, this, "shop/get/dollars/", requestParams, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					hideProgressDialog();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					showConfirmationDialog(newRewards, true);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.e(TAG, "loadLatestProductsBeton-onFailure: " + errorResponse);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e(TAG, "loadLatestProductsBeton-onFailure: " + responseString);
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}

	/**
	 * Load rest products for BET
	 */
	private void loadLatestProductsBeton() {
		// The grid and its adapter are created before the request so the response handler can fill
		// them; offline the grid stays hidden.
		initRelatedProductsGrid();

		if (ConnectionUtil.hasInternetConnection(this)) {
			WebServicesManager.get(true, "products/bet/lastest", null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.e("getLatestBets", "onSuccess");
					super.onSuccess(statusCode, headers, response);
					if (response != null) {
						try {
							Type typeResponse = new TypeToken<ProductsBetLatestResponse>() {
							}.getType();
							ProductsBetLatestResponse productsBetLatestResponse = new Gson().fromJson(response.toString(), typeResponse);
							if (productsBetLatestResponse != null && productsBetLatestResponse.results != null) {
								// The new list replaces any earlier one, and adjustGridviewLayout
								// then sizes the grid for its count.
								latestBets = productsBetLatestResponse.results;
								latestBetOnProductsAdapter.setData(latestBets);
								adjustGridviewLayout();
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e("getLatestBets", "Error: " + responseString);
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}

	/**
	 * Asks the server to credit a watched video with transaction type 7. Only a status of "1"
	 * triggers updateProfile; every other outcome is logged or ignored.
	 */
	private void addMoneyForVideoAds() {
		if (!ConnectionUtil.hasInternetConnection(this)) {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		} else {
			rlProgressbar.setVisibility(View.VISIBLE);
			final RequestParams requestParams = new RequestParams();
			requestParams.put("transaction_type", 7);
			WebServicesManager.post(true, this, "shop/get/dollars/", requestParams, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					rlProgressbar.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Log.e(TAG, "addMoneyForVideoAds-onSuccess: " + response);
					if (response != null) {
						try {
							String status = response.getString("status");
							if ("1".equals(status)) {
								updateProfile();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.e(TAG, "addMoneyForVideoAds-onFailure: " + errorResponse);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e(TAG, "addMoneyForVideoAds-onFailure: " + responseString);
				}
			}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		}
	}


	/**
	 * Vungle SDK
	 */

	private void initVungleSDK() {
        // The event listener is attached only after init succeeds; on failure only the stack trace
        // is printed.
        app_id = getString(R.string.vungle_api_id);
        placement_list = new String[1];
		placement_list[0] = getString(R.string.vungle_placement_id);

        vunglePub.init(this, app_id, placement_list, new VungleInitListener() {
            @Override
            public void onSuccess() {
                vunglePub.clearAndSetEventListeners(vungleDefaultListener);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
	}

    /**
     * Must run from onResume so the SDK resumes with the activity. Because the flag is cleared
     * right after the request, each finished ad leads to at most one credit request.
     */
    public void vungleResume() {
        vunglePub.onResume();
        if (isOpenVungLe) {

           addMoneyForVideoAds();

            isOpenVungLe = false;
        }
    }

    /**
     * Prefers a playable Vungle ad and falls back to the AppNext video when none is playable; when
     * the SDK isn't initialized, neither is tried and a toast is shown. Clearing the flags before
     * playback means only the onAdEnd of this ad can arm the reward.
     */
    public void showVungLe() {
		if (vunglePub != null && vunglePub.isInitialized()) {
			if (vunglePub.isAdPlayable(placement_list[0])) {
				vunglePub.playAd(placement_list[0], null);
				iswasCallToActionClicked = false;
				isOpenVungLe = false;
			} else {
				openAppNext();
			}
		} else {
			Toast.makeText(ShopProductDetailActivity.this, getString(R.string.placement_is_not_ready), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Only onAdEnd changes state, arming the reward for the next vungleResume; the other callbacks
	 * only log.
	 */
	private final VungleAdEventListener vungleDefaultListener = new VungleAdEventListener() {
        @Override
        public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
            Log.d(TAG, "onAdEnd: " + placementReferenceId + " ,wasSuccessfulView: " + wasSuccessFulView + " ,wasCallToActionClicked: " + wasCallToActionClicked);
            iswasCallToActionClicked = wasCallToActionClicked;
            isOpenVungLe = true;
        }

        @Override
        public void onAdStart(@NonNull String placementReferenceId) {
            Log.d(TAG, "onAdStart: " + placementReferenceId);
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
            Log.d(TAG, "onUnableToPlayAd: " + placementReferenceId + " ,reason: " + reason);
        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
            Log.d(TAG, "onAdAvailabilityUpdate: " + placementReferenceId + " isAdAvailable: " + isAdAvailable);
        }
    };

	/**
	 *  AppNext full screen video
	 */
	private void setupAppNext(){

		// The AppNext callbacks share two flags: the video must both finish and be clicked before
		// closing requests the reward.
		onVideoEnded = new OnVideoEnded() {
			@Override
			public void videoEnded() {
				isShowGooglePlay = true;
			}
		};

		onAdLoaded= new OnAdLoaded() {
			@Override
			public void adLoaded(String s) {
			}
		};

		onAdError = new OnAdError() {
			@Override
			public void adError(String s) {
			}
		};
		onAdClosed = new OnAdClosed() {
			@Override
			public void onAdClosed() {
				Log.e(TAG, "didDismissInterstitial");

				// A new ad is requested on every close so the next tap on the reward link can show
				// one right away.
				fullscreen.loadAd();

				//if user select to install
				if (isCliskInstall && isShowGooglePlay){
					addMoneyForVideoAds();
				}
			}
		};
		onAdClicked= new OnAdClicked() {
			@Override
			public void adClicked() {
				Log.e(TAG, "didClickInterstitial");
				isCliskInstall = true;
				AnalyticsLog.logEvent(ShopProductDetailActivity.this, "SHOP_EARN_Install_button_tapping_area", "SHOP_EARN_Install_button_tapping_area");
			}
		};

		placementID = getResources().getString(R.string.placementID);
		fullscreen = new FullScreenVideo(this,placementID);

		fullscreen.setOnAdClickedCallback(onAdClicked);
		fullscreen.setOnAdClosedCallback(onAdClosed);
		fullscreen.setOnAdErrorCallback(onAdError);
		fullscreen.setOnAdLoadedCallback(onAdLoaded);
		fullscreen.setOnVideoEndedCallback(onVideoEnded);

		fullscreen.setBackButtonCanClose(true);
		fullscreen.setShowClose(true);

		// The first ad is requested up front because openAppNext shows only an ad that has already
		// loaded.
		fullscreen.loadAd();
	}

	/**
	 * Resets both reward flags before showing, so a previous video's click or completion can't
	 * count. If nothing is loaded yet, it asks the user to retry and starts a load.
	 */
	private void openAppNext(){
		if (fullscreen.isAdLoaded()) {
			isCliskInstall = false;
			isShowGooglePlay = false;
			fullscreen.showAd();
		} else {
			Toast.makeText(this,"It is not ready. Please try again",Toast.LENGTH_LONG).show();
			fullscreen.loadAd();
		}
	}


	/** OnClick UNIQUE */
	private class OnUniqueItemClickListener implements View.OnClickListener {
		private Context context;
		private Unique unique;

		public OnUniqueItemClickListener(Context context, Unique unique) {
			this.context = context;
			this.unique = unique;
		}

		/**
		 * Walks every radio button, giving the one with the matching id the selected drawable and
		 * updating price and delivery for it, and giving all the others the unselected one.
		 * lstRbUniques must already have been built by loadDataToViews.
		 */
		@Override
		public void onClick(View view) {
			for (RadioButton radioButton : lstRbUniques) {

				if (unique.id == ((Integer) radioButton.getTag()).intValue()) {
					radioButton.setButtonDrawable(R.drawable.ic_radio_btn_selected);
					selectedUnique = unique;
					updateBuyingPrice();
					updateDeliveryPrice();
				} else {
					radioButton.setButtonDrawable(R.drawable.ic_radio_btn_unselected_border_2);
				}
			}
		}

	}

}
