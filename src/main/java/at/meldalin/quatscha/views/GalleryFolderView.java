/*
 * Shows one tile in a gallery picker: an image, a selection icon and a video overlay. When photo
 * is false the tile also shows an album count, name and status bar. Callers load the picture
 * through getImage and toggle the overlay and selection state through the setters.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class GalleryFolderView extends RelativeLayout
{
    private TextView albumCount;
    private TextView albumName;
    private ImageView selectedIcon;
    private ImageView image;
    private View videoOverlay;

    public GalleryFolderView(Context context, boolean photo)
    {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.view_choosegalleryfolder, this);

        albumCount = (TextView) v.findViewById(R.id.choosefolder_albumcount);
        albumName = (TextView) v.findViewById(R.id.choosefolder_albumname);
        View statusBar = v.findViewById(R.id.choosefolder_statusbar);
        selectedIcon = (ImageView) v.findViewById(R.id.choosefolder_selected);
        videoOverlay = v.findViewById(R.id.choosefolder_videooverlay);

        // Photo tiles hide the album status bar, count, name and album picture. After that,
        // setAlbumInfo still sets the texts but they stay hidden.
        if(photo)
        {
            statusBar.setVisibility(GONE);
            albumCount.setVisibility(GONE);
            albumName.setVisibility(GONE);
            v.findViewById(R.id.choosefolder_albumpic).setVisibility(GONE);
        }

        image = (ImageView) v.findViewById(R.id.choosefolder_img);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setVideoOverlayVisible(boolean visible)
    {
        videoOverlay.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAlbumInfo(int count, String name)
    {
        // The count is turned into a String because setText(int) would treat it as a resource id.
        albumCount.setText(count + "");
        albumName.setText(name);
    }

    /**
     * This overloads View.setSelected rather than overriding it. It has three states: icon hidden,
     * icon with the select drawable, and icon with the selected drawable.
     */
    public void setSelected(boolean selected, boolean showAsSelected)
    {
        if(selected)
        {
            selectedIcon.setVisibility(VISIBLE);

            if(showAsSelected)
                selectedIcon.setImageResource(R.drawable.images_selected);
            else
                selectedIcon.setImageResource(R.drawable.images_select);
        }
        else
        {
            selectedIcon.setVisibility(GONE);
        }
    }

    public ImageView getImage()
    {
        return image;
    }
}
