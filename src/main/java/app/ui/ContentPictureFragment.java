/*
 * Shows one content picture: the view is inflated, a ContentObject is read from the arguments
 * under a.c.content, and a ThumbnailLoader fills the image view with it; onDestroy clears the
 * loader's cache and drops the loader.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;

import app.util.ThumbnailLoader;
import app.base.BaseFragment;

public class ContentPictureFragment extends BaseFragment {

    private ThumbnailLoader loader = new ThumbnailLoader();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choosegallerycontentdetail, container, false);

        ImageView pic = (ImageView) rootView.findViewById(R.id.choosecontentdetail_pic);



        // Arguments must have been set before the view is created, because getArguments() is
        // dereferenced directly; a missing content entry just leaves the image empty.
        ContentObject content = getArguments().getParcelable("a.c.content");
        if (content != null) {
            loader.loadInto(content, pic, 0, false);
        }




        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while clearing the cache is swallowed so destruction always completes.
        try {
            loader.clearCache();
        } catch (Exception ignored) {
        }
        loader = null;

    }

}
