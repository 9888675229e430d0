/*
 * Shows a preview tile for one media item: a cropped image, a status bar with like and comment
 * counts, and an optional selection marker. Callers load the picture through getImage and update
 * counts and selection through the setters. Image loading uses the thread handler given to the
 * constructor.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class UgcContentPreviewView extends RelativeLayout
{
    private TextView likeCountView;
    private ImageView likeIcon; 
    private TextView commentCountView;
    private ImageView commentIcon;
    private ImageView selectedIcon;
    private QuatschaImageView image;
    private View statusBar;
 
    public UgcContentPreviewView(Context context, Handler threadHandler)
    {
        super(context);
        
        View view = LayoutInflater.from(context).inflate(R.layout.view_ugccontentpreview, this);
        
        likeCountView = (TextView) view.findViewById(R.id.mcpreview_likecount);
        likeIcon = (ImageView) view.findViewById(R.id.mcpreview_likepic);
        commentCountView = (TextView) view.findViewById(R.id.mcpreview_commentcount);
        commentIcon = (ImageView) view.findViewById(R.id.mcpreview_commentpic);
        selectedIcon = (ImageView) view.findViewById(R.id.mcpreview_selected);
        statusBar = view.findViewById(R.id.mcpreview_statusbar);
        
        image = (QuatschaImageView) view.findViewById(R.id.mcpreview_img);
        image.setThreadHandler(threadHandler);
        // Center crop fills the tile completely, and any overflow of the picture is cut off.
        image.setImageFitType(1);
        image.setOScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    
    /**
     * Each count and its icon appear only when the count is above zero. The status bar is hidden
     * only when both counts are exactly zero. For example, setCounts(4, 0) shows the bar with only
     * the like count, and setCounts(0, 0) hides the bar.
     */
    @SuppressLint("SetTextI18n")
	public void setCounts(int likes, int comments)
    {
        if (likes > 0)
        {
            likeCountView.setVisibility(View.VISIBLE);
            likeCountView.setText("" + likes);
            likeIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            likeCountView.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
        }
        if (comments > 0)
        {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText("" + comments);
            commentIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            commentCountView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        
        if (likes == 0 && comments == 0)
        {
        	statusBar.setVisibility(View.GONE);
        }
        else
        {
        	statusBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * enabled controls whether the marker is shown at all; selected only picks its image. A call
     * with enabled false ignores selected.
     */
    public void setSelectedState(boolean enabled, boolean selected)
    {
        if (enabled)
        {
            selectedIcon.setVisibility(View.VISIBLE);
            if (selected)
            {
                selectedIcon.setImageResource(R.drawable.images_selected);
            }
            else
            {
                selectedIcon.setImageResource(R.drawable.images_select);
            }
        }
        else
        {
            selectedIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Callers load the picture into this view; it already has the thread handler, the fit type and
     * the crop settings.
     */
    public QuatschaImageView getImage()
    {
        return image;
    }

}
