/*
 * Shows one album choice as a horizontal row with the album title and an icon for its access
 * level. Callers set each part through its own setter after construction.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class UgcAlbumChooserView extends LinearLayout
{
    private TextView titleView;
    private ImageView accessLevelIcon;
    
    public UgcAlbumChooserView(Context context)
    {
        super(context);
        
        setOrientation(LinearLayout.HORIZONTAL);
        
        View view = LayoutInflater.from(context).inflate(R.layout.view_ugcalbumchooser, this);
        
        titleView = (TextView) view.findViewById(R.id.album_title);
        accessLevelIcon = (ImageView) view.findViewById(R.id.album_accesslevel);
    }
    
    /**
     * Level 3 shows the public icon and level 1 the private icon. Any other value leaves the icon
     * as it was, either the layout default or the icon from an earlier call.
     */
    public void setAccessLevel(int accessLevel)
    {
        switch (accessLevel)
        {
            case 3:
            {
                accessLevelIcon.setImageResource(R.drawable.images_privacy_public);
                break;
            }
            case 1:
            {
                accessLevelIcon.setImageResource(R.drawable.images_privacy_private);
                break;
            }
        }
    }
    
    /**
     * The title is shown exactly as given, with no formatting.
     */
    public void setTitle(String title)
    {
        titleView.setText(title);
    }

}
