/*
 * Shows one uploaded image on a grey background with a video overlay and an edit overlay that
 * callers can show or hide. Selecting the view switches to the edit overlay and the notification
 * color, and deselecting it restores the grey from the constructor.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.meldalin.quatscha.erotiknd.R;

public class UploadDetailImageView extends RelativeLayout
{
    private ImageView image;
    private View videoOverlay;
    private View editOverlay;

    public UploadDetailImageView(Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        setBackgroundColor(getResources().getColor(R.color.lightgrey));

        View view = inflater.inflate(R.layout.view_uploaddetailimage, this);
        videoOverlay = view.findViewById(R.id.uploaddetail_videooverlay);
        editOverlay = view.findViewById(R.id.uploaddetail_editoverlay);
        image = (ImageView) view.findViewById(R.id.uploaddetail_img);

        // Center crop fills the whole view, and any overflow is cut off.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setVideoOverlayVisible(boolean visible)
    {
        videoOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ImageView getImage()
    {
        return image;
    }

    /**
     * Selected shows the edit overlay on the notification color; unselected hides it and sets the
     * same light grey as the constructor.
     */
    @Override
    public void setSelected(boolean selected)
    {
        if (selected)
        {
            editOverlay.setVisibility(VISIBLE);
            setBackgroundColor(getResources().getColor(R.color.notification));
        }
        else
        {
            editOverlay.setVisibility(View.GONE);
            setBackgroundColor(getResources().getColor(R.color.lightgrey));
        }
    }

}
