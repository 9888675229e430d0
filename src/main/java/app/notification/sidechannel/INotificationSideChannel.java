/*
 * Defines a binder interface with three one-way calls: post one notification, cancel one
 * notification, or cancel all notifications of a package. It also provides a client-side proxy
 * that packs each call into a parcel. Stub.asInterface returns the same-process object when the
 * binder has one, and otherwise wraps the binder in a Proxy. Each Proxy method writes the
 * interface token first, then its arguments in a fixed order, sends a one-way transaction, and
 * recycles the parcel in a finally block. When transact returns false, the same call is repeated
 * on the static fallback Proxy.sDefaultImpl, if one is set.
 */
package app.notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for posting and cancelling notifications over a side channel.
 */
public interface INotificationSideChannel extends IInterface
{
    /**
     * Turns an IBinder into this interface. Calls that the remote side does not handle can fall
     * back to the default in Proxy.sDefaultImpl.
     */
    abstract class Stub extends Binder implements INotificationSideChannel
    {
        /**
         * This returns the fallback implementation, which is null unless Proxy.sDefaultImpl has
         * been assigned.
         */
        public static INotificationSideChannel getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder gives null. A local interface of this type is returned directly, so no
         * parcel is used. Any other binder is wrapped in a new Proxy on every call.
         */
        public static INotificationSideChannel asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // Each Proxy method writes this same descriptor as its interface token.
            IInterface iin = obj.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (iin != null && iin instanceof INotificationSideChannel)
            {
                return (INotificationSideChannel) iin;
            }
            return new Proxy(obj);
        }

        // Forwards calls to a remote binder as one-way transactions.
        private static class Proxy implements INotificationSideChannel
        {
            /**
             * Static fallback shared by all proxies. It is consulted only after transact returns
             * false.
             */
            public static INotificationSideChannel sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder mRemote)
            {
                this.mRemote = mRemote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void notify(String packageName, int id, String tag, Notification notification)
            throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // The 1/0 flag precedes the notification, so the reader can tell an absent
                    // notification from a present one before unparcelling it.
                    if (notification != null)
                    {
                        data.writeInt(1);
                        notification.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // With FLAG_ONEWAY and a null reply parcel, the call does not wait for the
                    // remote side. A false return means code 1 was not handled, and only then is
                    // the fallback called.
                    if (mRemote.transact(1, data, null, FLAG_ONEWAY) || Stub.getDefaultImpl() == null)
                    {
                        return;
                    }
                    Stub.getDefaultImpl().notify(packageName, id, tag, notification);
                }
                finally
                {
                    // Recycling in finally returns the parcel even when writing or transact
                    // throws.
                    data.recycle();
                }
            }

            public void cancel(String packageName, int id, String tag) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // Same pattern as notify under code 2, with no notification payload.
                    if (mRemote.transact(2, data, null, FLAG_ONEWAY) || Stub.getDefaultImpl() == null)
                    {
                        return;
                    }
                    Stub.getDefaultImpl().cancel(packageName, id, tag);
                }
                finally
                {
                    data.recycle();
                }
            }

            public void cancelAll(String packageName) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    // Code 3 carries only the interface token and the package name.
                    if (mRemote.transact(3, data, null, FLAG_ONEWAY) || Stub.getDefaultImpl() == null)
                    {
                        return;
                    }
                    Stub.getDefaultImpl().cancelAll(packageName);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Sends a notification (transaction code 1).
     */
   void notify(String packageName, int uid, String tag, Notification notification)
            throws RemoteException;

    /**
     * Sends a cancel request for a single notification (transaction code 2).
     */
     void cancel(String packageName, int uid, String tag)
            throws RemoteException;

    /**
     * Sends a cancel request for all notifications of a package (transaction code 3).
     */
   void cancelAll(String packageName)
            throws RemoteException;
}
