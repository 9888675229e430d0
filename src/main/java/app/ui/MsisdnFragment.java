/*
 * Shows one button whose label and tint depend on the SIM operator code. A click finishes the host
 * activity with result 1234 when the inherited mode is 4, otherwise with 1235. When the device is
 * on Wi-Fi, a dialog first offers to open the Wi-Fi settings; accepting it sets the same result
 * and finishes the activity, and declining leaves the user on this screen.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.AppConfig;
import app.dialogs.ConfirmDialogFragment;
import app.base.BaseFormFragment;

public class MsisdnFragment extends BaseFormFragment {


	/**
	 * Checks only the active network. With no active network, getActiveNetworkInfo gives null and
	 * the result is false.
	 */
	private boolean isOnWifi() {
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		boolean isOnWifi = mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
		return isOnWifi;
	}

	/**
	 * No negative listener is attached here, so "not now" only closes the dialog.
	 */
	private void showWifiDialog() {

		new ConfirmDialogFragment.ConfirmDialogBuilder()
				.setTitleRes(R.string.welcome_wlantitle)
				.setMessageRes(R.string.welcome_wlanmessage)
				.setPositiveRes(R.string.welcome_wlandeactivate)
				.setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent goToSettings = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
						startActivity(goToSettings);

						// Same result-code choice as the button's click handler. For example, mode
						// 4 gives 1234 and any other mode gives 1235.
						if (mode == 4) {
							getActivity().setResult(1234, null);
						} else {
							getActivity().setResult(1235, null);
						}

						getActivity().finish();
						QuatschaApp.trackEvent("welcome", "msisdn_posWLAN", "", 0);
					}
				})
				.setNegativeRes(R.string.welcome_wlannotnow)
				.show(getFragmentManager(), "wlan");
		// Showing the dialog and accepting it are tracked as separate events.
		QuatschaApp.trackEvent("welcome", "msisdn_showWLAN", "", 0);

	}

	public MsisdnFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment



		View rootview = inflater.inflate(R.layout.fragment_cred_msisdn, container, false);
		Button msisdnButton = (Button) rootview.findViewById(R.id.cred_msisdn_action);

		// simOperator must not be null, because a switch on a null String throws
		// NullPointerException.
		String simMccMnc = AppConfig.simOperator;
		// Two codes share the same label. Any code that is not listed keeps the layout's default
		// text and tint.
		switch (simMccMnc) {
			case "23201":
				msisdnButton.setText(R.string.cred_msisdn_a1);
				break;
			case "23203":
				msisdnButton.setText(R.string.cred_msisdn_tmobile);
				ViewCompat.setBackgroundTintList(msisdnButton, ContextCompat.getColorStateList(getContext(), R.color.pinkbutton));

				break;
			case "23205":
			case "23210":
				msisdnButton.setText(R.string.cred_msisdn_3);
				break;
			case "23207":
				msisdnButton.setText(R.string.cred_msisdn_telering);
				ViewCompat.setBackgroundTintList(msisdnButton, ContextCompat.getColorStateList(getContext(), R.color.redbutton));
				break;
		}

		msisdnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On mobile data the activity finishes at once. On Wi-Fi nothing finishes until
				// the dialog's positive button is pressed.
				if (isOnWifi()) {

					showWifiDialog();
				} else {
					if (mode == 4) {
						getActivity().setResult(1234, null);
					} else {
						getActivity().setResult(1235, null);
					}
					getActivity().finish();
				}
			}
		});



		return rootview;
	}


}
