/*
 * Shows one line of text from the view_regfilled layout, which the constructor inflates into this
 * view; setText replaces that text.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class RegFilledView extends RelativeLayout {
	private TextView textView;

	public RegFilledView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating here means textView exists before setText can be called.
		initViews(context);
		
	}

	public void initViews(Context context) {
		LayoutInflater inf = LayoutInflater.from(context);
		View regview = inf.inflate(R.layout.view_regfilled, this);
		textView = (TextView) regview.findViewById(R.id.regfilled_text);
	}

	public void setText(String text) {
		
		textView.setText(text);
	}

}
