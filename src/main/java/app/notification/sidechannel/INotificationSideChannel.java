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
     * back to the default in a_4.c.
     */
    abstract class a_3 extends Binder implements INotificationSideChannel
    {
        /**
         * This returns the fallback implementation, which is null unless a_4.c has been assigned.
         */
        public static INotificationSideChannel k()
        {
            return a_4.c;
        }

        public static INotificationSideChannel j(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // A binder in the same process returns its local object, so calls skip parceling
            // entirely.
            IInterface iin = obj.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (iin != null && iin instanceof INotificationSideChannel)
            {
                return (INotificationSideChannel) iin;
            }
            // Otherwise calls go through a proxy that writes each call into a Parcel.
            return new a_4(obj);
        }

        // Forwards calls to a remote binder as one-way transactions.
        private static class a_4 implements INotificationSideChannel
        {
            public static INotificationSideChannel c;
            private IBinder b_4;

            a_4(IBinder b_4)
            {
                this.b_4 = b_4;
            }

            public IBinder asBinder()
            {
                return b_4;
            }

            public void W2(String packageName, int id, String tag, Notification notification)
            throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    // The receiver checks this descriptor token before reading the rest, so it
                    // must match on both sides.
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // The 1 or 0 marker tells the reader whether notification data follows. The
                    // write order must match the order the receiver reads in.
                    if (notification != null)
                    {
                        data.writeInt(1);
                        notification.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // The call is one-way, so there is no reply Parcel and the caller does not
                    // wait. A false return means the code was not handled, and the call is then
                    // repeated on the fallback if one exists.
                    if (b_4.transact(1, data, null, FLAG_ONEWAY) || a_3.k() == null)
                    {
                        return;
                    }
                    a_3.k().W2(packageName, id, tag, notification);
                }
                finally
                {
                    // The Parcel is returned to the pool even if transact throws.
                    data.recycle();
                }
            }

            public void q0(String packageName, int id, String tag) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    if (b_4.transact(2, data, null, FLAG_ONEWAY) || a_3.k() == null)
                    {
                        return;
                    }
                    a_3.k().q0(packageName, id, tag);
                }
                finally
                {
                    data.recycle();
                }
            }

            public void Y1(String packageName) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    if (b_4.transact(3, data, null, FLAG_ONEWAY) || a_3.k() == null)
                    {
                        return;
                    }
                    a_3.k().Y1(packageName);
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
   void W2(String packageName, int uid, String tag, Notification notification)
            throws RemoteException;

    /**
     * Sends a cancel request for a single notification (transaction code 2).
     */
     void q0(String packageName, int uid, String tag)
            throws RemoteException;

    /**
     * Sends a cancel request for all notifications of a package (transaction code 3).
     */
   void Y1(String packageName)
            throws RemoteException;
}
