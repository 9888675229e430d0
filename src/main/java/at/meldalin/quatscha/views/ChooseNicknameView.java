/*
 * Lays out one row showing a member's profile picture, nickname and short profile, inflated from a
 * layout into this RelativeLayout. The constructor inflates the layout and keeps the child views,
 * and bind fills them from a Member; bind only sets values on those kept children, so it can run
 * again on the same view.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.erotiknd.R;

public class ChooseNicknameView extends RelativeLayout {
    private QuatschaImageView profilePic;
    private TextView nicknameView;

    private UserProfileShortView shortProfile;

    public ChooseNicknameView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Four dp of padding above and below, converted to pixels for the current screen density.
        setPadding(0, UiHelper.dpToPx(4), 0, UiHelper.dpToPx(4));

        View v = inflater.inflate(R.layout.view_choosenickname, this);
        profilePic = (QuatschaImageView) v.findViewById(R.id.choosenick_profilepic);
        nicknameView = (TextView) v.findViewById(R.id.choosenick_nickname);
        shortProfile = (UserProfileShortView) v.findViewById(R.id.choosenick_shortprofile);
    }

    public void bind(Member user, Handler threadHandler) {
        // A positive photo id loads that photo directly as a 56dp square, e.g. 112 px at density
        // 2.0; otherwise UiHelper picks the image and the thread handler is not given to the image
        // view.
        if (user.getPhotoId() > 0) {
            profilePic.setThreadHandler(threadHandler);
            profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            profilePic.setInitialHeight((int) (56* QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
            profilePic.setInitialWidth((int) (56*QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
            profilePic.setImageFitType(1);
            profilePic.load(user.getPhotoId(), MultimediaContentType.ProfileImage, -1);
        } else {
            UiHelper.setProfileImage(user, profilePic, 1);
        }
        nicknameView.setText(user.getNickname());
        shortProfile.bindProfile(user.getGender(), user.getAge(), user.getLocationId(), false, false);
    }
}
