/*
 * Shows a news card of profiles that visited, with a count-based title, a relative timestamp and a
 * grid of PeopleListItem views. The constructor inflates the layout and wires the action button to
 * start HomeActivity with a position extra and FLAG_ACTIVITY_CLEAR_TOP. setVisitors clears and
 * rebuilds the whole grid on every call, so it can be called again on a reused view.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.model.NewsItem;
import app.util.UiHelper;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;

public class NewsVisitorsView extends LinearLayout {
    private TextView timeView;
    private TextView titleView;
    private LinearLayout userList;


    public NewsVisitorsView(final Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.view_newsvisitors, this);
        this.setOrientation(VERTICAL);
        titleView = (TextView) contentView.findViewById(R.id.visitors_title);
        timeView = (TextView) contentView.findViewById(R.id.visitors_time);
        userList = (LinearLayout) contentView.findViewById(R.id.visitors_userlist);

        contentView.findViewById(R.id.visitors_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, HomeActivity.class);
                i.putExtra("a.c.homepos", 14);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        });
    }

    /**
     * context must be an Activity, and a BaseActivity for the item click, because it is cast to
     * both. userCount only chooses the title text while users drives the grid, so the two values
     * can differ.
     */
    public void setVisitors(final Context context, Handler handler, NewsItem newsItem, int userCount, final Profile[] users) {
        if (userCount > 1) {
            titleView.setText(UiHelper.fromHtmlCompat(getResources().getString(R.string.news_title_more, userCount)));
        } else
            titleView.setText(R.string.news_title_one);

        userList.removeAllViews();
        int numColumns = context.getResources().getInteger(R.integer.peoplelist_columncount);
        int spacing = (int) context.getResources().getDimension(R.dimen.peoplelistitem_spacing);
        int margin = (int) context.getResources().getDimension(R.dimen.peoplelistitem_margin);

        final Activity activity = (Activity) context;
        // width is the PeopleListItem content width and width2 is the cell width; both subtract
        // gutters from the display width and divide by numColumns. With a 1080 display, 3 columns,
        // spacing 10 and margin 8: width2 = (1080 - 36) / 3 = 348, and width = (1080 - 84) / 3 =
        // 332.
        int width = ((UiHelper.getDisplayWidth((Activity) context) - (((numColumns - 1) * spacing) + (2 * margin * numColumns) + 2 * margin)) / numColumns);
        int width2 = ((UiHelper.getDisplayWidth((Activity) context) - (((numColumns - 1) * spacing) + 2 * margin)) / numColumns);

        // Each chunk of numColumns items goes into its own row in userList. 7 users in 3 columns
        // give rows of 3, 3, 1; the break ends the last partial row.
        userList.setOrientation(VERTICAL);
        for(int i = 0; i < users.length; i+=numColumns) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            userList.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for(int j = 0; j < numColumns; j++) {

                if(i + j >= users.length) {
                    break;
                }

                final Profile p = users[i + j];
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width2, LayoutParams.WRAP_CONTENT);
                // The first cell gets a left margin, the last cell a right margin and inner cells
                // a right spacing. A full row of 3 therefore sums to 8 + 3 * 348 + 2 * 10 + 8 =
                // 1080.
                ll.setMargins(j == 0 ? margin : 0, 0, j == numColumns - 1 ? margin : spacing, 0);

                final PeopleListItem item = new PeopleListItem(activity, handler, width, 8);
                item.bind(p, false);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The freemium check runs before anything opens, and profiles with a user
                        // id of 0 or less are never opened.
                        if (!UiHelper.checkFreemiumFeature(8, context, ((BaseActivity)context).getSupportFragmentManager()))
                            return;

                        if(item.getUser().getUserId() > 0)
                            UiHelper.openProfile(context, item.getUser().getUserId());
                    }
                });
                row.addView(item, ll);
            }
        }


        // The relative time uses minute resolution and switches to an absolute date once the
        // timestamp is more than a week old.
        timeView.setText(DateUtils.getRelativeDateTimeString(context, newsItem.timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
    }
}
