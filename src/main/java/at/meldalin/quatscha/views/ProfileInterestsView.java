/*
 * Compares another profile with the logged-in user's profile. It shows both pictures side by side,
 * a count of common answers and, in the isQU style, the joined list of those answers. Everything
 * is built in bindInterests, which the constructor calls; it inflates the layout into this view
 * and reads the session user.
 */
package at.meldalin.quatscha.views;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import androidx.core.content.ContextCompat;
import app.billing.SessionManager;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

import java.util.List;

public class ProfileInterestsView extends RelativeLayout {
    public ProfileInterestsView(FragmentActivity ctx, Profile p, boolean isqu) {
        super(ctx);

        bindInterests(ctx, p, isqu);
    }

    public void bindInterests(FragmentActivity context, Profile user, boolean isQU) {
        final View v = LayoutInflater.from(context).inflate(R.layout.view_profileuserinterests, this);

        final Profile my = SessionManager.getInstance().getUser();

        QuatschaImageView picOther = (QuatschaImageView) v.findViewById(R.id.profileinterests_pic_other);
        // Each picture gets a main-looper handler and a 120dp square size before UiHelper sets the
        // image.
        picOther.setThreadHandler(new Handler(Looper.getMainLooper()));
        picOther.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picOther.setInitialHeight((int) (120*QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        picOther.setInitialWidth((int) (120*QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        picOther.setImageFitType(1);
        UiHelper.setProfileImage(user, picOther, 1);

        QuatschaImageView picME = (QuatschaImageView) v.findViewById(R.id.profileinterests_pic_me);
        picME.setThreadHandler(new Handler(Looper.getMainLooper()));
        picME.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picME.setInitialHeight((int) (120*QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        picME.setInitialWidth((int) (120*QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        picME.setImageFitType(1);
        UiHelper.setProfileImage(my, picME, 1);


        // Joins the answers into a readable list: [a, b, c] becomes "a, b" + the and-string + "c",
        // [a, b] becomes "a" + the and-string + "b", and a single value stands alone.
        final List<String> values = my.getCommonAnswers(user);
        final StringBuffer search = new StringBuffer();
        if (values.size() > 0) {
            search.append(values.get(0));
            if (values.size() > 1) {
                for (int i = 1; i < values.size() - 1; i++) {
                    search.append(", ");
                    search.append(values.get(i));
                }

                search.append(context.getResources().getString(R.string.profile_attribute_and));
                search.append(values.get(values.size() - 1));
            }
        }

        TextView commoninterests = (TextView) v.findViewById(R.id.profileinterests_text);
        commoninterests.setTextColor(ContextCompat.getColor(context, isQU ? R.color.text_black : R.color.text_blue));

        // With no common answers, the zero text is hidden when either profile has no answers of
        // its own, found by comparing each profile with itself; it stays visible only when both
        // profiles have answers.
        if (values.size() == 0) {
            commoninterests.setText(R.string.commoninterests_zero);

            if (my.getCommonAnswers(my).size() == 0) {
                commoninterests.setVisibility(View.GONE);
            } else if (user.getCommonAnswers(user).size() == 0) {
                commoninterests.setVisibility(View.GONE);
            }
        } else {
            // The plural form and the number shown are both the answer count.
            commoninterests.setText(getResources().getQuantityString(R.plurals.commoninterests, values.size(), values.size()));
        }

        if (isQU) {
            commoninterests.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        TextView commonInterests = (TextView) v.findViewById(R.id.profileinterests_interests);
        commonInterests.setText(search);
        // The joined list is shown only in the isQU style and only when there is something to
        // list.
        commonInterests.setVisibility(isQU && values.size() > 0 ? View.VISIBLE : View.GONE);
    }
}
