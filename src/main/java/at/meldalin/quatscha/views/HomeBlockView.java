/*
 * Builds a collapsible block. Its header shows a zero-padded number or an icon, a title and an
 * expand/collapse switch, and sits above a body that callers fill through addElement. Tapping the
 * header toggles the body's visibility, and isExpanded reads that visibility back as the only
 * expanded state. Expanding asks the HomeFragment passed to the constructor to adjust scrolling
 * after a short delay. The static maxNumber is shared by all instances and sets the padding width
 * of every number, so it must be set before blocks are constructed.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import app.ui.HomeFragment;

public class HomeBlockView extends LinearLayout {
	private TextView numberView;
	private TextView titleView;
	private ImageView iconView;
	private ImageView switchView;
	private RelativeLayout header;
	public LinearLayout body;
	private HomeFragment listener;
	private int index;
	
	/**
	 * Counts decimal digits by dividing by ten until the value reaches zero, e.g. 120 → 12 → 1 → 0
	 * gives 3. Zero is special-cased to 1, and a negative number yields 0 because the loop never
	 * runs.
	 */
	static int digitCount(final int number) {
        if (number == 0) {
            return 1;
        }
        int count = 0;
        int value = number;
        while (value > 0) {
            value = value / 10;
            ++count;
        }
        return count;
    }
	
	static int maxNumber = 2;
	/**
	 * Clamping to at least 2 keeps negative values out, whose digitCount would be 0.
	 */
	public static void setMaxNumber(int number) {
		maxNumber = number;
		if (maxNumber < 2) maxNumber = 2;
	}
	
	public void addElement(View v, boolean isFirst) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin;
		if(v instanceof Button) {
			margin = getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
		} else {
			margin = getResources().getDimensionPixelSize(R.dimen.element_margin_half);
		}
		// Buttons get a quarter side margin and other views a half, but side margins apply only
		// when isFirst is true. Every element gets a quarter bottom margin.
		int side = isFirst ? margin : 0;
		int bottom = getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
		
		p.setMargins(side, 0, side, bottom);
		
		body.addView(v, p);
	}
	
	public HomeBlockView(final Context c, final HomeFragment listener, final int number, final String text, final int backgroundColor, final int icon, final int index) {
		super(c);
		// index is assigned before init because init already logs the created_ event with it.
		this.index = index;
		init(c);
		setNumber(number);
		setText(text);
		setBackground(backgroundColor);
		setIcon(icon);
		
		this.listener = listener;
	}
	
	public void collapse() {
		body.setVisibility(GONE);
		switchView.setImageResource(R.drawable.nd_light_navigation_expand);
	}
	
	public void expand() {
		body.setVisibility(VISIBLE);
		switchView.setImageResource(R.drawable.nd_light_navigation_collapse);

        // adjustScroll runs on the main thread 100 ms after the body becomes visible. The listener
        // is read only then, so it must be set by that time.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                listener.adjustScroll(HomeBlockView.this);

            }
        };

        mainHandler.postDelayed(myRunnable, 100);
	}

	public void init(Context c) {
		LayoutInflater.from(c).inflate(R.layout.view_homeblock, this);
    	this.setOrientation(VERTICAL);
		numberView = (TextView) findViewById(R.id.homeblock_number);
		titleView = (TextView) findViewById(R.id.homeblock_text);
		iconView = (ImageView) findViewById(R.id.homeblock_icon);
		switchView = (ImageView) findViewById(R.id.homeblock_switch);
		body = (LinearLayout) findViewById(R.id.homeblock_body);
		header = (RelativeLayout) findViewById(R.id.homeblock_header);
		header.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				if(isExpanded()) {
					collapse();
				} else {
					expand();
                    QuatschaApp.trackEvent("hometeaser", "expand_" + HomeBlockView.this.index, "", 0L);
				}
				
			}
		});

        QuatschaApp.trackEvent("hometeaser", "created_" + index, "", 0L);
		
		collapse();
		
	}
	
	public boolean isExpanded() {
		return (body.getVisibility() == View.VISIBLE);
	}
	
	// Subtracting 0x01000000 wraps around to adding the opaque alpha byte 0xff000000
	public void setBackground(int c) {
		header.setBackgroundColor(c - 0x01000000);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		header.setBackgroundResource(resid);
	}
	
	public void setIcon(int icon) {
		// A non-zero icon replaces the number in the header, while 0 hides the icon and leaves the
		// number visible.
		if (icon != 0) {
			iconView.setImageResource(icon);
			numberView.setVisibility(INVISIBLE);
		} else {
			iconView.setVisibility(INVISIBLE);
		}
	}
	
	// Pads the number with leading zeros to the digit count of maxNumber
	public void setNumber(int number) {
		// E.g. with maxNumber 12 (two digits) the number 3 shows as 03, while 123 shows unpadded
		// because the zero count is clamped at 0.
		int zerosInFront = digitCount(HomeBlockView.maxNumber) - digitCount(number);
		if (zerosInFront < 0) zerosInFront = 0;
		String tmp = number + "";
		for (int i = 0; i < zerosInFront; i++) {
			tmp = "0" + tmp;
		}
		
		numberView.setText(tmp);
	}
	
	public void setText(String text) {
		titleView.setText(text);
	}
	
}
