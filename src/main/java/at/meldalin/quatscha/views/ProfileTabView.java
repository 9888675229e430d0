/*
 * A selectable tab that shows a title read from the ProfileTabView styleable, with an underline
 * that is visible only while the tab is selected. Selection is tracked in its own field, and
 * setSelected updates the title color and the underline visibility.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;


public class ProfileTabView extends RelativeLayout {

  private boolean selected;
  private TextView titleView;
  private View lineView;
  private String title;

  public ProfileTabView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProfileTabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Only index 0 of the styleable is read. recycle runs in finally, and initView runs afterwards
    // so the title is available.
    TypedArray a =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfileTabView,
            0, 0);

    try {
      title = a.getString(0);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      a.recycle();
    }
    initView(context);
  }

  public void initView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    setBackgroundResource(R.drawable.profiletab_background);
    View root = inflater.inflate(R.layout.view_profiletab, this);
    titleView = (TextView) root.findViewById(R.id.profiletab_title);
    titleView.setText(title);
    lineView = root.findViewById(R.id.profiletab_line);
  }

  /**
   * Returns this class's own field rather than View's selected state.
   */
  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    if (selected) {
      titleView.setTextColor(getResources().getColor(R.color.text_black));
      lineView.setVisibility(View.VISIBLE);
    } else {
      titleView.setTextColor(getResources().getColor(R.color.text_grey));
      lineView.setVisibility(View.GONE);
    }
    this.selected = selected;
  }

  public void setText(int resId) {
    titleView.setText(resId);
  }
}
