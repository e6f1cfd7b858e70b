/*
 * Stand-in for the phone firmware's notification service (a device, not rebuilt here). It keeps, per
 * package, whether its notifications are allowed and whether its status-bar icon shows; both are allowed
 * until set otherwise. The host (the example and the tests) registers it as the "notification" service.
 */
package firmware;

import android.app.INotificationManager;

import java.util.HashSet;
import java.util.Set;

public class FirmwareNotificationService extends INotificationManager.Stub {
	private final Set<String> blockedNotifications = new HashSet<String>();
	private final Set<String> blockedIcons = new HashSet<String>();

	@Override
	public synchronized void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) {
		setBlocked(blockedNotifications, pkg, !enabled);
	}

	@Override
	public synchronized boolean areNotificationsEnabledForPackage(String pkg, int uid) {
		return !blockedNotifications.contains(pkg);
	}

	@Override
	public synchronized void setNotificationsIconEnabledForPackage(String pkg, boolean enabled) {
		setBlocked(blockedIcons, pkg, !enabled);
	}

	@Override
	public synchronized boolean areNotificationsIconEnabledForPackageInt(String pkg) {
		return !blockedIcons.contains(pkg);
	}

	private static void setBlocked(Set<String> blocked, String pkg, boolean block) {
		if (block) {
			blocked.add(pkg);
		} else {
			blocked.remove(pkg);
		}
	}
}
