/*
 * Top-level settings menu. Five rows post a ShowFragmentEvent for their sub-screens. The privacy
 * row starts a request chain that onResponse carries on. A good PrivacyRequest answer opens
 * PrivacyDialogFragment; accepted consents go out as a PrivacySettingsRequest. Once that is saved,
 * a profile request for the session user is sent, and its answer copies the photo id onto the
 * session profile. Each request uses connectionHelper with a new timed request id.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.requests.data.PrivacyResponseData;
import at.meldalin.quatscha.views.InAppNotificationView;

import app.billing.ActionCommands;
import app.billing.SessionManager;
import app.dialogs.PrivacyDialogFragment;
import app.request.ConsentItem;
import app.request.PrivacyRequest;
import app.request.PrivacySettingsRequest;
import app.request.ProfileRequest;
import network.ResponseEvent;
import app.base.BaseFragment;
import de.greenrobot.event.EventBus;
import app.events.ShowFragmentEvent;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {

	/**
	 * No arguments are set, so plain construction would be equivalent.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Registers the same tag that the privacy dialog is shown under in onResponse.
		dismissDialog("privacy");
		
		View rootView = inflater.inflate(R.layout.fragment_mainsettings, container, false);
		
		rootView.findViewById(R.id.settings_myaccount).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(MyAccountFragment.class));
			}
		});
		
		rootView.findViewById(R.id.settings_common).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(CommonSettingsFragment.class));
			}
		});
		
		rootView.findViewById(R.id.settings_privatemessages).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(PrivateMessagesSettingsFragment.class));
			}
		});
		
		rootView.findViewById(R.id.settings_notifications).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(NotificationSettingsFragment.class));
			}
		});
		
		rootView.findViewById(R.id.settings_system).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ShowFragmentEvent(SystemSettingsFragment.class));
			}
		});
		
		rootView.findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only records the click.
				QuatschaApp.trackEvent("settings", "privacy_clicked", "", 0);
				// Nothing opens here. The dialog is built in onResponse once this request's
				// answer arrives.
				QuatschaApp.getConnectionManager().sendRequest(new PrivacyRequest(true, connectionHelper, connectionHelper.newTimedRequestId()));
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResponse(ResponseEvent event) {
		
		// The base handling runs first for every event; this method then branches on the type of
		// request that produced the response.
		super.onResponse(event);
		
		if( event.getRequest() instanceof PrivacyRequest ) {
			
			// The data is cast before the response code is checked, so a PrivacyRequest answer
			// must carry PrivacyResponseData.
			PrivacyResponseData prd = (PrivacyResponseData)event.getData();
			
			// Code 100 is the only success code in this method; a success without checkbox data is
			// treated like a failed load.
			if( event.getResponseCode() == 100 && prd.checkBoxes != null ) {
				
				PrivacyDialogFragment pdf = PrivacyDialogFragment.newInstanceWithSettings(prd, true);
				pdf.setListener(new PrivacyDialogFragment.PrivacyListener() {
					
					@Override
					public void onConsentsAccepted(ArrayList<ConsentItem> result) {
						// The answer to this request comes back through onResponse in the
						// PrivacySettingsRequest branch.
						QuatschaApp.getConnectionManager().sendRequest(new PrivacySettingsRequest(result, connectionHelper, connectionHelper.newTimedRequestId()));
						QuatschaApp.trackEvent("settings", "privacy_accepted", "", 0);
					}

					@Override
					public void onCloseRequested() {
						QuatschaApp.trackEvent("settings", "privacy_closed", "", 0);
					}
				});
				// Shown under "privacy", the tag passed to dismissDialog in onCreateView.
				pdf.show(getFragmentManager(), "privacy");
			}
			else {
				InAppNotificationView.InAppNotification.showError(R.string.privacy_notloaded);
			}
		}
		else if( event.getRequest() instanceof PrivacySettingsRequest ) {
			
			if( event.getResponseCode() == 100 ) {
				InAppNotificationView.InAppNotification.showSuccess(R.string.privacy_saved_successful);
				// With no session user the success message still shows, but no profile refresh is
				// requested.
				Profile p = SessionManager.getInstance().getUser();
				if( p != null )
					ActionCommands.requestProfile(p.getUserId(), false, false, connectionHelper, connectionHelper.newTimedRequestId());
			}
			else {
				InAppNotificationView.InAppNotification.showError(R.string.privacy_saved_error);
			}
		}
		else if( event.getRequest() instanceof ProfileRequest ) {
			// Failed profile responses are ignored with no message.
			if( !event.isFailed()) {
				Profile tmpProfile = (Profile)event.getData();
				final Profile profile = SessionManager.getInstance().getUser();
				// Only a response for the current session user is applied, and only its photo id
				// is copied; the other fields of the fetched profile are discarded.
				if( profile != null && tmpProfile.getUserId() == profile.getUserId() ) {
					profile.setPhotoId(tmpProfile.getPhotoId());
				}
			}
		}
	}
}
