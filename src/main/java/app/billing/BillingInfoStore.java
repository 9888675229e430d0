/*
 * Keeps one process-wide map from an int type to its BillingHelper. A lookup that misses asks the
 * server for that type. A save stores the entry and posts a BillingEvent on the default EventBus
 * so that listeners can read it again.
 */
package app.billing;

import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;

import app.events.BillingEvent;
import app.model.BillingHelper;
import app.request.ResultSaveRequest;

public class BillingInfoStore {

	/**
	 * Starts with room for two entries and grows when more types are stored.
	 */
	private static SparseArray<BillingHelper> billingInfos = new SparseArray<BillingHelper>(2);

	static public void clear() {
		// Swaps in a new empty map instead of clearing the old one in place.
		billingInfos = new SparseArray<BillingHelper>(2);
	}

	static public BillingHelper getBillingInfo(int type) {
		BillingHelper bi = billingInfos.get(type);
		Logger.logInfo("getBillingInfo " + type + " " + bi);
		// A miss returns null straight away and only sends a ResultSaveRequest. Each call that
		// misses sends another request, and the result stays null until saveBillingInfo stores an
		// entry for this type.
		if (bi == null) {
			QuatschaApp.getConnectionManager().sendRequest(new ResultSaveRequest(type,null,null));
		}
		return bi;
	}

	static public void saveBillingInfo(int type, BillingHelper bi) {
		Logger.logInfo("saveBillingInfo "+type+" "+bi);
		billingInfos.put(type,bi);
		// Slot 0 is the signed-in user's own billing info (BillingHelper.refresh).
		if (type == 0)
			SessionManager.getInstance().connectionState = bi;
		// The event is posted after the put, so a subscriber that calls getBillingInfo already
		// sees the new value.
		de.greenrobot.event.EventBus.getDefault().post(new BillingEvent());
	}

}
