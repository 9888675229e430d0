/*
 * Shows the last step of a fake-check upload. It reads the picked content from the arguments and
 * previews it when it is an image. It fills in the session user's nickname, age and gender label.
 * The upload button hands that single item to UploadService and closes the activity. When the
 * session has no user, the screen logs out and finishes instead.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.entities.Profile;

import app.billing.AppConfig;
import app.billing.SessionManager;
import app.util.ThumbnailLoader;
import app.util.UiHelper;
import app.base.BaseFragment;

import java.util.ArrayList;

public class FakeCheckFinalFragment extends BaseFragment {

	/**
	 * Owned by this fragment alone: its cache is cleared and the field nulled in onDestroy, so
	 * nothing may use it after destruction.
	 */
	private ThumbnailLoader	imageLoader = new ThumbnailLoader();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_fakecheckfinal, container, false);
		
		// Precondition: the arguments must hold a parcelable under "a.c.content"; the next line
		// dereferences it without a null check.
		final ContentObject content = getArguments().getParcelable("a.c.content");
		if( content.isImage() ) {
			ImageView profilePreview = (ImageView)rootView.findViewById(R.id.fakecheck_preview);
			content.isLocal = true;
			imageLoader.loadInto(content, profilePreview, 0, false);
		}
		
		TextView uploadSuperText = (TextView)rootView.findViewById(R.id.fakecheck_super);
		// The format placeholder of the ongoing-text resource is filled with AppConfig.gcmSenderId
		// turned into a string.
		uploadSuperText.setText(""+String.format(getString(R.string.editprofile_fakecheck_ongoing1), ""+AppConfig.gcmSenderId));
		
		Profile user = SessionManager.getInstance().getUser();
		// Without a session user the method logs out, finishes the activity and returns the bare
		// view, so the user texts and the upload listener are never set.
		if( user == null ) {
			UiHelper.logout(getActivity(), true);
			getActivity().finish();
			return rootView;
		}
		
		TextView personalInfo1 = (TextView)rootView.findViewById(R.id.fakecheck_userinfo1);
		personalInfo1.setText(user.getNickname());
		
		TextView personalInfo2 = (TextView)rootView.findViewById(R.id.fakecheck_userinfo2);
		// The age goes into the years resource as text, then a comma and the gender label are
		// appended; for age 30 the result is the formatted years text for "30", then ", " and the
		// label.
		personalInfo2.setText(String.format(getString(R.string.editprofile_fakecheck_years), ""+user.getAge())+ ", "+user.getGenderLongLabel());
		
		rootView.findViewById(R.id.fakecheck_upload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UploadService.class);
				// The list holds exactly the one previewed item and is passed to the service under
				// "a.c.ucontent".
				ArrayList<ContentObject> pics = new ArrayList<ContentObject>(1);
				pics.add(content);
				intent.putExtra("a.c.ucontent", pics);
				// A started service keeps running after the activity finishes on the next line, so
				// the upload outlives this screen.
				getActivity().startService(intent);
				getActivity().finish();
				AppConfig.pageCount = 2;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any failure while clearing the cache is swallowed, so destruction still completes and
		// the loader is still nulled.
		try {
			imageLoader.clearCache();
		} catch (Exception e) {
		}
		imageLoader = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
