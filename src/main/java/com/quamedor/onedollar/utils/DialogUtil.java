/*
 * Builds and shows the app's pop-up dialogs from static helpers, keeping most of them in one
 * shared mDialog slot so that only one of them is on screen at a time. A typical show method calls
 * dismissDialog, builds a Dialog or AlertDialog, wires its views to listener callbacks, assigns it
 * to mDialog and ends with showDialog. Most button handlers call dismissDialog before notifying
 * the listener, so a dialog the listener opens is not closed right after. Winner dialogs are kept
 * separately in mWinnerDialogs so that several can stay open together, and dismissAllWinnerDialogs
 * closes them as a group.
 */
package com.quamedor.onedollar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quamedor.onedollar.AnalyticsLog;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.application.OneDollarApplication;
import com.quamedor.onedollar.interfaces.IDialogBuyTicketNowListenter;
import com.quamedor.onedollar.interfaces.IDialogConfirm;
import com.quamedor.onedollar.interfaces.IDialogDeleteImage;
import com.quamedor.onedollar.interfaces.IDialogGetMoreFree;
import com.quamedor.onedollar.interfaces.IDialogGetSisterProducts;
import com.quamedor.onedollar.interfaces.IDialogProductDetailListener;
import com.quamedor.onedollar.interfaces.IDialogProfileListener;
import com.quamedor.onedollar.interfaces.IDialogReviewFeedbackListener;
import com.quamedor.onedollar.interfaces.IDialogShareFacebookListener;
import com.quamedor.onedollar.interfaces.IDialogWinOrSoldProduct;
import com.quamedor.onedollar.models.ProductItem;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.models.SisterProductResult;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from the two static fields below, so all calls are expected on the UI thread
 * that owns the dialogs' windows.
 */
public class DialogUtil {

	/**
	 * Holds the single dialog managed by dismissDialog, isShowing and showDialog; each show method
	 * that assigns it replaces whatever was stored before.
	 */
	public static Dialog mDialog;
    /**
     * Created lazily by the winner dialog methods and never touched by dismissDialog, so winner
     * dialogs survive when other dialogs replace mDialog.
     */
    private static List<Dialog> mWinnerDialogs;

