/*
 * Shows one of eight tips inside a view and records dismissals in a bitmask that all instances
 * share and that is saved to preferences. Bit i set means tip i still shows: setTipMask loads the
 * mask, dismissTip clears one bit, and resetTips turns the low 32 bits back on.
 */
package app.util;

import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.AppConfig;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class TipHelper {

	private View view;
	private int tipIndex;
	
	private static int[] tipResIds = new int[]{
		R.string.tip_1,
		R.string.tip_2,
		R.string.tip_3,
		R.string.tip_4,
		R.string.tip_5,
		R.string.tip_6,
		R.string.tip_7,
		R.string.tip_8
	};
	
	private static long tipMask = 0L;
	
	public TipHelper(View view,int tipIndex) {
		this.view = view;
		this.tipIndex = tipIndex;
	}
	
	public static void setTipMask(long tipMask) {
		TipHelper.tipMask = tipMask;
	}
	
	private boolean isTipEnabled(){
		int shift = 1;
		// tipIndex 2 tests the bit with value 4; tipIndex must also stay below 8 to index
		// tipResIds.
		return ((shift << tipIndex) & tipMask) > 0L;
	}
	
	public static void resetTips(){
		tipMask = 0xffffffffL;
		AppConfig.setLongPref("quatschapref_tipmask", tipMask);
	}
	
	private void dismissTip(){
		int shift = 1;
		// With index 2, the mask is ANDed with 0xfffffffb, clearing bit 2 and any bits above 31.
		tipMask = tipMask & (0xffffffffL - (shift << tipIndex));
		AppConfig.setLongPref("quatschapref_tipmask", tipMask);
	}
	
	public void showTip(boolean hasDivider) {
		final LinearLayout tipLayout = (LinearLayout) view.findViewById(R.id.tip);
		
		// When the tip container exists, tip_tv_content and tip_v_divider must also be in the
		// view.
		if(tipLayout != null && isTipEnabled()){
			tipLayout.setVisibility(View.VISIBLE);
			TextView tv = (TextView) view.findViewById(R.id.tip_tv_content);
			View vspacer = view.findViewById(R.id.tip_v_divider);
			vspacer.setVisibility(hasDivider ? View.VISIBLE : View.GONE);
			tv.setText(Html.fromHtml(QuatschaApp.getAppContext().getString(tipResIds[tipIndex])));
			tipLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tipLayout.setVisibility(View.GONE);
					v.setVisibility(View.GONE);
					dismissTip();
				}
			});
		}
	}
}
