/*
 * Adapts an i2.f_2.c_2 listener to ConnectionFailedListener by passing each failure
 * ConnectionResult to its L method.
 */
package app.gms;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailedAdapter implements ConnectionFailedListener {
    private i2.f_2.c_2 listener;

    ConnectionFailedAdapter(i2.f_2.c_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectResult) {
        this.listener.L(connectResult);
    }
}
