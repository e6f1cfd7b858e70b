/*
 * Holds the test helpers and one example run. The helpers register a FirmwareNotificationService
 * as the device's notification binder, install fake packages, launch the screen and wait for its
 * lists to load, start the service the screen asked for, and find rows and boxes.
 * NotificationManagerTest imports these helpers statically. The run test installs four apps, opens
 * the screen and prints, tab by tab, each app with the state of its two boxes.
 */
package com.bribetia.notificatonmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import firmware.FirmwareNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The start: runs the app on its host, Robolectric, with the firmware's notification service stood in for,
 * and prints what the screen shows. The tests use its host's part too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static FirmwareNotificationService registerDevice() {
		FirmwareNotificationService device = new FirmwareNotificationService();
		ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class, device);
		return device;
	}

	static void installApp(String packageName, String label, int uid, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		// FLAG_SYSTEM is what puts an app in the system tab rather than the user tab;
		// nonLocalizedLabel is the name its row shows.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Launches the screen as the launcher does and waits until its lists are loaded. */
	static ActivityController<NotificationManagerMainActivity> launch() throws InterruptedException {
		ActivityController<NotificationManagerMainActivity> controller =
				Robolectric.buildActivity(NotificationManagerMainActivity.class).setup();
		View progress = controller.get().findViewById(R.id.progressBar_indicater);
		// Polls up to 500 times at 10 ms, about five seconds, until the progress bar is gone. The
		// looper runs each time so that results posted by the background loading are delivered. If
		// the bar never hides, it returns anyway and the tests fail on their own checks.
		for (int i = 0; i < 500 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			idle();
		}
		// One more run handles anything posted after the bar was hidden.
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service that the activity asked for, as the system would. */
	static NotificationManageService startService(NotificationManagerMainActivity activity) {
		// Robolectric removes the intent it returns, so a second call gets the next started
		// service or null.
		Intent intent = shadowOf(activity).getNextStartedService();
		NotificationManageService service = Robolectric.buildService(NotificationManageService.class, intent).create().get();
		// buildService(...).create() only runs onCreate, so the start the system would deliver is
		// made by hand, with start id 1.
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	static Switch masterSwitch(NotificationManagerMainActivity activity) {
		// The master switch is the action bar's custom view.
		return (Switch) activity.getActionBar().getCustomView();
	}

	/** The row of the app with that name in a tab's list, as the list shows it now. */
	static View row(NotificationManagerMainActivity activity, int list, int name, String label) {
		// Only the children now laid out are searched, so a row scrolled out of view is not found
		// and the result is null.
		ListView listView = (ListView) activity.findViewById(list);
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception {
		registerDevice();
		installApp("com.example.mail", "Mail", 10001, false);
		installApp("com.example.chat", "Chat", 10002, false);
		installApp("com.android.calculator2", "Calculator", 1001, true);
		installApp("com.android.settings", "Settings", 1000, true);
		NotificationManagerMainActivity activity = launch().get();
		startService(activity);

		System.out.println("switch: " + (masterSwitch(activity).isChecked() ? "on" : "off"));
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		int[][] ids = {
				{R.id.listView_user, R.id.textView_name_user, R.id.cbx_notification_user, R.id.cbx_statusbar_user},
				{R.id.listView_tabs_sys, R.id.textView_name_sys, R.id.cbx_notification_sys, R.id.cbx_statusbar_sys}};
		for (int tab = 0; tab < ids.length; tab++) {
			// Each tab is selected and the looper run before its list is read, and the label
			// printed is the current tab's.
			tabHost.setCurrentTab(tab);
			idle();
			System.out.println("[" + shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel() + "]");
			ListView listView = (ListView) activity.findViewById(ids[tab][0]);
			for (int i = 0; i < listView.getChildCount(); i++) {
				View row = listView.getChildAt(i);
				System.out.println("  " + ((TextView) row.findViewById(ids[tab][1])).getText()
						+ "  notifications: " + box((CheckBox) row.findViewById(ids[tab][2]))
						+ "  status bar icon: " + box((CheckBox) row.findViewById(ids[tab][3])));
			}
		}
	}

	private static String box(CheckBox box) {
		return (box.isChecked() ? "checked" : "unchecked") + ", " + (box.isEnabled() ? "enabled" : "disabled");
	}
}
