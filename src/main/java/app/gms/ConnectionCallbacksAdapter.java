/*
 * Adapts an i2.f_2.b_2 listener to ConnectionCallbacks, passing suspensions to its k method and
 * connect hints to its o method.
 */
package app.gms;

import android.os.Bundle;

final class ConnectionCallbacksAdapter implements ConnectionCallbacks {
    private i2.f_2.b_2 listener;

    ConnectionCallbacksAdapter(i2.f_2.b_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        this.listener.k(i);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.listener.o(bundle);
    }
}
