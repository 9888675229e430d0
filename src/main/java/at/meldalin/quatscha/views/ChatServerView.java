/*
 * Shows one chat server as an image above a name. setData fills both views from a UserInfo after
 * the constructor has inflated the layout.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;
import app.model.UserInfo;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChatServerView extends LinearLayout
{
    private ImageView chatServerImage;
    private TextView chatServerName;

    public ChatServerView(Context context)
    {
        super(context);
        init(context);
    }

    public void init(Context context)
    {
        setOrientation(LinearLayout.VERTICAL);
        // inflate attaches to this layout and returns it, so the lookups search the inflated
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_chatserver, this);

        chatServerImage = (ImageView) view.findViewById(R.id.chatserver_image);
        chatServerName = (TextView) view.findViewById(R.id.chatserver_name);
    }

    public void setData(UserInfo userInfo)
    {
        // getRank must return a drawable resource id, since setImageResource takes one. The name
        // text is whatever getAvatarUrl returns.
        chatServerImage.setImageResource(userInfo.getRank());
        chatServerName.setText(userInfo.getAvatarUrl());
    }
}
