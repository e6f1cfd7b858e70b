/*
 * Runs the notification manager screen and its service on Robolectric against a fresh
 * FirmwareNotificationService, then checks three things: what the device blocks, what the
 * checkboxes show, and what the app saves to its two preference files. Each test seeds the device
 * or the saved choices, launches the activity through StartApp.launch, and clicks boxes or the
 * master switch. It then reads the device and the preferences back. The switch starts off unless a
 * test writes the system setting first, and while it is off the boxes are disabled and the device
 * is left unblocked.
 */
package com.bribetia.notificatonmanager;

import static com.bribetia.notificatonmanager.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;

import firmware.FirmwareNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
	private static final String MAIL = "com.example.mail";
	private static final String CALCULATOR = "com.android.calculator2";

	private final Context context = RuntimeEnvironment.getApplication();
	private FirmwareNotificationService device;
	/**
	 * The app's saved choices, keyed by package name: kept holds whether notifications are allowed
	 * and keptIcons whether the status-bar icon shows.
	 */
	private SharedPreferences kept, keptIcons;

	@Before
	public void setUp() {
		// Mail is a user app and Calculator a system app; Settings is installed as a system app
		// too, but the list leaves it out.
		device = registerDevice();
		installApp(MAIL, "Mail", 10001, false);
		installApp(CALCULATOR, "Calculator", 1001, true);
		installApp("com.android.settings", "Settings", 1000, true);
		kept = context.getSharedPreferences("notifyManagerState", Context.MODE_PRIVATE);
		keptIcons = context.getSharedPreferences("notifyIconManagerState", Context.MODE_PRIVATE);
	}

	/**
	 * Written before launch because the activity reads this setting on start to set the switch: 1
	 * means on, 0 off, and a test that writes nothing starts with it off.
	 */
	private void switchAtStart(boolean on) {
		Settings.System.putInt(context.getContentResolver(), "notification_manager_status", on ? 1 : 0);
	}

	/**
	 * The row lookup gives null when the label is not shown, so asking for a box of a missing app
	 * throws NullPointerException here.
	 */
	private static CheckBox userBox(NotificationManagerMainActivity activity, String label, int box) {
		return (CheckBox) row(activity, R.id.listView_user, R.id.textView_name_user, label).findViewById(box);
	}

	private static CheckBox sysBox(NotificationManagerMainActivity activity, String label, int box) {
		return (CheckBox) row(activity, R.id.listView_tabs_sys, R.id.textView_name_sys, label).findViewById(box);
	}

	private static void setSwitch(NotificationManagerMainActivity activity, boolean on) {
		masterSwitch(activity).setChecked(on);
		// Runs the main looper so that the work started by the switch listener is done before the
		// test asserts.
		idle();
	}

	@Test
	public void opensMainScreen() throws Exception {
		switchAtStart(true);
		NotificationManagerMainActivity activity = launch().get();

		ActionBar bar = activity.getActionBar();
		assertEquals(activity.getString(R.string.title), bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(masterSwitch(activity).isChecked());
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		// The tags must match the ones the activity gives its tab specs, or getSpecByTag finds
		// nothing.
		assertEquals(activity.getString(R.string.indicator_download),
				shadowOf(shadowOf(tabHost).getSpecByTag("downloandapp")).getIndicatorLabel());
		assertEquals(activity.getString(R.string.indicator_system),
				shadowOf(shadowOf(tabHost).getSpecByTag("systemapp")).getIndicatorLabel());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar_indicater).getVisibility());
		assertEquals(NotificationManageService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tabsAndPagerFollowEachOther() throws Exception {
		NotificationManagerMainActivity activity = launch().get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		tabHost.setCurrentTab(1);
		// Moving one side moves the other through TabsAdapter's two listeners.
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, tabHost.getCurrentTab());
	}

	@Test
	public void listsUserAndSystemAppsWithTheDeviceState() throws Exception {
		switchAtStart(true);
		device.setNotificationsIconEnabledForPackage(MAIL, false);
		// The uid 1001 is the one Calculator was installed with.
		device.setNotificationsEnabledForPackage(CALCULATOR, 1001, false);
		NotificationManagerMainActivity activity = launch().get();

		assertNull(row(activity, R.id.listView_user, R.id.textView_name_user, "Calculator"));
		assertNull(row(activity, R.id.listView_tabs_sys, R.id.textView_name_sys, "Mail"));
		assertNull("filtered", row(activity, R.id.listView_tabs_sys, R.id.textView_name_sys, "Settings"));
		CheckBox mailNotifications = userBox(activity, "Mail", R.id.cbx_notification_user);
		CheckBox mailIcon = userBox(activity, "Mail", R.id.cbx_statusbar_user);
		assertTrue(mailNotifications.isChecked() && mailNotifications.isEnabled());
		// An icon hidden on the device shows an unchecked box that stays enabled, since Mail's
		// notifications are still allowed.
		assertTrue(!mailIcon.isChecked() && mailIcon.isEnabled());
		CheckBox calculatorNotifications = sysBox(activity, "Calculator", R.id.cbx_notification_sys);
		CheckBox calculatorIcon = sysBox(activity, "Calculator", R.id.cbx_statusbar_sys);
		assertTrue(!calculatorNotifications.isChecked() && calculatorNotifications.isEnabled());
		// Calculator's icon is still allowed on the device, yet its box shows checked and disabled
		// because its notifications are blocked.
		assertTrue("icon box off while notifications are", calculatorIcon.isChecked() && !calculatorIcon.isEnabled());
	}

	@Test
	public void boxesAreDisabledAndClicksChangeNothingWhileSwitchIsOff() throws Exception {
		NotificationManagerMainActivity activity = launch().get();
		CheckBox[] boxes = {
				userBox(activity, "Mail", R.id.cbx_notification_user), userBox(activity, "Mail", R.id.cbx_statusbar_user),
				sysBox(activity, "Calculator", R.id.cbx_notification_sys), sysBox(activity, "Calculator", R.id.cbx_statusbar_sys)};
		for (CheckBox box : boxes) {
			assertFalse(box.isEnabled());
			// These clicks come with the switch off, since no setting was written.
			box.performClick();
		}
		for (String app : new String[] {MAIL, CALCULATOR}) {
			assertTrue(device.areNotificationsEnabledForPackage(app, 0) && device.areNotificationsIconEnabledForPackageInt(app));
		}
		// Both files empty means no click saved anything.
		assertTrue(kept.getAll().isEmpty() && keptIcons.getAll().isEmpty());
	}

	@Test
	public void blockingNotificationsFollowsTheBoxAndIsKept() throws Exception {
		switchAtStart(true);
		NotificationManagerMainActivity activity = launch().get();
		CheckBox mailIcon = userBox(activity, "Mail", R.id.cbx_statusbar_user);

		userBox(activity, "Mail", R.id.cbx_notification_user).performClick();
		// Blocking notifications also hides the icon, and the icon box is unchecked and disabled
		// with it.
		assertFalse(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(MAIL));
		assertTrue(!mailIcon.isChecked() && !mailIcon.isEnabled());
		// The default of true means a missing key would fail, so this proves false was actually
		// written to both files.
		assertFalse(kept.getBoolean(MAIL, true) || keptIcons.getBoolean(MAIL, true));

		// Clicking again restores notifications and the icon together and saves true to both
		// files, which the default of false proves.
		userBox(activity, "Mail", R.id.cbx_notification_user).performClick();
		assertTrue(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertTrue(device.areNotificationsIconEnabledForPackageInt(MAIL));
		assertTrue(mailIcon.isChecked() && mailIcon.isEnabled());
		assertTrue(kept.getBoolean(MAIL, false) && keptIcons.getBoolean(MAIL, false));

		// The system tab's box behaves the same way for a system app.
		sysBox(activity, "Calculator", R.id.cbx_notification_sys).performClick();
		assertFalse(device.areNotificationsEnabledForPackage(CALCULATOR, 1001));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		assertFalse(kept.getBoolean(CALCULATOR, true) || keptIcons.getBoolean(CALCULATOR, true));
	}

	@Test
	public void hidingTheStatusBarIconFollowsTheBoxAndIsKept() throws Exception {
		switchAtStart(true);
		NotificationManagerMainActivity activity = launch().get();

		userBox(activity, "Mail", R.id.cbx_statusbar_user).performClick();
		sysBox(activity, "Calculator", R.id.cbx_statusbar_sys).performClick();
		assertFalse(device.areNotificationsIconEnabledForPackageInt(MAIL));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		// Hiding the icon alone leaves notifications allowed.
		assertTrue(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertFalse(keptIcons.getBoolean(MAIL, true) || keptIcons.getBoolean(CALCULATOR, true));

		sysBox(activity, "Calculator", R.id.cbx_statusbar_sys).performClick();
		assertTrue(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		assertTrue(keptIcons.getBoolean(CALCULATOR, false));
	}

	@Test
	public void masterSwitchReleasesAndReappliesTheBlocks() throws Exception {
		switchAtStart(true);
		NotificationManagerMainActivity activity = launch().get();
		userBox(activity, "Mail", R.id.cbx_notification_user).performClick();
		sysBox(activity, "Calculator", R.id.cbx_statusbar_sys).performClick();

		// Turning the switch off writes 0 to the setting and lifts every block on the device, but
		// leaves the saved choices as they were.
		setSwitch(activity, false);
		assertEquals(0, Settings.System.getInt(context.getContentResolver(), "notification_manager_status", -1));
		assertTrue(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertTrue(device.areNotificationsIconEnabledForPackageInt(MAIL));
		assertTrue(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		assertFalse(userBox(activity, "Mail", R.id.cbx_notification_user).isEnabled());
		assertFalse(sysBox(activity, "Calculator", R.id.cbx_notification_sys).isEnabled());
		assertFalse("the choice is kept", kept.getBoolean(MAIL, true));

		// Turning it on writes 1 and applies the saved choices again: Mail's notification block
		// also hides its icon, and Calculator's icon is hidden once more.
		setSwitch(activity, true);
		assertEquals(1, Settings.System.getInt(context.getContentResolver(), "notification_manager_status", -1));
		assertFalse(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(MAIL));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		assertTrue(userBox(activity, "Mail", R.id.cbx_notification_user).isEnabled());
		assertTrue(sysBox(activity, "Calculator", R.id.cbx_notification_sys).isEnabled());
	}

	@Test
	public void keptChoicesMarkAppsBlockedAtTheNextStart() throws Exception {
		// Choices saved as by an earlier run, before the screen is created.
		kept.edit().putBoolean(MAIL, false).commit();
		keptIcons.edit().putBoolean(CALCULATOR, false).commit();
		NotificationManagerMainActivity activity = launch().get();

		// The switch starts off here, so the saved blocks reach the device only when it is turned
		// on.
		setSwitch(activity, true);
		assertFalse(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));
		// Only Calculator's icon was saved as off, so its notifications stay allowed.
		assertTrue(device.areNotificationsEnabledForPackage(CALCULATOR, 1001));
	}

	@Test
	public void closingTheScreenSavesWhatTheDeviceBlocks() throws Exception {
		switchAtStart(true);
		for (String app : new String[] {MAIL, CALCULATOR}) {
			// The blocks are set on the device itself, not through the screen, so what gets saved
			// must come from reading the device back.
			device.setNotificationsEnabledForPackage(app, 0, false);
			device.setNotificationsIconEnabledForPackage(app, false);
		}
		ActivityController<NotificationManagerMainActivity> controller = launch();

		// Running through pause, stop and destroy saves false for both packages in both files.
		controller.pause().stop().destroy();
		for (String app : new String[] {MAIL, CALCULATOR}) {
			assertFalse(kept.getBoolean(app, true) || keptIcons.getBoolean(app, true));
		}
	}

	@Test
	public void serviceActsOnTheSettingsBroadcastsWithTheKeptChoices() throws Exception {
		NotificationManagerMainActivity activity = launch().get();
		NotificationManageService service = startService(activity);
		// Saved only after the service has started, so the service must read the preferences when
		// a broadcast arrives and not at start.
		kept.edit().putBoolean(MAIL, false).commit();
		keptIcons.edit().putBoolean(CALCULATOR, false).commit();

		// An action name close to the settings' one, which the service has to ignore.
		context.sendBroadcast(new Intent("com.notificationsetting.turn_on"));
		idle();
		assertTrue("the app's own broadcast is not the settings' one", device.areNotificationsEnabledForPackage(MAIL, 10001));

		context.sendBroadcast(new Intent("com.settings.notificationsetting.turn_on"));
		idle();
		assertFalse(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertFalse(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));

		// Turning off lifts the blocks it had applied.
		context.sendBroadcast(new Intent("com.settings.notificationsetting.turn_off"));
		idle();
		assertTrue(device.areNotificationsEnabledForPackage(MAIL, 10001));
		assertTrue(device.areNotificationsIconEnabledForPackageInt(CALCULATOR));

		service.onStartCommand(new Intent(context, NotificationManageService.class), 0, 2);
		// After onDestroy the service no longer reacts to the turn-on broadcast.
		service.onDestroy();
		context.sendBroadcast(new Intent("com.settings.notificationsetting.turn_on"));
		idle();
		assertTrue("a stopped service leaves the device alone", device.areNotificationsEnabledForPackage(MAIL, 10001));
	}

	@Test
	public void upArrowClosesTheScreen() throws Exception {
		NotificationManagerMainActivity activity = launch().get();
		// Clicking android.R.id.home, the up arrow the action bar shows, finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
