/*
 * A clickable navigation-drawer row built from XML attributes: an icon, a title and a counter
 * badge whose background color comes from an attribute. The badge starts hidden, and setCounter
 * shows it with a number.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class LeftDrawerItemView extends RelativeLayout {
   public LeftDrawerItemView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   @SuppressLint("SetTextI18n")
   public void setCounter(int cnt) {
	   TextView txtNew = ((TextView)findViewById(R.id.leftdrawer_new));
	   txtNew.setText(cnt + "");
	   txtNew.setVisibility(cnt > 0 ? View.VISIBLE : View.INVISIBLE);
   }
   public LeftDrawerItemView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Indexes 0 (icon), 1 (counter color) and 2 (title) must match the order of
      // R.styleable.LeftDrawerItemView.
      final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LeftDrawerItemView, 0, 0);
      String title = null;
      int counterColor;
      Drawable icon;
      try {
         title = a.getString(2);
         icon = a.getDrawable(0);
         counterColor = a.getColor(1, getResources().getColor(R.color.darkgrey));
      } finally {
         // Recycling in finally returns the typed array even when reading an attribute throws.
         a.recycle();
      }
      // Makes the row take touches and focus so that the selector background set below can show
      // its pressed and focused states.
      setClickable(true);
      setFocusable(true);

      LayoutInflater vi = LayoutInflater.from(context);
      // With this as the root, inflate returns this, so the background and lookups below apply to
      // the row itself.
      RelativeLayout c = (RelativeLayout) vi.inflate(R.layout.view_leftdrawer_item, this);
      c.setBackgroundResource(R.drawable.nd_drawer_selector);

      ImageView img = (ImageView) c.findViewById(R.id.leftdrawer_img);
      img.setImageDrawable(icon);

      TextView tv = (TextView) c.findViewById(R.id.leftdrawer_text);
      tv.setText(title);

      TextView txtNew = (TextView) c.findViewById(R.id.leftdrawer_new);
      ((GradientDrawable) txtNew.getBackground()).setColor(counterColor);
      txtNew.setVisibility(View.INVISIBLE);
   }
}
