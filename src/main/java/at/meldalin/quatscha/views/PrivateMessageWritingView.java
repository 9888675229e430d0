/*
 * A RelativeLayout with the background color that shows a profile picture and a nickname. Both
 * child views are looked up once in initView, and callers then fill them through loadProfilePic
 * and setNickname.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

import app.util.UiHelper;

public class PrivateMessageWritingView extends RelativeLayout {

  private QuatschaImageView profilePicView;
  private TextView nicknameView;

  public PrivateMessageWritingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public void initView(Context context) {
    // The color is set before inflation, and the inflated children are attached to this view as
    // their parent.
    setBackgroundColor(getResources().getColor(R.color.background));
    View root = LayoutInflater.from(context)
        .inflate(R.layout.view_privatemessage_writing, this);
    nicknameView = (TextView) root.findViewById(R.id.pm_writing_nickname);
    profilePicView = (QuatschaImageView) root.findViewById(R.id.pm_writing_profilepic);
  }

  /**
   * The thread handler is set on the image view before setProfileImage requests the picture.
   */
  public void loadProfilePic(Profile profile, Handler threadHandler) {
    profilePicView.setThreadHandler(threadHandler);
    UiHelper.setProfileImage(profile, profilePicView, 1);
  }

  public void setNickname(String nickname) {
    nicknameView.setText(nickname);
  }
}
