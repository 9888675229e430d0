package app.billing;

import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;

import app.events.BillingChangedEvent;
import app.payment.BillingHelper;
import app.request.ResultSaveRequest;

public class BillingInfoStore {

	private static SparseArray<BillingHelper> billingInfos = new SparseArray<BillingHelper>(2);

	static public void clear() {
		billingInfos = new SparseArray<BillingHelper>(2);
	}

	/**
	 * A miss returns null at once and sends a request. Every call for a missing type sends the
	 * request again until saveBillingInfo stores a value.
	 */
	static public BillingHelper getBillingInfo(int type) {
		BillingHelper bi = billingInfos.get(type);
		Logger.logInfo("getBillingInfo " + type + " " + bi);
		if (bi == null) {
			QuatschaApp.getConnectionManager().send(new ResultSaveRequest(type,null,null));
		}
		return bi;
	}

	static public void saveBillingInfo(int type, BillingHelper bi) {
		Logger.logInfo("saveBillingInfo "+type+" "+bi);
		billingInfos.put(type,bi);
		// The event is posted after put, so listeners that read getBillingInfo see the new value.
		v3.c_2.d().k(new BillingChangedEvent());
	}

}
