/*
 * Binder client for the Play Store install-referrer service. asInterface turns an IBinder into
 * this interface, and Proxy.exchange sends one Bundle and gets back an optional Bundle. The
 * descriptor string written into each call must match the service's descriptor.
 */
package app.referrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService extends IInterface {

    abstract class Stub extends Binder implements InstallReferrerService {
        /**
         * A null binder gives null. An in-process implementation is returned directly; any other
         * binder is wrapped in a Proxy.
         */
        public static InstallReferrerService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface localInterface = binder
                        .queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                if (localInterface != null && localInterface instanceof InstallReferrerService) {
                    return (InstallReferrerService) localInterface;
                }
                return new Proxy(binder);
            }
            return null;
        }

        private static class Proxy implements InstallReferrerService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle exchange(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                    // The 1/0 flag written before the bundle tells the receiver whether a Bundle
                    // follows.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Transaction code 1 with flags 0 is a blocking call that waits for the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    reply.readException();
                    // Reads the same 1/0 presence flag, so a zero flag yields null.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Running in finally, this recycles both parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    Bundle exchange(Bundle bundle) throws RemoteException;
}
