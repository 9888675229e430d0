/*
 * Lists the albums of the signed-in user in a ListView and reports the album the user taps. Each
 * resume requests the list through RequestSender for the session's user id, and a successful
 * EntityListQueryRequest response fills the adapter. A tap calls the dismiss listener first and
 * then the album-select listener; the host sets both through the setters, and either may be unset.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.AccessLevelAdapter;
import app.base.BaseFragment;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.dialogs.AlbumChooserDialog;
import app.model.ResponseBody;
import app.request.EntityListQueryRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.erotiknd.R;
import network.ResponseEvent;

import java.util.ArrayList;

/**
 * Choose album
 *
 */
public class AlbumChooserFragment extends BaseFragment
{
	/**
	 * Created in onCreateView; onResponse uses it, so responses need the view to exist.
	 */
	private AccessLevelAdapter adapter;

	private AlbumChooserDialog.AlbumSelectListener itemSelectedListener;
	private AlbumChooserListener listener;

	private void loadAlbums()
	{
		int myid = SessionManager.getInstance().getUserId();
		// Each load takes a fresh timed request id from the connection helper.
		RequestSender.fetchListOrCached(myid, true, connectionHelper, connectionHelper.newTimedRequestId());
	}

	@Override
	public void onResponse(ResponseEvent e)
	{
		super.onResponse(e);
		// A failed response shows an error and returns before the request type is checked.
		if (e.isFailed())
		{
			UiHelper.showResponseError(e);
			return;
		}
		if (e.getRequest() instanceof EntityListQueryRequest)
		{
			// Unchecked cast: this response must carry an ArrayList of ResponseBody.
			adapter.setItems((ArrayList<ResponseBody>) e.getData());

			return;
		}


	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_ugcalbumchooser, container, false);

		// Adding
		View add = v.findViewById(R.id.achooser_add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens album management instead of choosing an album.
				UiHelper.openUgcAlbumManage(getActivity());
			}
		});

		// Cancel click
		v.findViewById(R.id.albumchooser_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked)
			{
				// Without a dismiss listener, cancel does nothing.
				if (listener != null)
				{
					listener.dismiss();
				}
			}
		});

		// Setup adapter for the list
		adapter = new AccessLevelAdapter(getActivity());

		ListView listview = (ListView) v.findViewById(R.id.achooser_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
				// The album is read from the adapter before either listener runs.
				ResponseBody album = adapter.getItem(position);
				if (listener != null)
				{
					listener.dismiss();
				}

				// The selection is reported after the dismiss call, and only if a select listener
				// was set.
				if (itemSelectedListener != null)
					itemSelectedListener.onAlbumSelected(album);
			}
		});

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// load album data
		this.loadAlbums();
	}

	/**
	 * Set by the host; while unset, taps only dismiss.
	 */
	public void setItemSelectedListener(AlbumChooserDialog.AlbumSelectListener itemSelectedListener)
	{
		this.itemSelectedListener = itemSelectedListener;
	}

	public void setDismissListener(AlbumChooserListener listener)
	{
		this.listener = listener;
	}

	public interface AlbumChooserListener
	{
		public void dismiss();
	}

}