	/**
	 * Does nothing when no dialog is stored or the stored one is hidden, so a dialog that was
	 * built but never shown stays referenced. mDialog is cleared only after dismiss returns
	 * normally; if dismiss throws, the reference is kept and the exception is only printed.
	 */
	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports false when no dialog is stored, so callers need no null check of their own.
	 */
	public static boolean isShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		}
		return false;
	}

	/**
	 * Exceptions from show are printed and swallowed, so a failed show leaves mDialog assigned but
	 * not showing, and a later dismissDialog then skips it.
	 */
	public static void showDialog() {
		if (mDialog != null) {
			try {
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dismisses only the winner dialogs still showing, then empties the list. A dialog dismissed
	 * earlier through its own button stays in the list until this runs.
	 */
	public static void dismissAllWinnerDialogs() {
		if (mWinnerDialogs != null) {
			try {
				for (Dialog dialog : mWinnerDialogs) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing happens outside the try, so the list is emptied even when an exception
			// stopped the loop partway through.
			mWinnerDialogs.clear();
		}
	}

	/**
	 * The two buttons get the caller's listeners directly and nothing here dismisses on those
	 * clicks, so the caller's handlers must call dismissDialog themselves.
	 */
	public static void showDialogTopupToUnlock(Context context, OnClickListener onGoToSponsoredClick, OnClickListener onGoToShop) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		// Order matters: on Android, setCanceledOnTouchOutside(true) also makes a dialog
		// cancelable again, which overrides the setCancelable(false) above, so both back press and
		// outside taps close this dialog.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setContentView(R.layout.dialog_topup_to_unlock);
		mDialog.findViewById(R.id.btn_gotosponsored).setOnClickListener(onGoToSponsoredClick);
		mDialog.findViewById(R.id.btn_gotoshop).setOnClickListener(onGoToShop);
		showDialog();
	}

	/**
	 * Both buttons close the shared dialog first and then call the listener, whose calls are
	 * guarded by a null check, so a null listener just closes the dialog.
	 */
	public static void showDialogShareFacebook(Context context, final IDialogShareFacebookListener listener) {
		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.CustomAlertDialog);
        builder.setTitle(null);
		builder.setMessage(context.getString(R.string.double_your_chance));
		builder.setNegativeButton(context.getString(R.string.not_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				if (listener != null) {
					listener.onNotNow();
				}
			}
		});
		builder.setPositiveButton(context.getString(R.string.share_it), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				if (listener != null) {
					listener.onShareIt();
				}
			}
		});
		mDialog = builder.create();
		showDialog();
		// AlertDialog builds its content views only once it is shown, so looking up the message
		// view has to follow showDialog; before that the lookup would return null.
		TextView textView = (TextView) mDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Shows the bought ticket number and the wallet balance. The balance comes from the
	 * PREF_CREDIT preference with a default of 0, so it shows 0 before any credit has been stored.
	 */
	public static void showDialogBuyTicketNow(Context context, int ticketNumber, final IDialogBuyTicketNowListenter listenter) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_buy_ticket_now, null);
		ImageView ivClose = (ImageView) layout.findViewById(R.id.dialog_buy_ticket_now_imageview_close);
		ivClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listenter != null) {
					listenter.onClose();
				}
			}
		});

		Button btnBuyNow = (Button) layout.findViewById(R.id.dialog_buy_ticket_now_button_buy_now);
		btnBuyNow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listenter != null) {
					listenter.onBuyNow();
				}
			}
		});

        float credit = SharedPrefUtil.loadFloat(context, "PREF_CREDIT", 0);

		String messageNumberTicket = String.format(context.getString(R.string.you_just_bought_the_ticket_number), String.valueOf(ticketNumber));
		TextView tvNumberTicket = (TextView) layout.findViewById(R.id.dialog_buy_ticket_now_textview_number_ticket);
		tvNumberTicket.setText(messageNumberTicket);

		String messageYourWallet = String.format(context.getString(R.string.your_wallet), CommonUtil.formatFloat(credit));
		TextView tvYourWallet = (TextView) layout.findViewById(R.id.dialog_buy_ticket_now_textview_wallet);
		tvYourWallet.setText(messageYourWallet);

		// addContentView with MATCH_PARENT lets the inflated layout fill the dialog window that
		// the CustomDialog style defines.
		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();

	}

	/**
	 * Two-entry action list. The adapter order fixes which index the click handler sees: 0 for the
	 * report entry and 1 for the share entry.
	 */
	public static void showDialogProductDetail(Context context, final IDialogProductDetailListener listenter) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context,R.style.CustomAlertDialog);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		arrayAdapter.add("Report listing");
		arrayAdapter.add("Share");

		// Cancel only closes the dialog and sends no listener callback.
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any index other than 0 or 1 is ignored; with two entries added, no other index
				// can be clicked.
				if (which == 0) {
					dismissDialog();
					if (listenter != null) {
						listenter.onReportListing();
					}
				} else if (which == 1) {
					dismissDialog();
					if (listenter != null) {
						listenter.onShare();
					}
				}
			}
		});
		mDialog = builderSingle.create();
		showDialog();
	}

	/**
	 * Unlike the other handlers here, both buttons call the listener without a null check, so
	 * callers must pass a non-null listener.
	 */
	public static void showDialogConfirmMessage(Context context, String message, String messageOk, String messageCancel,
			final IDialogDeleteImage listener) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context,R.style.CustomAlertDialog);
        builderSingle.setTitle(null);
		builderSingle.setMessage(message);

		builderSingle.setNegativeButton(messageCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				listener.onCancel();
			}
		});

		builderSingle.setPositiveButton(messageOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				listener.onOk();
			}
		});
		mDialog = builderSingle.create();
		showDialog();
	}

	/**
	 * Same pattern as showDialogProductDetail: index 0 maps to onReportUser and index 1 to
	 * onBlockUser, and Cancel only dismisses.
	 */
	public static void showDialogProfile(Context context, final IDialogProfileListener listenter) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context,R.style.CustomAlertDialog);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		arrayAdapter.add("Report user");
		arrayAdapter.add("Block user");

		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					dismissDialog();
					if (listenter != null) {
						listenter.onReportUser();
					}
				} else if (which == 1) {
					dismissDialog();
					if (listenter != null) {
						listenter.onBlockUser();
					}
				}
			}
		});
		mDialog = builderSingle.create();
		showDialog();
	}

	/**
	 * Six tappable areas (SMS, email, Facebook, left, right and cancel) each close the dialog and
	 * then fire their own callback. The caller supplies the message and the two side labels.
	 */
	public static void showDialogReviewFeedback(Context context, String message, String titleLeft, String titleRight,
			final IDialogReviewFeedbackListener listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_review_feedback, null);

		LinearLayout lnShareSms = (LinearLayout) layout.findViewById(R.id.layout_share_sms);
		lnShareSms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onShareSMS();
				}
			}
		});

		LinearLayout lnShareEmail = (LinearLayout) layout.findViewById(R.id.layout_share_email);
		lnShareEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onShareEmail();
				}
			}
		});

		LinearLayout lnShareFacebook = (LinearLayout) layout.findViewById(R.id.layout_share_facebook);
		lnShareFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onShareFacebook();
				}
			}
		});

		// The message and both labels are set from the parameters exactly as given, so a null
		// argument simply leaves that TextView empty.
		TextView tvMessage = (TextView) layout.findViewById(R.id.textview_message);
		tvMessage.setText(message);
		TextView tvLeft = (TextView) layout.findViewById(R.id.textview_left);
		tvLeft.setText(titleLeft);
		tvLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onClickLeft();
				}
			}
		});

		TextView tvRight = (TextView) layout.findViewById(R.id.textview_right);
		tvRight.setText(titleRight);
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onClickRight();
				}
			}
		});

		TextView tvCancel = (TextView) layout.findViewById(R.id.textview_cancel);
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Builds a dialog held in a local variable, not in mDialog, so it can stack with other winner
	 * dialogs and is not closed when another show method replaces the shared dialog.
	 */
	public static void showDialogWinOrSoldProduct(Context context, String urlProduct, final boolean isWinProduct, int idProduct, final IDialogWinOrSoldProduct listenter) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        // Touching outside does nothing, but the dialog stays cancelable by the back button, which
        // routes through the cancel listener to onClose.
        dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (listenter != null){
					listenter.onClose();
				}
			}
		});
		View layout = inflater.inflate(R.layout.dialog_sold_or_win_product, null);
		TextView tvShareFacebookText = (TextView) layout.findViewById(R.id.share_facebook_text);
		// The switch is forced unchecked and hidden, so onOK always gets false as its second
		// argument.
		final Switch aSwitch = (Switch) layout.findViewById(R.id.ts_on_off_share_facebook);
        SharedPrefUtil.loadString(context,"PREF_FB_UUID","");
        aSwitch.setChecked(false);
        aSwitch.setVisibility(View.GONE);

        TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_sold_or_win_product_textview_title);
		TextView tvMessage = (TextView) layout.findViewById(R.id.dialog_sold_or_win_product_textview_message);

		ImageView ivImage = (ImageView) layout.findViewById(R.id.dialog_sold_or_win_product_image_product);

		Button btnOk = (Button) layout.findViewById(R.id.dialog_sold_or_win_product_button_buy_now);
		// dismiss, unlike cancel, does not fire the cancel listener, so pressing OK reports only
		// onOK and never onClose.
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Exceptions thrown by the listener are printed and swallowed, so the dialog is
				// already closed even when the callback fails.
				try {
					if (listenter != null) {
						listenter.onOK(isWinProduct, aSwitch.isChecked());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Both branches use the same title; only the message and the button label tell a win apart
		// from a sale.
		if (isWinProduct == true) {
			tvTitle.setText(context.getString(R.string.congratulations));
			tvMessage.setText(context.getString(R.string.you_won_contact_the_seller));
			btnOk.setText(context.getString(R.string.claim_now));
		} else {
			tvTitle.setText(context.getString(R.string.congratulations));
			tvMessage.setText(context.getString(R.string.you_sold_your_product));
			btnOk.setText(context.getString(R.string.contact_now));
		}

		ImageLoader.getInstance().displayImage(urlProduct, ivImage, PhotoUtils.getDisplayImageOptionRectangle());

		dialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The dialog is shown before it is recorded, and recording it lets dismissAllWinnerDialogs
		// close it later together with any other winner dialogs.
		dialog.show();
		if (mWinnerDialogs == null) {
			mWinnerDialogs = new ArrayList<>();
		}
		mWinnerDialogs.add(dialog);
	}

	/**
	 * Same layout and texts as showDialogWinOrSoldProduct, but stored in the shared mDialog, so it
	 * replaces the current dialog instead of stacking. It stays cancelable by back press with no
	 * callback.
	 */
	public static void showDialogSoldProduct(Context context, String urlProduct, final boolean isWinProduct, final IDialogWinOrSoldProduct listenter) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_sold_or_win_product, null);

		TextView tvTitle = (TextView) layout.findViewById(R.id.dialog_sold_or_win_product_textview_title);
		TextView tvMessage = (TextView) layout.findViewById(R.id.dialog_sold_or_win_product_textview_message);

		ImageView ivImage = (ImageView) layout.findViewById(R.id.dialog_sold_or_win_product_image_product);

		Button btnOk = (Button) layout.findViewById(R.id.dialog_sold_or_win_product_button_buy_now);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				if (listenter != null) {
					// The switch is not read here; false is passed as the second argument.
					listenter.onOK(isWinProduct, false);
				}
			}
		});

		if (isWinProduct == true) {
			tvTitle.setText(context.getString(R.string.congratulations));
			tvMessage.setText(context.getString(R.string.you_won_contact_the_seller));
			btnOk.setText(context.getString(R.string.claim_now));
		} else {
			tvTitle.setText(context.getString(R.string.congratulations));
			tvMessage.setText(context.getString(R.string.you_sold_your_product));
			btnOk.setText(context.getString(R.string.contact_now));
		}

		ImageLoader.getInstance().displayImage(urlProduct, ivImage, PhotoUtils.getDisplayImageOptionRectangle());

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * No buttons are wired; a tap anywhere on the inflated layout closes the dialog, since it
	 * ignores back press and outside taps.
	 */
	public static void showDialogFirstTopup(Context context, String username) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_first_topup, null);
		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		tvName.setText(context.getString(R.string.excellent_name, username));
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Two layouts share this method: a referral welcome when the PREF_REFERRAL_STATUS preference
	 * is true, and a how-to-play screen otherwise. Either way the credit amount is shown and the
	 * Got it button calls onOK.
	 */
	public static void showDialogFirstForFree(Context context, String username, final float credit, final IDialogConfirm listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_first_for_free, null);

		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		Button btnGotIt = (Button) layout.findViewById(R.id.btn_got_it);
		TextView tvMessage = (TextView) layout.findViewById(R.id.tv_message);
		TextView tvMoneyFree = (TextView) layout.findViewById(R.id.tv_money_free);
		TextView tvComment = (TextView) layout.findViewById(R.id.tv_comment);
		ImageView ivLeftArrow = (ImageView) layout.findViewById(R.id.arrow_left);
		ImageView ivRightArrow = (ImageView) layout.findViewById(R.id.arrow_right);
		ImageView ivLeftAvatar = (ImageView) layout.findViewById(R.id.left_photo);
		ImageView ivRightAvatar = (ImageView) layout.findViewById(R.id.right_photo);
		RelativeLayout rlContentMoney = (RelativeLayout) layout.findViewById(R.id.rl_money_content);
		// Example: a credit of 5 gives "$" followed by whatever CommonUtil.formatFloat returns for
		// 5.
		String strCredits = "$"+CommonUtil.formatFloat(credit);


		// In the referral branch the left avatar and name come from the stored referrer
		// preferences and the right avatar from the user's own PREF_AVATAR.
		Boolean isReferralFlow = SharedPrefUtil.loadBoolean(context,"PREF_REFERRAL_STATUS",false);
		if (isReferralFlow){
			ivLeftArrow.setVisibility(View.VISIBLE);
			ivRightArrow.setVisibility(View.VISIBLE);
			ivLeftAvatar.setVisibility(View.VISIBLE);
			ivRightAvatar.setVisibility(View.VISIBLE);
			LinearLayout llPanel = (LinearLayout) layout.findViewById(R.id.ll_panel);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llPanel.getLayoutParams();
			// 20dp in pixels: density 2.75 gives 55 px, and density 1.5 gives 30 px.
			int margin = (int) (context.getResources().getDisplayMetrics().density * 20);
			int margin_bottom = (int) (context.getResources().getDimension(R.dimen.dialog_first_free_margin_bottom)*context.getResources().getDisplayMetrics().density);
			params.setMargins(margin,0,margin,margin_bottom);

			tvName.setText(username);
			tvComment.setText(SharedPrefUtil.loadString(context,"PREF_REFERRAL_USERNAME","") + " gave you");
			btnGotIt.setText("Collect");
			ImageLoader.getInstance().displayImage(SharedPrefUtil.loadString(context,"PREF_REFERRAL_AVATAR",""), ivLeftAvatar,PhotoUtils.getDisplayImageOptionCircle());
			ImageLoader.getInstance().displayImage(SharedPrefUtil.loadString(context,"PREF_AVATAR",""), ivRightAvatar,PhotoUtils.getDisplayImageOptionCircle());
			tvMessage.setText(context.getString(R.string.buy_ticket), TextView.BufferType.SPANNABLE);
			// The text must be set as SPANNABLE first so that spanString can colour the part that
			// matches the sponsored string.
			UiUtil.spanString(tvMessage, context.getString(R.string.buy_ticket), context.getString(R.string.sponsored), context.getResources().getColor(R.color.green_light1), null);

		}else {
			ivLeftArrow.setVisibility(View.GONE);
			ivRightArrow.setVisibility(View.GONE);
			ivLeftAvatar.setVisibility(View.GONE);
			ivRightAvatar.setVisibility(View.GONE);
			// The money block is hidden here, so the credit shows up only inside the coloured
			// message text.
			rlContentMoney.setVisibility(View.GONE);
			tvName.setText(context.getString(R.string.how_to_play));
			tvComment.setText(context.getString(R.string.how_to_play_content));
			tvMessage.setText(context.getString(R.string.how_to_play_message,username,strCredits), TextView.BufferType.SPANNABLE);
			// Two span passes over the same formatted text colour both the sponsored word and the
			// credit string.
			UiUtil.spanString(tvMessage, context.getString(R.string.how_to_play_message,username,strCredits), context.getString(R.string.sponsored), context.getResources().getColor(R.color.green_light1), null);
			UiUtil.spanString(tvMessage, context.getString(R.string.how_to_play_message,username,strCredits), strCredits, context.getResources().getColor(R.color.green_light1), null);
		}
		// Set in both branches, though its container is hidden outside the referral flow.
		tvMoneyFree.setText(strCredits);
		btnGotIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if (listener != null) {
					listener.onOK();
				}
			}
		});

		// The referral flag is reset each time this dialog is built, so the referral layout
		// appears once after the flag is set and the how-to-play version is shown afterwards.
		SharedPrefUtil.saveBoolean(context,"PREF_REFERRAL_STATUS",false);

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Shows the new ticket number and a draw message. A null or empty leftTime falls back to the
	 * text for a draw that happens once all tickets are sold.
	 */
	public static void showDialogFirstForBet(Context context, String ticketNumber, String leftTime, final IDialogConfirm listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_first_buy_ticket, null);

		TextView tvName = (TextView) layout.findViewById(R.id.tv_ticket_number);
		TextView tvMessage = (TextView) layout.findViewById(R.id.tv_message);
		if (TextUtils.isEmpty(leftTime)) {
			tvMessage.setText(context.getString(R.string.when_all_ticket_are_sold));
		} else {
			String message = String.format(context.getString(R.string.Draw_in_x_days), leftTime);
			tvMessage.setText(message);
		}
		tvName.setText(ticketNumber);
		Button btnGotIt = (Button) layout.findViewById(R.id.btn_check_its_progress);
		btnGotIt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if (listener != null) {
					listener.onOK();
				}
			}
		});

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * The analytics event is logged after the dialog is closed and the listener called, and it is
	 * logged even when the listener is null.
	 */
	public static void showDialogGetMoreFree(final Context context,final IDialogGetMoreFree listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_get_event_more, null);

		Button button = (Button) layout.findViewById(R.id.btn_send_you_gift);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if(listener != null){
					listener.onSelect();
				}
                AnalyticsLog.logEvent(context, "D_Getbonusreferral_button", "D_Getbonusreferral_button");
			}
		});

		ImageView imageview = (ImageView) layout.findViewById(R.id.ic_close);
		imageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if (listener != null){
					listener.onClose();
				}
			}
		});

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Same button ids and callbacks as showDialogGetMoreFree, on another layout, without the
	 * analytics event and with a product image loaded into a circle.
	 */
	public static void showDialogShareOnFacebook(Context context, String url, final IDialogGetMoreFree listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_share_victory, null);

		Button button = (Button) layout.findViewById(R.id.btn_send_you_gift);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if(listener != null){
					listener.onSelect();
				}
			}
		});

		ImageView imageview = (ImageView) layout.findViewById(R.id.ic_close);
		imageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if (listener != null){
					listener.onClose();
				}
			}
		});


		ImageView imageView = (ImageView) layout.findViewById(R.id.iv_product);
		ImageLoader.getInstance().displayImage(url, imageView,PhotoUtils.getDisplayImageOptionCircle());

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}


    /**
     * A tap on the root area closes the dialog without a callback, while the button closes it and
     * then calls onOK.
     */
    public static void showDialogShowMeFirsts(Context context,  final IDialogConfirm listener) {

        dismissDialog();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialog = new Dialog(context, R.style.CustomDialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        View layout = inflater.inflate(R.layout.dialog_show_me_first, null);

        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.rl_show_me_first);
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        Button show_me_first_Btn = (Button) layout.findViewById(R.id.btn_show_me_first);
        show_me_first_Btn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                dismissDialog();
                if (listener != null){
                    listener.onOK();
                }
            }
        });

        mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showDialog();
    }

	/**
	 * Same cancel behaviour as showDialogTopupToUnlock, because setCanceledOnTouchOutside(true)
	 * follows setCancelable(false). The caller's listeners own the dismissal for both buttons.
	 */
	public static void showDialogHowToGetRewards(final Context context, boolean isShowBalance, OnClickListener onLiveFeedClick, OnClickListener onShopClick) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setContentView(R.layout.dialog_how_to_get_rewards);
		mDialog.findViewById(R.id.btn_live_feed).setOnClickListener(onLiveFeedClick);
		mDialog.findViewById(R.id.btn_shop).setOnClickListener(onShopClick);
		TextView tvYourBalance = (TextView) mDialog.findViewById(R.id.tv_balance_is);
		// When isShowBalance is set, the balance comes from PREF_CREDIT, default 0; otherwise the
		// balance line is removed from the layout entirely.
		if (isShowBalance) {
            float credit = SharedPrefUtil.loadFloat(context, "PREF_CREDIT", 0);
			tvYourBalance.setText(context.getString(R.string.your_balance_is, "" + CommonUtil.formatFloat(credit)));
		} else {
			tvYourBalance.setVisibility(View.GONE);
		}
		showDialog();
	}

	/**
	 * Only the close button is handled here: it logs the Later event and dismisses. The shop
	 * button is left entirely to the caller's listener.
	 */
	public static void showDialogBecomeClubMembership(final Context context, OnClickListener onShopClick) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.dialog_become_member_club);
		mDialog.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsLog.logEvent(context, "D_become_club-popup_Later", "D_become_club-popup_Later");
				dismissDialog();
			}
		});
		mDialog.findViewById(R.id.btn_shop).setOnClickListener(onShopClick);
		showDialog();
	}

	/**
	 * Marks first_pay_already as true before the dialog appears, so the flag is set even if
	 * showing fails. Both buttons are the caller's, so the caller must dismiss.
	 */
	public static void showDialogOrderConfirmation(Activity context, float rewards, boolean isSwapped2Dollars, OnClickListener onLaterClick, OnClickListener onBetNowClick) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.dialog_order_confirmation);
		// The int cast drops the fraction, and the swap adds two. Example: rewards 5.9 with
		// isSwapped2Dollars gives 5 + 2 = 7; without the swap it gives 5.
		int newRewards = (int) rewards;
		if(isSwapped2Dollars){
			newRewards  = newRewards + 2;
		}
		((TextView) mDialog.findViewById(R.id.tv_message)).setText(context.getString(R.string.order_confirmation_text, ""+newRewards));
		mDialog.findViewById(R.id.btn_later).setOnClickListener(onLaterClick);
		mDialog.findViewById(R.id.btn_betnow).setOnClickListener(onBetNowClick);

		SharedPrefUtil.saveBoolean(context, "first_pay_already", true);
		showDialog();
	}	
	
    /**
     * The support AlertDialog is kept only in a local variable, so it is invisible to isShowing
     * and dismissDialog; only its OK button closes it, since back press is disabled.
     */
    public static void showDialogShippingAddress(Activity context,String title, String message) {
        dismissDialog();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Same pattern as showDialogShippingAddress, but with no title and a CLOSE button.
     */
    public static void showDialogWarningLimitOfPayment(Activity context,String message) {
        dismissDialog();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("CLOSE",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Adds one inflated row per entry of productResult.data, so data must be non-null; an empty
	 * list shows no rows.
	 */
	public static void showDialogSisterProducts(final Activity context, SisterProductResult productResult, final IDialogGetSisterProducts listener) {
		dismissDialog();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_show_sister_products, null);
		LinearLayout lnItems = (LinearLayout) layout.findViewById(R.id.ln_items);
		for (final SisterProductResult.Data item : productResult.data) {
			View itemView = inflater.inflate(R.layout.item_sister_product, null);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.imv_product_image);
			TextView tvSelectedCount = (TextView) itemView.findViewById(R.id.tv_selected_count);
			Glide.with(context).load(item.photo).into(imageView);
			tvSelectedCount.setText(item.count + " selected");
			// Tapping a row reports that item but keeps the dialog open, so several rows can be
			// tapped in turn.
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onProductSelected(item);
					}
				}
			});
			lnItems.addView(itemView);
		}

		TextView tvSwapText = (TextView) layout.findViewById(R.id.tv_swap_text);
		tvSwapText.setText(context.getString(R.string.swap_it_for_dollar), TextView.BufferType.SPANNABLE);
		UiUtil.spanString(tvSwapText, context.getString(R.string.swap_it_for_dollar), "$2", context.getResources().getColor(R.color.green_light1), null);

		TextView tvSwapSelectedText = (TextView) layout.findViewById(R.id.tv_selected_swap_count);
		// Shows the raw countSwap value followed by " swapped", for example 3 swapped.
		tvSwapSelectedText.setText(productResult.countSwap + " swapped");

		// Only the swap button closes the dialog; it does so before calling onSwapForCash.
		layout.findViewById(R.id.btn_swap_for_cash).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				if (listener != null) {
					listener.onSwapForCash();
				}
			}
		});

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Builds a local winner dialog for a second or third prize. When the prize type matches
	 * neither constant, or the award amounts to zero, it returns without showing anything.
	 */
	public static void showDialogWon2ndOr3rd(Activity context, String prizeType, Result product, final IDialogConfirm listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Back press and outside taps are both disabled, so the collect button is the only way to
		// close this dialog from the UI.
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_show_won, null);

		TextView tvUserName = (TextView) layout.findViewById(R.id.tv_username);
		tvUserName.setText(product.getWinner().first_name);

		TextView tvPrize = (TextView) layout.findViewById(R.id.tv_prize_text);
		// The "0" default is what the early return below catches for an unknown prize type.
		String winMoney = "0";
		if (AppConstant.PRIZE_SECOND.equals(prizeType)) {
			winMoney = product.getWinSecondAward();
			tvPrize.setText(context.getString(R.string.bet_smart_get_won, "2nd"));
		} else if (AppConstant.PRIZE_THIRD.equals(prizeType)) {
			winMoney = product.getWinThirdAward();
			tvPrize.setText(context.getString(R.string.bet_smart_get_won, "3rd"));
		}
		if ("0".equals(winMoney)) {
			Log.e("showDialogWon2ndOr3rd", "winMoney = 0");
			return;
		}

		TextView tvPrizeDollar = (TextView) layout.findViewById(R.id.tv_prize_dollar);
		
		tvPrizeDollar.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
		
		try {
			float awards = Float.parseFloat(winMoney);
			// Catches awards such as "0.0" that pass the string check above but parse to zero.
			if (awards == 0) {
				Log.e("showDialogWon2ndOr3rd", "awards = 0");
				return;
			}
			// A whole number prints without decimals: 5.0 % 5 is 0, giving "$5", and 2.5 % 2 is
			// 0.5, giving "$2.5". For 0.5, (int) gives 0, and a float remainder by zero is NaN,
			// which is not 0, so it prints "$0.5".
			if (awards % (int) awards != 0){
				tvPrizeDollar.setText("$" + awards);
			} else {
				tvPrizeDollar.setText("$" + (int) awards);
			}
		} catch (NumberFormatException e) {
			// On a parse failure the prize amount is left as it is in the layout and the dialog is
			// still shown.
			e.printStackTrace();
		}

		layout.findViewById(R.id.btn_collect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike most handlers here, the listener runs before the dialog is dismissed.
				if (listener != null) {
					listener.onOK();
				}
				dialog.dismiss();
			}
		});

		dialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialog.show();
		// Stored like showDialogWinOrSoldProduct's dialogs, so dismissAllWinnerDialogs also closes
		// this one.
		if (mWinnerDialogs == null) {
			mWinnerDialogs = new ArrayList<>();
		}
		mWinnerDialogs.add(dialog);
	}

	/**
	 * First survey step; yes and no go straight to the caller's listeners, which are responsible
	 * for dismissing.
	 */
	public static void showDialogOwnSurvey_1(final Activity context, OnClickListener onNope, OnClickListener onYes) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.dialog_get_money_from_own_survey);
		mDialog.findViewById(R.id.btn_no).setOnClickListener(onNope);
		mDialog.findViewById(R.id.btn_yes).setOnClickListener(onYes);
		showDialog();
	}

	/**
	 * Second survey step with three answer buttons, each wired straight to the caller's listener.
	 */
	public static void showDialogOwnSurvey_2(final Activity context, OnClickListener onOption1,
			OnClickListener onOption2,
			OnClickListener onOption3) {
		dismissDialog();
		mDialog = new Dialog(context, R.style.SmallDialogTheme);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.dialog_get_money_from_own_survey_1);
		mDialog.findViewById(R.id.btn_100).setOnClickListener(onOption1);
		mDialog.findViewById(R.id.btn_100_200).setOnClickListener(onOption2);
		mDialog.findViewById(R.id.btn_more200).setOnClickListener(onOption3);

		showDialog();
	}

	/**
	 * Assigns mDialog directly, and back press is still allowed because only outside taps are
	 * disabled. The card and PayPal buttons use the caller's listeners.
	 */
	public static void showDialogPaymentCC(Context context, ProductItem productItem, float payPrice, OnClickListener onCreditClick, OnClickListener onPaypalClick) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialog = new Dialog(context, R.style.CustomDialog);
		mDialog.setCanceledOnTouchOutside(false);
		View layout = inflater.inflate(R.layout.dialog_payment_cc_selection, null);
		TextView tvBuyingPrice = (TextView) layout.findViewById(R.id.tv_price);
		TextView tvRewards = (TextView) layout.findViewById(R.id.tv_rewards);
		
		tvRewards.setTypeface(OneDollarApplication.getInstance().getFaceNeon());
		
		// Shows the product's reward tokens and the price to pay, each prefixed with "$".
		tvRewards.setText("$" + CommonUtil.formatFloat(productItem.getRewardTokens()));
		tvBuyingPrice.setText("$" + CommonUtil.formatFloat(payPrice));

		layout.findViewById(R.id.btn_cc).setOnClickListener(onCreditClick);
		layout.findViewById(R.id.btn_paypal).setOnClickListener(onPaypalClick);

		mDialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showDialog();
	}

	/**
	 * Like showDialogShippingAddress, this alert is local, so dismissDialog and isShowing cannot
	 * see it.
	 */
	public static void showDialogInfo(Activity activity, String title, String message) {
		dismissDialog();
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		// A null or empty title is skipped, so the alert shows only the message.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}
}
