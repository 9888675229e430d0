/*
 * Lets the user delete their account after a confirmation step, and shows the chat servers from
 * R.xml.chats as checked options that cannot be unchecked. Each time the fragment resumes it sends
 * a ServerInfoRequest, and a usable reply fills checkoutMessage, which becomes the body of the
 * confirmation dialog. Confirming sends a NoopRequest and shows a progress dialog. onResponse
 * closes that dialog and then either shows an error or resets the account and logs out. Both
 * requests share one progressDialog field, and both response branches dismiss it if it is showing.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.UpgradePaymentOptionView;

import app.billing.AppConfig;
import app.billing.ServerActions;
import app.dialogs.ConfirmDialogFragment;
import app.model.UserInfo;
import app.request.NoopRequest;
import app.request.ServerInfoRequest;
import app.util.UiHelper;
import app.base.BaseFragment;
import network.ResponseEvent;

import java.util.List;

public class DeleteAccountFragment extends BaseFragment {

	/**
	 * Set only when the user confirms deletion. It stays null until then, which is why both
	 * response branches check it for null before dismissing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Starts empty, so a dialog opened before any good server info reply has no message text.
	 */
	private String checkoutMessage = "";

	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		// A NoopRequest response is the result of the delete confirmation sent from the dialog's
		// positive button.
		if (event.getRequest() instanceof NoopRequest) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (event.isFailed()) {
				QuatschaApp.trackEvent("deleteaccount", "checkout_failed", "", 0L);
				UiHelper.showResponseError(event, getString(R.string.profile_checkout_failed));
			} else {
				QuatschaApp.trackEvent("deleteaccount", "checkout_complete", "", 0L);
				// The account data is reset before logout so that no leftover account state
				// survives into the next session.
				AppConfig.resetAccount();
				UiHelper.logout(getActivity(), true);
			}
		}

		if (event.getRequest() instanceof ServerInfoRequest) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			ServerInfoRequest serverInfoRequest = (ServerInfoRequest) event.getRequest();
			// checkoutMessage changes only if the request succeeded and both serverName and
			// serverVersion are non-empty; otherwise it keeps its old value.
			if (!event.isFailed() && serverInfoRequest.serverName.length() > 0
					&& serverInfoRequest.serverVersion.length() > 0) {
				checkoutMessage = serverInfoRequest.serverVersion;
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_deleteaccount, container, false);

		rootView.findViewById(R.id.deleteaccount_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		rootView.findViewById(R.id.deleteaccount_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog reads checkoutMessage when the button is clicked, so it shows the
				// most recent server info reply received before that moment.
				new ConfirmDialogFragment.ConfirmDialogBuilder()
						.setTitleRes(R.string.myaccount_deleteaccount_title)
						.setMessage(checkoutMessage)
						.setPositiveRes(R.string.myaccount_deleteaccount_title)
						.setPositiveListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								QuatschaApp.getConnectionManager().sendRequest(
										new NoopRequest(connectionHelper, connectionHelper.newTimedRequestId()));
								// The last two flags make the progress dialog neither
								// indeterminate-cancelable nor dismissible by the user, so only a
								// NoopRequest or ServerInfoRequest response closes it.
								progressDialog = ProgressDialog.show(getActivity(),
										getString(R.string.popup_startup_title),
										getString(R.string.profile_checkingout), false, false);
							}
						}).setNegativeRes(R.string.cancel).show(getFragmentManager(), "");
			}
		});

		LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.deleteaccount_chats);
		// With an empty list the layout simply stays empty.
		List<UserInfo> chatServers = ServerActions.loadServers("", R.xml.chats, false);
		for (UserInfo cui : chatServers) {
			UpgradePaymentOptionView upgradePaymentOptionView = new UpgradePaymentOptionView(getActivity(),
					cui.getAvatarUrl(), 0, null);
			// Each view is checked and then locked, so the user sees every server as included and
			// cannot deselect any.
			upgradePaymentOptionView.setChecked(true);
			upgradePaymentOptionView.keepChecked();

			contentLayout.addView(upgradePaymentOptionView);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so checkoutMessage is refreshed each time the user returns to
		// the screen.
		QuatschaApp.getConnectionManager().sendRequest(
				new ServerInfoRequest(connectionHelper, connectionHelper.newTimedRequestId()));
	}

}
