/*
 * Builds the upgrade screen from billing state and lists its payment options as selectable views.
 * It has two modes, chosen by the user id argument. A positive id shows gift options for another
 * user. Otherwise the session's own billing state is shown with a collapsible extra description
 * and either the option list or an end button. Each option view carries its index, and the two
 * listeners map that index back into the options array of the matching billing state before
 * starting the billing activity. The fragment is registered on the event bus between onStart and
 * onStop, so billing events can redraw the gift list once its info arrives.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.BillingInfoStore;
import app.billing.Logger;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.events.BillingEvent;
import app.base.BaseFragment;
import app.model.BillingHelper;
import app.model.BillingOption;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.UpgradePaymentOptionView;
import network.ResponseEvent;
import de.greenrobot.event.EventBus;

public class UpgradeFragment extends BaseFragment {

	private TextView descView;
	private LinearLayout paymentOptions;

	private View moreContainer;
	private View chooseTitle;
	private TextView friendsLoading;

	/**
	 * Zero means the own page. It is set from the arguments in onCreateView and read by
	 * giftListener, showGiftOptions and the billing event handler.
	 */
	private int userId;
	private String userName;

	/**
	 * Looks the position up in the session's connection state options, the same array the own-page
	 * views were built from in order, so position n is the n-th option; a negative position is
	 * ignored.
	 */
	private UpgradePaymentOptionView.UpgradeOptionListener billingListener = new UpgradePaymentOptionView.UpgradeOptionListener() {
		@Override
		public void onSelected(int position) {
			if (position >= 0) {

				BillingOption option = SessionManager.getInstance().connectionState.options[position];

				// type 4 is the fake-check option
				if (option.type == 4) {
					// A pageCount of 0 or 2 opens profile editing instead of the fake check
					// screen; any other value opens the fake check.
					if (AppConfig.pageCount == 0 || AppConfig.pageCount == 2)
						UiHelper.openEditProfile(getActivity());
					else
						UiHelper.openFakeCheck(getContext());
					QuatschaApp.trackEvent("billing", "fakecheckSelected", "", 0);
				} else {
					Intent intent = new Intent(getActivity(), BillingActionActivity.class);
					// The whole option is passed as an extra, which putExtra only accepts because
					// BillingOption is parcelable or serializable.
					intent.putExtra("a.c.billingtype", option);

					startActivity(intent);
				}
			}
		}
	};

	private UpgradePaymentOptionView.UpgradeOptionListener giftListener = new UpgradePaymentOptionView.UpgradeOptionListener() {
		@Override
		public void onSelected(int position) {
			if (position >= 0) {
				// Indexes the stored billing info for userId, the same info showGiftOptions built
				// the gift views from; those views only exist once that info was non-null.
				BillingOption option = BillingInfoStore.getBillingInfo(userId).options[position];

				Intent intent = new Intent(getActivity(), BillingActionActivity.class);
				intent.putExtra("a.c.billingtype", option);
				intent.putExtra("a.c.user_name", userName);
				intent.putExtra("a.c.user_id", userId);

				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_upgrade, container, false);

		final BillingHelper helper = SessionManager.getInstance().connectionState;
		// Without connection state there is nothing to show, so the hosting activity is finished,
		// an error is shown, and the inflated but unfilled view is returned.
		if (helper == null) {
			getActivity().finish();
			InAppNotificationView.InAppNotification.showError(R.string.billing_myaccount_error);
			return v;
		}
		// An empty description is replaced by the error text and written back into the shared
		// helper, so later reads of it see the replacement too.
		if (helper.description == null || helper.description.length() == 0)
			helper.description = QuatschaApp.getAppContext().getString(R.string.billing_myaccount_error);

		boolean scrollToFooter = false;
		userId = 0;
		userName = "";

		// Without arguments the defaults stay: no footer scroll, user id 0 for the own page, and
		// an empty name. A null name also becomes empty, so replace and string formatting get
		// text.
		if (getArguments() != null) {
			scrollToFooter = getArguments().getBoolean("a.c.spf", false);
			userId = getArguments().getInt("a.c.user_id", 0);
			userName = getArguments().getString("a.c.user_name");
			if (userName == null)
				userName = "";
		}

		boolean viewGift = userId > 0;

		descView = (TextView) v.findViewById(R.id.upgrade_desc);
		paymentOptions = (LinearLayout) v.findViewById(R.id.upgrade_paymentoptions);
		moreContainer = v.findViewById(R.id.upgrade_more_container);
		chooseTitle = v.findViewById(R.id.upgrade_choosetitle);
		friendsLoading = (TextView) v.findViewById(R.id.upgrade_friendsloading);

		final TextView addDesc = (TextView) v.findViewById(R.id.upgrade_adddesc);
		final ImageView collapseIcon = (ImageView) v.findViewById(R.id.upgrade_collapse);
		if (viewGift) {
			showGiftOptions();
		} else {

			if (!TextUtils.isEmpty(helper.additionalDescription)) {
				// The margin equals the width of a star and a space at normal text size, so
				// wrapped lines line up with the text after a star bullet; a measured width of
				// 23.6 px, for example, is cast to 23.
				Paint paint = new Paint();
				paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_normal));
				float bulletWidth = paint.measureText("\u2605 ");

				Spanned text = UiHelper.fromHtmlCompat(helper.additionalDescription);
				SpannableString descValue = new SpannableString(text);
				descValue.setSpan(new LeadingMarginSpan.Standard(0, (int) bulletWidth), 0, text.length(), 0);
				addDesc.setText(descValue);

				moreContainer.setVisibility(View.VISIBLE);
			} else {
				moreContainer.setVisibility(View.GONE);
			}

			if (scrollToFooter)
				moreContainer.performClick();

			descView.setText(helper.description);

			// Toggles the extra description and swaps the icon to match the new state. Only
			// expanding is tracked, and nothing happens when there is no extra text.
			View.OnClickListener collapseListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!TextUtils.isEmpty(helper.additionalDescription)) {
						addDesc.setVisibility(addDesc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
						collapseIcon.setImageResource(addDesc.getVisibility() == View.VISIBLE ? R.drawable.nd_light_navigation_collapse : R.drawable.nd_light_navigation_expand);
						if (addDesc.getVisibility() == View.VISIBLE)
							QuatschaApp.trackEvent("billing", "collapselist", "", 0);
					}
				}
			};
			descView.setOnClickListener(collapseListener);
			addDesc.setOnClickListener(collapseListener);
			moreContainer.setOnClickListener(collapseListener);


			// Each option view gets its loop index, which billingListener uses to find the option
			// again, so the view order must match helper.options.
			if (helper.choiceRequired) {
				QuatschaApp.trackEvent("billing", "chooseBillingNeeded", "", 0);
				int optionNum = 0;
				for (BillingOption option : helper.options) {
					UpgradePaymentOptionView optionView = new UpgradePaymentOptionView(getActivity(), option.name, optionNum, billingListener);
					optionView.setImage(option.getImage());
					paymentOptions.addView(optionView);
					optionNum++;
				}

				// The first option starts checked and the last one drops its separator; the count
				// check keeps an empty options array from reaching getChildAt.
				if (paymentOptions.getChildCount() > 0) {
					((UpgradePaymentOptionView) paymentOptions.getChildAt(0)).setChecked(true);
					((UpgradePaymentOptionView) paymentOptions.getChildAt(paymentOptions.getChildCount() - 1)).hideSeparator();
				}

				if (!TextUtils.isEmpty(helper.hint)) {
					((TextView) v.findViewById(R.id.upgrade_hint)).setText(Html.fromHtml(helper.hint));
					((TextView) v.findViewById(R.id.upgrade_hint)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				QuatschaApp.trackEvent("billing", "chooseBillingNotNeeded", "", 0);

				v.findViewById(R.id.upgrade_choosetitle).setVisibility(View.GONE);

				// The button is only shown when ending is allowed, and the click checks the flag
				// again because it reads the shared helper object at click time.
				if (helper.endAboAllowed) {
					Button click = (Button) v.findViewById(R.id.upgrade_click);
					click.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (helper.endAboAllowed)
								endAbo();
						}
					});
					click.setText(R.string.billing_myaccount_endabo);
					click.setVisibility(View.VISIBLE);
				}
			}
		}
		return v;
	}

	@Override
	public void onResponse(ResponseEvent event) {
		// Shows an error for a failed response, then refreshes billing state either way; an
		// exception from the refresh is logged rather than passed on.
		super.onResponse(event);

		if (event.isFailed())
			UiHelper.showResponseError(event);

		try {
			BillingHelper.refresh();
		} catch (Exception e) {
			Logger.logError("", e);
		}
	}

	/**
	 * With no stored info for userId yet, only a loading text with the user name is shown, and a
	 * later BillingEvent calls this again. With info, the title and description get the name, with
	 * %s in the description replaced by it, and the option list is rebuilt.
	 */
	private void showGiftOptions() {
		BillingHelper helper = BillingInfoStore.getBillingInfo(userId);
		moreContainer.setVisibility(View.GONE);

		if (helper == null) {
			QuatschaApp.trackEvent("billing", "gift_choose_waitforresponse", "", 0);
			descView.setVisibility(View.GONE);
			chooseTitle.setVisibility(View.GONE);
			friendsLoading.setVisibility(View.VISIBLE);
			friendsLoading.setText(getString(R.string.billing_friends_loading, userName));
		} else {
			QuatschaApp.trackEvent("billing", "gift_choose", "", 0);

			((BaseActivity) getActivity()).setActionBarTitle(helper.buildTitle(true, userName));

			chooseTitle.setVisibility(View.VISIBLE);
			descView.setVisibility(View.VISIBLE);
			friendsLoading.setVisibility(View.GONE);

			descView.setText(helper.description.replace("%s", userName));

			int optionNum = 0;
			// Clearing first matters because every BillingEvent on the gift page rebuilds the
			// list; without it the options would be appended again.
			paymentOptions.removeAllViews();
			for (BillingOption option : helper.options) {
				UpgradePaymentOptionView optionView = new UpgradePaymentOptionView(getActivity(), option.name, optionNum, giftListener);
				optionView.setImage(option.getImage());
				paymentOptions.addView(optionView);
				optionNum++;
			}
		}
	}

	public void onEventMainThread(BillingEvent billingEvent) {
		// only the gift page waits for its billing info; the own page would get its options twice
		if (userId > 0)
			showGiftOptions();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop means events such as BillingEvent
		// reach this fragment only while it is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}


	public void endAbo() {
		// Sends the end command through the fragment's connection helper, tagged with a newly
		// created timed request id, and then tracks the action.
		ServerActions.sendCommand("/aboend", -1, connectionHelper, connectionHelper.newTimedRequestId());
		QuatschaApp.trackEvent("billing", "endabo", "", 0);
	}
}
