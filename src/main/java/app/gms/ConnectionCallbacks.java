/*
 * Callbacks for a connection coming up with a hint bundle or being suspended.
 */
package app.gms;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);

}
