/*
 * Renders one activity event as a list teaser. bindEvent fills the category icon, a title with an
 * optional server name, and an interest line, then sets a click that opens the event. The
 * constructor inflates the layout and caches the child views, so bindEvent can be called again on
 * the same instance to rebind it.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.ChatCategoryProvider;
import app.billing.ServerCache;
import androidx.core.content.ContextCompat;
import app.model.ActivityEvent;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class ActivityEventTeaserView extends RelativeLayout {
    private ImageView categoryIcon;
    private TextView titleText, infoText;
    private View separator;

    public ActivityEventTeaserView(Context context) {
        super(context);
        inflateViews(context);
    }

    /**
     * Inflates into this layout itself, so the found views are children of the teaser. It must run
     * before bindEvent, which uses the cached fields.
     */
    public void inflateViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_activityeventteaser, this);
        categoryIcon = (ImageView)view.findViewById(R.id.ae_teaser_cat);
        titleText = (TextView)view.findViewById(R.id.ae_teaser_title);
        infoText = (TextView)view.findViewById(R.id.ae_teaser_info);
        separator = view.findViewById(R.id.ae_teaser_sep);

    }

    @SuppressLint("SetTextI18n")
    public void bindEvent(final ActivityEvent event, boolean selected) {
        // A zero resource id means the category has no icon, so the generic help drawable is shown
        // instead.
        int categoryIconResId = ChatCategoryProvider.getIconForCategory(event.categoryId);
        if (categoryIconResId != 0)
            categoryIcon.setImageResource(categoryIconResId);
        else
            categoryIcon.setImageResource(R.drawable.ic_action_help);

        String serverName = ServerCache.getInstance().getServerName(event.locationId);
        // Example: a title "Party" with server name "Wien" gives "Party [Wien]"; a null or empty
        // name adds nothing.
        String serverNameText = (TextUtils.isEmpty(serverName) ? "" : " [" + serverName + "]");
        titleText.setText(event.title + serverNameText);

        // Type 0 is treated as a pair event with a fixed text per gender flag; any other type is a
        // group event that may also append a count. When both flags or neither flag is set, the
        // "both" text is used.
        if (event.type == 0) {
            if (event.isMale() && event.isFemale()) infoText.setText(R.string.activityevent_interestcount_pairevent_both);
            else if (event.isMale()) infoText.setText(R.string.activityevent_interestcount_pairevent_m);
            else if (event.isFemale()) infoText.setText(R.string.activityevent_interestcount_pairevent_f);
            else infoText.setText(R.string.activityevent_interestcount_pairevent_both);
        } else {

            Resources res = QuatschaApp.getAppContext().getResources();
            String text = "";
            if (event.isMale() && event.isFemale())  text = res.getString(R.string.activityevent_interestcount_groupevent_both);
            else if (event.isMale()) text = res.getString(R.string.activityevent_interestcount_groupevent_m);
            else if (event.isFemale()) text = res.getString(R.string.activityevent_interestcount_groupevent_f);
            else text = res.getString(R.string.activityevent_interestcount_groupevent_both);

            // The count suffix is added only for a positive count. For example, 3 appends a space
            // and the plural string for quantity 3, with 3 passed as its format argument.
            if (event.interestCount > 0) {
                int cnt = event.interestCount;
                text += " " + res.getQuantityString(R.plurals.activityevent_interestcount, cnt, cnt);
            }
            infoText.setText(text);
        }

        // Each bind replaces the previous listener, so a rebound view opens the latest event's id.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.openHomeEvent(getContext(), 0, event.id);
            }
        });

        // Only the selected case changes the background and hides the separator; the unselected
        // case leaves both as they were.
        if (selected) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            separator.setVisibility(View.GONE);
        }
    }
}
