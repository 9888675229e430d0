/*
 * Re-exports two dimension resource ids from R as plain constants.
 */
package app.ids;

import at.meldalin.quatscha.erotiknd.R;

public final class DimenIds {
	public static final int sizeSmall = R.dimen.sizeSmall;
	public static final int sizeLarge = R.dimen.sizeLarge;
}
