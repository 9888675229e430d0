/*
 * Runs a user-type step, either during registration or when filling in a profile, and sends the
 * chosen profile attributes to the server. AttributeChangedEvent values are stored as overrides on
 * the session user. sendProfile builds a SparseArrayRequest from those overrides and then resets
 * them. onResponse copies the accepted entries into the user's attributes, finishes the activity
 * and opens home. The fragment registers on the default EventBus in onCreate and unregisters in
 * onDestroy, and SessionEvent and UserProfileAttributeFinishEvent rebind the chooser to the
 * current session user.
 */
package app.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import app.events.AttributeChangedEvent;
import app.events.SessionEvent;
import app.events.UserProfileAttributeFinishEvent;
import app.model.Category;
import app.request.SparseArrayRequest;
import app.util.BitmapLoader;
import app.util.ThumbnailLoader;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;
import at.meldalin.quatscha.views.RoundedImageView;
import network.ResponseEvent;

import java.util.Iterator;
import java.util.List;

public class RegisterUserTypeFragment extends BaseFragment {
	private ProfileUserTypeChooserView chooser;
	private TextView title;
	private BulbView bulb;
	private LinearLayout contentList;
	private View nextButton;
	private RoundedImageView profilePic;
	private ProgressDialog progressDialog;
	private ThumbnailLoader imageLoader;
	/**
	 * Read from the "a.c.fillprof" argument in onCreate and false when absent. When true it
	 * switches every tracking category from "fillusertype_reg" to "fillusertype" and hides the
	 * profile picture and the next button.
	 */
	private boolean fillProfile;

	private void populateProfileTypes() {
		// Appends the section views of each returned category to contentList. A null list adds
		// nothing.
		List<Category> sections = ProfileSectionViews.getSectionsFor(2);
		if (sections != null) {
			Iterator localIterator = sections.iterator();
			while (localIterator.hasNext()) {
				Category section = (Category) localIterator.next();
				ProfileSectionViews.addSectionViews(getActivity(), getFragmentManager(), contentList, 
						section, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
			}
		}
	}

	private void sendProfile() {
		// The dialog stays up until onResponse or onDestroy dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.register_finishing));
		QuatschaApp
				.getConnectionManager()
				.sendRequest(new SparseArrayRequest(SessionManager.getInstance().getUser().getOverrides(), 
						connectionHelper, connectionHelper.newTimedRequestId()));
		// The overrides are reset right after the request is built from them, so edits made
		// afterwards go into a fresh override set.
		SessionManager.getInstance().getUser().initOverrides();
	}

	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		// Only SparseArrayRequest responses are handled here; any other response gets only the
		// base class handling.
		if ((event.getRequest() instanceof SparseArrayRequest)) {
			try {
				// Any exception from dismissing is swallowed so that the finish-and-navigate steps
				// below still run.
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
			}
			if (event.isFailed()) {
				UiHelper.showResponseError(event, getString(R.string.profile_saved_error));
				if (fillProfile) {
					QuatschaApp.trackEvent("fillusertype", "error", "", 0);
				} else {
					QuatschaApp.trackEvent("fillusertype_reg", "error", "", 0);
				}
			} else {
				// On success every entry of the sent request is written into the user's
				// attributes. For example, entries {5 → "a"} set attribute 5 to "a".
				if (((SparseArrayRequest)event.getRequest()).entries != null) {
					SparseArray<Object> tmp = ((SparseArrayRequest)event.getRequest()).entries;
					for (int i = 0; i < tmp.size(); i++) {
						int key = tmp.keyAt(i);
						SessionManager.getInstance().getUser().putAttribute(key, tmp.get(key));
					}
				}
				if (fillProfile) {
					QuatschaApp.trackEvent("fillusertype", "okay", "", 0);
				} else {
					QuatschaApp.trackEvent("fillusertype_reg", "okay", "", 0);
				}
			}
			// Failure and success both end here: the activity is finished and home is opened, so a
			// failed save still leaves this screen.
			getActivity().finish();
			UiHelper.openHome(getActivity());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no session user yet, a progress dialog is shown; the SessionEvent handler dismisses
		// it.
		if (SessionManager.getInstance().getUser() == null)
			progressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getText(R.string.register_finishing));
		
		// Pairs with the unregister in onDestroy.
		de.greenrobot.event.EventBus.getDefault().register(this);
		
		if ((getArguments() != null)) {
			this.fillProfile = getArguments().getBoolean("a.c.fillprof", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_registerusertype, container, false);
		profilePic = ((RoundedImageView)root.findViewById(R.id.registerut_profilepic));
		profilePic.setThreadHandler(threadHandler);
		profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Converts 120 dp to pixels, so a display density of 2.0 gives 240 px for both height and
		// width.
		profilePic.setInitialHeight((int) (120.0F * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
		profilePic.setInitialWidth((int) (120.0F * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
		profilePic.setImageFitType(1);
		// The picture source is chosen in order: the stored "ppu" URL if it is non-empty, else the
		// pending upload's thumbnail, else the user's own profile image.
		String profileImgUrl = AppConfig.getPrefs().getString("ppu", "");
		if (!TextUtils.isEmpty(profileImgUrl)) {
			new BitmapLoader(profileImgUrl, new BitmapLoader.OnBitmapLoadedListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					if (bitmap != null)
						profilePic.setImageBitmap(bitmap);
				}
			});
		} else {
			ContentObject pendingUpload = SessionManager.getInstance().getPendingUpload();
			if (pendingUpload != null) {
				imageLoader = new ThumbnailLoader();
				imageLoader.loadInto(pendingUpload, profilePic, getResources()
						.getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
				SessionManager.getInstance().setPendingUpload(pendingUpload);
			} else {
				UiHelper.setProfileImage(SessionManager.getInstance().getUser(), profilePic, 2);
			}
		}
		View filltext = root.findViewById(R.id.registerut_filltext);
		if (fillProfile) {
			filltext.setVisibility(View.VISIBLE);
			profilePic.setVisibility(View.GONE);
		} else {
			filltext.setVisibility(View.GONE);
		}
		bulb = ((BulbView)root.findViewById(R.id.registerut_bulb));
		title = ((TextView)root.findViewById(R.id.registerut_title));
		chooser = ((ProfileUserTypeChooserView)root.findViewById(R.id.registerut_chooser));
		chooser.init(getActivity(), true, SessionManager.getInstance().getUser());
		chooser.setChooseListener(new ProfileUserTypeChooserView.ChooseListener() {
			@Override
			public void onTypeChosen(int paramInt) {
				// The layout switch happens only while contentList is still hidden, so only the
				// first chosen type reveals the attribute list and the send button. contentList is
				// assigned further down, before any choice can fire this listener.
				if (contentList.getVisibility() == View.GONE) {
					bulb.setText(R.string.registerusertype_hint2);
					bulb.setDirection(BulbView.BulbDirection.BOTTOM.ordinal());
					title.setVisibility(View.GONE);
					profilePic.setVisibility(View.GONE);
					contentList.setVisibility(View.VISIBLE);
					chooser.applyTopMargin();
					nextButton.setVisibility(View.GONE);
					// The send button gets its click handler only once a type has been chosen.
					View send = root.findViewById(R.id.registerut_send);
					send.setVisibility(View.VISIBLE);
					send.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							sendProfile();
							if (fillProfile) {
								QuatschaApp.trackEvent("fillusertype", "send", "", 0);
							} else {
								QuatschaApp.trackEvent("fillusertype_reg", "send", "", 0);
							}
						}
					});
					if (fillProfile) {
						QuatschaApp.trackEvent("fillusertype", "typeselected", "", 0);
					} else {
						QuatschaApp.trackEvent("fillusertype_reg", "typeselected", "", 0);
					}
				}
			}
		});

		contentList = ((LinearLayout)root.findViewById(R.id.registerut_contentlist));
		chooser.setAttributeViewGroup(contentList);
		chooser.setChangeImmediatley(true);

		nextButton = root.findViewById(R.id.registerut_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Sends whatever overrides exist without a type choice; it is tracked as "skip".
				sendProfile();
				if (fillProfile) {
					QuatschaApp.trackEvent("fillusertype", "skip", "", 0);
				} else {
					QuatschaApp.trackEvent("fillusertype_reg", "skip", "", 0);
				}
			}
		});
		if (fillProfile) {
			nextButton.setVisibility(View.GONE);
		}
		
