/*
 * Target that sends a hit through dispatch and exposes a Uri.
 */
package app.measurement;

import android.net.Uri;

public interface HitProvider {
    void dispatch(Hit hit);

    Uri getUri();
}
