/*
 * Shows one media item full screen. It inflates a detail layout and gives the image view the
 * fragment's thread handler. When the arguments carry a MediaItem under "a.c.content", it sizes
 * the view to the display and loads the item with its rotate count.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.util.UiHelper;

import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ContentImageFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_chooseugccontentdetail, container, false);
		
		QuatschaImageView fullImage = (QuatschaImageView) v.findViewById(R.id.choosecontentdetail_pic);
		fullImage.setThreadHandler(threadHandler);

		MediaItem ugc = (MediaItem) getArguments().getSerializable("a.c.content");
		
		// Without an item, the inflated layout is returned with nothing loaded.
		if (ugc != null) {
			fullImage.setImageFitType(4);
			// Display height and width are given to the view before load is called.
			fullImage.setInitialHeight(UiHelper.getDisplayHeight(getActivity()));
			fullImage.setInitialWidth(UiHelper.getDisplayWidth(getActivity()));
	
			fullImage.setRotateCount(ugc.count);
			fullImage.load(ugc.getLevel(), ugc.getType(), -1);
		}
		return v;
	}

}