		// Sections are built here only when both the section data and a user exist.
		// populateProfileTypes also runs on UserProfileAttributeFinishEvent.
		if (ProfileSectionViews.getSections() != null) {
			if (SessionManager.getInstance().getUser() != null) {
				populateProfileTypes();
				SessionManager.getInstance().getUser().initOverrides();
			}
		}
		return root;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Failures while clearing the thumbnail cache are ignored, and the loader is dropped
		// either way.
		if (imageLoader != null) {
			try {
				imageLoader.clearCache();
			} catch (Exception e) {
			}
			imageLoader = null;
		}
		try {
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		progressDialog = null;
		// After this unregister, none of the event handlers below run for this fragment.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}
	
	@SuppressWarnings("unused")
	public void onEvent(AttributeChangedEvent attributeChangedEvent) {
		// Delivered by EventBus on the posting thread. Each change is kept as an override keyed by
		// attribute id, and sendProfile later sends these overrides. Needs a non-null session
		// user.
		SessionManager.getInstance().getUser().putOverride(attributeChangedEvent.attributeId, attributeChangedEvent.value);
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(UserProfileAttributeFinishEvent userProfileAttributeFinishEvent) {
		Logger.logInfo("registerusertypefragment UserProfileAttributeFinishEvent");
		// Rebinds the chooser, resets the overrides and appends the section views for the
		// refreshed user.
		chooser.setUser(SessionManager.getInstance().getUser());
		SessionManager.getInstance().getUser().initOverrides();
		populateProfileTypes();
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(SessionEvent loginEvent) {
		Logger.logInfo("registerusertypefragment LoginEvent");
		// Rebinds the chooser to the session user after a session change and resets its overrides.
		chooser.setUser(SessionManager.getInstance().getUser());
		SessionManager.getInstance().getUser().initOverrides();
		try {
			// Closes the dialog that onCreate opened when no user existed yet.
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}
}
