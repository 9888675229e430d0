/*
 * Receives the ConnectionResult describing a failed connection attempt.
 */
package app.gms;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionFailedListener {
    void onConnectionFailed(ConnectionResult connectionResult);
}
