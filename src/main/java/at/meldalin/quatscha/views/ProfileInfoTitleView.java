/*
 * Heading row for a profile section, with a title, an optional subtitle and an optional info line.
 * setTitle hides the subtitle and setTitleAndSubtitle shows it. The info line starts hidden, only
 * setTitleInfo reveals it, and no method here hides it again.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class ProfileInfoTitleView extends LinearLayout {
  private TextView titleView;
  private TextView subtitleView;
  private TextView titleInfoView;

  public ProfileInfoTitleView(Context context) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
    // Top padding uses element_margin and bottom padding element_margin_half; the sides stay zero.
    int marginvert = getResources().getDimensionPixelSize(R.dimen.element_margin);
    int marginvert_half = getResources().getDimensionPixelSize(R.dimen.element_margin_half);
    setPadding(0, marginvert, 0, marginvert_half);
    View view = LayoutInflater.from(context).inflate(R.layout.view_profileinfotitle, this);
    titleView = (TextView)view.findViewById(R.id.pit_title);
    subtitleView = (TextView)view.findViewById(R.id.pit_subtitle);
    titleInfoView = (TextView)view.findViewById(R.id.pit_titleinfo);
    // Hidden until setTitleInfo is called, so a title without info takes no extra line.
    titleInfoView.setVisibility(GONE);
  }

  public void setTitleAndSubtitle(String title, String subtitle) {
    titleView.setText(title);
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(VISIBLE);
  }

  public void setTitle(String title) {
    titleView.setText(title);
    subtitleView.setVisibility(GONE);
  }

  public void setTitleInfo(String titleInfo) {
    titleInfoView.setVisibility(VISIBLE);
    titleInfoView.setText(titleInfo);
  }
}
