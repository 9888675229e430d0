/*
 * Client-side ObjectWrapper over a binder, using the same descriptor that Stub registers.
 */
package app.wrapper;

import android.os.IBinder;

import com.google.android.gms.internal.xt;

public final class ObjectWrapperProxy extends xt
		implements ObjectWrapper {
	
	ObjectWrapperProxy(IBinder paramIBinder) {
		super(paramIBinder, "com.google.android.gms.dynamic.IObjectWrapper");
	}

}
