/*
 * Declares a binder interface under a fixed descriptor string. Stub registers itself under it, and
 * asInterface returns a matching local object, otherwise an ObjectWrapperProxy around the binder,
 * or null for null.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.yt;

public interface ObjectWrapper extends IInterface {

	public static class Stub extends yt implements
			ObjectWrapper {
		
		public Stub() {
			attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
		}

		public static ObjectWrapper asInterface(IBinder binder) {
			if (binder == null)
				return null;

			IInterface localInterface = binder
					.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");

			if ((localInterface instanceof ObjectWrapper)) {
				return (ObjectWrapper) localInterface;
			}
			return new ObjectWrapperProxy(binder);
		}

	}

}
