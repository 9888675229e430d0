/*
 * Single-method callback that takes a ConnectionResult.
 */
package app.gms;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionResultListener {
    void onResult(ConnectionResult connectionResult);
}
