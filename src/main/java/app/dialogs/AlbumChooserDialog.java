/*
 * Shows a title-less dialog that hosts an album-picking child fragment and passes on its events. A
 * chosen album goes to the listener given through setListener, and the child's dismiss request
 * closes this dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import at.meldalin.quatscha.erotiknd.R;

import app.model.ResponseBody;
import app.ui.AlbumChooserFragment;

public class AlbumChooserDialog extends DialogFragment
{
	/**
	 * Handed to the child fragment each time the view is created. It must be set before the dialog
	 * is shown, or the child receives null.
	 */
	private AlbumSelectListener listener;

	public AlbumChooserDialog()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	public interface AlbumSelectListener
	{
		void onAlbumSelected(ResponseBody selectedAlbum);
	}

	public void setListener(AlbumSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragmentdialog_ugcalbumchooser, container);

		// After recreation the child manager may already hold the fragment. Reusing it, and adding
		// one only when none exists, keeps a second copy out of the container. The listeners below
		// are reattached either way, so they point at this dialog instance.
		AlbumChooserFragment existing = (AlbumChooserFragment) this.getChildFragmentManager().findFragmentById(R.id.notificationfragment_container);
		AlbumChooserFragment fragment = existing != null ? existing : new AlbumChooserFragment();
		fragment.setDismissListener(new AlbumChooserFragment.AlbumChooserListener()
		{
			@Override
			public void dismiss()
			{
				try
				{
					// Any exception thrown by dismiss is swallowed, so the child's close request
					// never propagates a crash.
					AlbumChooserDialog.this.dismiss();
				}
				catch (Exception ex)
				{
				}
			}
		});

		fragment.setItemSelectedListener(listener);

		if (existing == null)
			this.getChildFragmentManager().beginTransaction().add(R.id.notificationfragment_container, fragment).commit();

		return view;
	}
}
