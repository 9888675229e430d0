/*
 * Edits the details of a batch of content before upload. In the horizontal list, position 0 stands
 * for all items and each later position picks one item. allObject holds the values shown in
 * all-items mode, and selectedObject is the picked item or null; bindDetails refreshes the
 * description, album and profile-picture views from whichever applies. The album comes from the
 * arguments, from the first result of a fetch on resume, or from the chooser dialog. The upload
 * action passes the list to UploadService and closes the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.adapters.UploadDetailAdapter;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.dialogs.AlbumChooserDialog;
import app.dialogs.ConfirmDialogFragment;
import app.base.BaseFragment;
import app.model.ResponseBody;
import app.request.EntityListQueryRequest;
import app.util.UiHelper;
import network.ResponseEvent;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.UploadAlbumChooserView;

import java.util.ArrayList;

public class UploadDetailFragment extends BaseFragment {
	/**
	 * Package-private so DescriptionSavedCallback can write the saved text into it.
	 */
	TextView descriptionView;

	private View profilePicContainer;

	private View hintView;
	private UploadAlbumChooserView albumChooser;
	private CheckBox profilePicCheck;

	/**
	 * Last album applied to the items; while it is null, onResume fetches again.
	 */
	private ResponseBody album;

	// selected = null then all
	ContentObject allObject;
	/**
	 * Changed by list taps; the adapter filter also reads it to pick out the matching entry.
	 */
	ContentObject selectedObject;

	/**
	 * Items being edited, read from the "a.c.ucontent" argument and sent back under the same key
	 * on upload.
	 */
	ArrayList<ContentObject> selectedContents;

	private UploadDetailAdapter adapter;

	/**
	 * In all-items mode with items in different albums, it asks for confirmation before
	 * overwriting; otherwise it opens the chooser directly.
	 */
	private View.OnClickListener albumClickListener = new View.OnClickListener() {

		private void showAlbumChooser() {
			AlbumChooserDialog chooser = new AlbumChooserDialog();
			chooser.setListener(new AlbumChooserDialog.AlbumSelectListener() {
				@Override
				public void onAlbumSelected(ResponseBody album) {
					// Storing the choice in the field also stops onResume from fetching again.
					UploadDetailFragment.this.album = album;
					// The hint is hidden first and shown again only for an unavailable album in
					// server mode 3 or 4.
					hintView.setVisibility(View.GONE);
					if (selectedObject != null) {
						selectedObject.sourceId = album.code;
						selectedObject.mediaFile = album;
						if (album.isUnavailable()) {
							profilePicContainer.setVisibility(View.VISIBLE);
							if (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4) {
								hintView.setVisibility(View.VISIBLE);
							}
						}
						else {
							profilePicContainer.setVisibility(View.GONE);
						}
					}
					else {
						// Writing to every item and to allObject makes allSameAlbum true
						// afterwards; the profile-picture container is not touched in this mode.
						for (ContentObject content : selectedContents) {
							content.sourceId = album.code;
							content.mediaFile = album;
						}
						allObject.sourceId = album.code;
						allObject.mediaFile = album;
						if (album.isUnavailable() && (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4)) {
							hintView.setVisibility(View.VISIBLE);
						}
					}
					albumChooser.setData(album);
				}
			});
			chooser.show(getFragmentManager(), "albumchooser");
		}

		@Override
		public void onClick(View v) {
			if (selectedObject == null && !allSameAlbum()) {
				new ConfirmDialogFragment.ConfirmDialogBuilder().setMessageRes(R.string.uploaddetail_changeallalbum).setPositiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showAlbumChooser();
					}
				}).show(getFragmentManager(), "");
			}
			else {
				showAlbumChooser();
			}
		}
	};

	private View.OnClickListener descriptionClickListener = new DescriptionClickListener(this);

	/**
	 * forAll marks all-items mode, where mismatched descriptions or albums show a placeholder
	 * instead of data's values.
	 */
	private void bindDetails(ContentObject data, boolean forAll) {
		//  description
		if (forAll && !allSameDescription()) {
			// Italic marks placeholder text; DescriptionSavedCallback switches back to normal once
			// text is saved.
			descriptionView.setTypeface(null, Typeface.ITALIC);
			descriptionView.setText(R.string.uploaddetail_diffdesc);
		}
		else if (TextUtils.isEmpty(data.getDescription())) {
			descriptionView.setText(R.string.album_multiselect_desc);
			descriptionView.setTypeface(null, Typeface.ITALIC);
		}
		else {
			descriptionView.setText(data.getDescription());
			descriptionView.setTypeface(null, Typeface.NORMAL);
		}
		// profile pic
		profilePicCheck.setChecked(data.description);
		hintView.setVisibility(View.GONE);
		if (forAll && !allSameAlbum()) {
			albumChooser.showDifferentAlbum();
		}
		else {
			// With no mediaFile, the album view keeps what it showed before.
			if (data.mediaFile != null) {
				albumChooser.setData(data.mediaFile);
				if (data.mediaFile.isUnavailable()) {
					// The container is shown only for a single item; in all-items mode the list
					// tap has already hidden it.
					if (!forAll) {
						profilePicContainer.setVisibility(View.VISIBLE);
					}
					// server modes 3 and 4 show the hint
					if (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4) {
						hintView.setVisibility(View.VISIBLE);
					}
				}
				else {
					profilePicContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Compares each item's sourceId with allObject's; for example, 5 against items 5, 5 and 7
	 * gives false. An empty list gives true.
	 */
	private boolean allSameAlbum() {
		int albumId = allObject.sourceId;

		for (ContentObject object : selectedContents) {
			if (albumId != object.sourceId) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Package-private for DescriptionClickListener; an empty list gives true.
	 */
	final boolean allSameDescription() {
		String description = allObject.getDescription();

		for (ContentObject object : selectedContents) {
			if (!description.equals(object.getDescription())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gives allObject and every item the album as mediaFile and its code as sourceId, so album
	 * must be non-null.
	 */
	private void applyAlbumToAll() {
		allObject.sourceId = (allObject.mediaFile = album).code;

		for (ContentObject object : selectedContents) {
			object.sourceId = (object.mediaFile = album).code;
		}
	}

	/**
	 * The service gets the edited list, and the activity is finished right after the service
	 * starts.
	 */
	private void upload() {
		Intent intent = new Intent(getActivity(), UploadService.class);
		intent.putExtra("a.c.ucontent", selectedContents);
		getActivity().startService(intent);
		getActivity().finish();
	}

	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		// Reply to the fetch started in onResume. The first album in the list becomes the album of
		// every item, and the current mode is rebound. An empty or failed reply leaves album null
		// (unless one was chosen), so the next resume fetches again.
		if ((event.getRequest() instanceof EntityListQueryRequest) && !event.isFailed()) {
			ArrayList<ResponseBody> response = (ArrayList<ResponseBody>) event.getData();

			if (response != null && response.size() > 0) {
				album = response.get(0);

				// Overwrites any album the items already had.
				applyAlbumToAll();
				if (selectedObject == null) {
					bindDetails(allObject, true);
				}
				else {
					bindDetails(selectedObject, false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onPrepareOptionsMenu to run and add the upload action.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_uploaddetail, container, false);

		selectedContents = (ArrayList<ContentObject>) getArguments().getSerializable("a.c.ucontent");

		album = (ResponseBody) getArguments().getSerializable("a.c.album");

		HorizontalListView list = (HorizontalListView) v.findViewById(R.id.uploaddetail_list);
		allObject = new ContentObject();
		// Applied before the first bindDetails so the passed album shows at once.
		if (album != null) {
			applyAlbumToAll();
		}

		list.setAdapter(adapter = new UploadDetailAdapter(getActivity(), UiHelper.dpToPx(96)));
		// The filter matches a null entry while in all-items mode, and otherwise the entry equal
		// to selectedObject.
		adapter.setFilter(new UploadDetailAdapter.ItemPredicate() {
			@Override
			public boolean matches(ContentObject object) {
				if (object == null && selectedObject == null) {
					return true;
				}
				return (selectedObject != null && selectedObject.equals(object));
			}
		});

		adapter.setItems(selectedContents);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the all-items entry, so items are offset by one; position 3
				// selects selectedContents.get(2).
				if (position == 0) {
					selectedObject = null;
					profilePicContainer.setVisibility(View.GONE);

					bindDetails(allObject, true);
				}
				else {
					selectedObject = selectedContents.get(position - 1);
					profilePicContainer.setVisibility(View.VISIBLE);
					bindDetails(selectedObject, false);
				}
				// Redraws the list so the filter reflects the new selection.
				adapter.notifyDataSetChanged();
			}
		});

		descriptionView = (TextView) v.findViewById(R.id.uploaddetail_desc);
		descriptionView.setOnClickListener(descriptionClickListener);

		albumChooser = (UploadAlbumChooserView) v.findViewById(R.id.uploaddetail_album);
		albumChooser.setOnClickListener(albumClickListener);

		// profilepic
		profilePicContainer = v.findViewById(R.id.uploaddetail_asprofilepic);
		// A tap toggles the checkbox and clears the flag on every item, then sets it only on the
		// selected item, so at most one item stays flagged; in all-items mode a tap clears them
		// all.
		profilePicContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profilePicCheck.setChecked(!profilePicCheck.isChecked());
				for (ContentObject object : selectedContents) {
					object.description = false;
				}
				if (selectedObject != null) {
					selectedObject.description = profilePicCheck.isChecked();
				}
			}
		});
		// profilePicCheck and hintView must be found before the initial bindDetails, which uses
		// both.
		profilePicCheck = (CheckBox) v.findViewById(R.id.uploaddetail_asprofilepic_check);
		hintView = v.findViewById(R.id.uploaddetail_hint);

		//set all
		bindDetails(allObject, true);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Empties the adapter so it drops its reference to the list.
			adapter.setItems(null);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The check keeps repeated menu preparation from adding the upload action more than once.
		if (menu.findItem(R.id.menu_upload) == null) {
			MenuItem item = menu.add(0, R.id.menu_upload, 0, R.string.uploaddetail_upload);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setActionView(R.layout.view_uploadaction);
			item.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upload();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (album == null) { // no album passed, so fetch it
			// Repeats on every resume until a fetch succeeds or an album is chosen. The result
			// arrives in onResponse.
			RequestSender.fetchListOrCached(SessionManager.getInstance().getUserId(), true, connectionHelper,
					connectionHelper.newTimedRequestId());
		}
	}

}
