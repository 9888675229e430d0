/*
 * Reports whether a connection is up, and the hint bundle it carries.
 */
package app.gms;

import android.os.Bundle;

public interface ConnectionInfo {
    boolean isConnected();

    Bundle getConnectionHints();

}
