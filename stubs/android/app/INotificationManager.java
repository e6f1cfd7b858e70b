/*
 * Stand-in for the phone firmware's hidden android.app.INotificationManager: only the methods that this
 * app calls, two of which (the status-bar icon ones) are the firmware's own and in no served Android jar.
 * Main code compiles against it; the build puts it into the copy of android-all that Robolectric runs on.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INotificationManager extends IInterface {

	void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) throws RemoteException;

	boolean areNotificationsEnabledForPackage(String pkg, int uid) throws RemoteException;

	void setNotificationsIconEnabledForPackage(String pkg, boolean enabled) throws RemoteException;

	boolean areNotificationsIconEnabledForPackageInt(String pkg) throws RemoteException;

	public static abstract class Stub extends Binder implements INotificationManager {
		private static final String DESCRIPTOR = "android.app.INotificationManager";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INotificationManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder from another process yields null here, since this stub has no Proxy; the
			// generated AIDL Stub wraps such a binder in one.
			return (INotificationManager) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
