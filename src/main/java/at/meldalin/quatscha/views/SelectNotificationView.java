/*
 * Wraps a layout that holds a single on/off toggle and reports each change of its checked state to
 * one optional listener. The toggle is looked up and wired in inflateLayout, which the constructor
 * calls, so the toggle exists before setNotificationChecked can reach it. Setting the checked
 * state from code goes through the same change callback, so the listener also hears changes that
 * did not come from the user.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import at.meldalin.quatscha.erotiknd.R;

public class SelectNotificationView extends RelativeLayout
{
  private NotificationToggleListener toggleListener;
    private CompoundButton toggle;

    public SelectNotificationView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    inflateLayout(context);
  }

  public void inflateLayout(Context context)
  {
      LayoutInflater.from(context).inflate(R.layout.view_selectnotification,this);
      toggle = (CompoundButton) this.findViewById(R.id.selectnotification_toggle);

      toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Changes that happen before a listener is registered are dropped, not queued.
              if(toggleListener != null)
                  toggleListener.onToggled(isChecked);
          }
      });
  }

  public void setNotificaitonToggleListener(NotificationToggleListener toggleListener)
  {
    this.toggleListener = toggleListener;
  }

  public void setNotificationChecked(boolean checked)
  {
      // Before inflation the toggle is null, and the call does nothing.
      if (toggle != null) {
          toggle.setChecked(checked);
      }
  }


  public interface NotificationToggleListener
  {
    void onToggled(boolean checked);
  }
}
