/*
 * Callback contract for being told about changes between the three ConnectionState values.
 */
package at.meldalin.quatscha.net;

import java.util.EventListener;

public interface NetworkListener extends EventListener {

    public enum ConnectionState{
        Connected,
        Terminated,
        NoConnection
    }

    void onStateChanged(ConnectionState state);
}
