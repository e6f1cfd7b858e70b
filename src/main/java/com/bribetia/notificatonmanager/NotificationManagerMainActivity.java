/*
 * Settings screen that lists installed apps in two tabs, user-installed and system, and shows an
 * action-bar switch for a global notification-management state. onCreate builds the action bar and
 * tabs, starts NotificationManageService, and defers a background load until the ViewPager has
 * laid out. The background thread sorts packages into the two lists, then splits the blocked
 * entries from two preference files into per-tab maps and sets. A handler message then tells both
 * fragments to build their adapters and hides the progress view; the fragments read the
 * collections through the public getters.
 */
package com.bribetia.notificatonmanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotificationManagerMainActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener{

	private TabHost mTabHost;
	private ViewPager mViewPager;
	/**
	 * Mirrors the switch: set from the system setting in onCreate, updated on each toggle, read
	 * through getSwitchState.
	 */
	private boolean isSwitchChecked = false;

	/**
	 * The what value of the load-finished message; the handler ignores any other value.
	 */
	public static int MSG_COMPLETED = 1;
	/**
	 * Both tab lists are filled by initialData on the background thread and handed out by the
	 * getters below.
	 */
	private ArrayList<AppDataBean> userAppNameList = new ArrayList<AppDataBean>();
	private ArrayList<AppDataBean> systemAppNameList = new ArrayList<AppDataBean>();
	/**
	 * Blocked package to uid, split by tab; only packages in allPackageuser or allPackagesys can
	 * appear.
	 */
	private HashMap<String, Integer> mBlockedNotificationsUser = new HashMap<String,Integer>();
	private HashMap<String, Integer> mBlockedNotificationsSys = new HashMap<String,Integer>();
	private HashSet<String> mBlockedIconsSys = new HashSet<String>();
	private HashSet<String> mBlockedIconsUser = new HashSet<String>();

	/**
	 * Names of the packages that made it into each tab list; initialUserStatus uses them to pick a
	 * blocked package's tab.
	 */
	private HashSet<String> allPackageuser = new HashSet<String>();
	private HashSet<String> allPackagesys = new HashSet<String>();

	private View mProgress;
	/** 过滤掉系统notification的app*/
	private List<String> appFilterList = Arrays.asList(
			"android","com.android.apps.tag","com.android.backupconfirm","com.android.certinstaller",
			"com.android.defcontainer","com.android.HomeLocation","com.android.htmlviewer",
			"com.android.inputdevices","com.android.inputmethod.latin","com.android.keychain",
			"com.android.launcher2","com.android.lunar","com.android.cellbroadcastreceiver","com.android.exchange",
			"com.android.galaxy4","com.android.magicsmoke","com.android.musicvis","com.android.noisefield","com.android.nfc",
			"com.android.packageinstaller","com.android.powersaving","com.android.profile","com.android.protips",
			"com.android.providers.applications","com.android.providers.drm","com.android.providers.media",
			"com.android.providers.settings","com.android.provision","com.android.qrdfileexplorer",
			"com.android.settings","com.android.sharedstoragebackup","com.android.smspush",
			"com.android.vpndialogs","com.android.wallpaper.holospiral",
			"com.android.phasebeam","com.android.providers.calendar","com.android.providers.contacts","com.android.providers.telephony",
			"com.android.providers.userdictionary","com.android.systemui","com.android.wallpaper","com.android.wallpaper.livepicker",
			"com.android.phone","com.android.stk","com.android.bluetooth","com.android.videoeditor","com.android.musicfx",
			"com.android.deskclock","com.borqs.videocall",
			"com.cct.factory","com.cct.gpstest","com.cct.wifitest","com.google.android.apps.translate",
			"com.google.android.backup","com.google.android.calendar","com.google.android.gms","com.google.android.gs",
			"com.google.android.gsf","com.google.android.gsf.login","com.google.android.location",
			"com.google.android.syncadapters.bookmarks","com.google.android.syncadapters.calendar",
			"com.google.android.syncadapters.contacts","com.qrd.omadownload","com.qrd.simcontacts",
			"com.qualcomm.CellBCSetting","com.qualcomm.agent","com.qualcomm.cabl","com.qualcomm.fastboot",
			"com.qualcomm.privinit","com.qualcomm.shutdownlistner","com.qualcomm.wiper","com.qualcomm.recorder",
			"com.qualcomm.restore.airplanemode","com.qualcomm.storage","com.svox.pico","com.bribetia.calendarwidget",
			"com.bribetia.flashbar2","com.bribetia.smartguard","com.bribetia.tool","com.bribetia.notificatonmanager",
			"com.bribetia.internetpinger","com.bribetia.alarmclockwidget","qualcomm.android.LEDFlashlight",
			"com.qualcomm.fastdormancy","com.qualcomm.timeservice","com.qualcomm.gsmtuneaway","org.codeaurora.ims",
			"com.qualcomm.msapm","com.android.onetimeinitializer","com.android.multisimsettings","com.qualcomm.interfacepermissions",
			"com.android.wallpapercropper","com.qualcomm.services.location","com.qualcomm.qcrilmsgtunnel","com.android.pacprocessor",
			"org.codeaurora.bluetooth","com.android.printspooler","com.qualcomm.location","com.android.externalstorage",
			"com.qualcomm.qcom_qmi","jp.co.omronsoft.openwnn","com.android.keyguard","com.qualcomm.location.XT",
			"com.android.shell","com.codeaurora.fmrecording", "com.qualcomm.logkit","com.qualcomm.networksetting"
			);

	/**
	 * The same preference files the service reads: keyed by package name, where false means
	 * blocked.
	 */
	private SharedPreferences sp, spIcon;
	private List<PackageInfo> mPackageInfoList;

	@SuppressLint("NewApi")
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		/** 定制actionBar*/
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.title));
		bar.setIcon(R.drawable.ic_launcher_settings);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		final Switch switchAB = new Switch(this);
		switchAB.setPadding(0, 5, 10, 5);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(switchAB,new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.RIGHT|Gravity.CENTER_VERTICAL));
		// The listener is attached before setChecked, so a stored status of 1 makes
		// setChecked(true) move the switch off its initial off state and call onCheckedChanged,
		// which writes 1 again and sends the turn-on broadcast on every launch; a stored 0 changes
		// nothing and triggers no callback.
		switchAB.setOnCheckedChangeListener(this); 
		boolean b =false;
		// Only the exact value 1 turns the switch on; a missing setting reads as 0.
		if(Settings.System.getInt(getContentResolver(), "notification_manager_status", 0) == 1){
			b = true;
		}
		switchAB.setChecked(b);
		isSwitchChecked = b;  
		mProgress = findViewById(R.id.progressBar_indicater);

		sp = this.getSharedPreferences("notifyManagerState", MODE_PRIVATE);
		spIcon = this.getSharedPreferences("notifyIconManagerState", MODE_PRIVATE);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();  
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.post(new Runnable() { // 分页的Fragment在ViewPager第一次布局时创建，之后再加载列表
			public void run() {
				newThread();
			}
		});
		TabsAdapter mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		mTabsAdapter.addTab(mTabHost.newTabSpec("downloandapp").setIndicator(getResources().getString(R.string.indicator_download)),
				UserTabsFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("systemapp").setIndicator(getResources().getString(R.string.indicator_system)),
				SysTabsFragment.class, null);

		// Started on every onCreate; the service's onStartCommand then reloads its package list
		// and preferences and registers its receiver.
		Intent i = new Intent(NotificationManagerMainActivity.this, NotificationManageService.class);
		startService(i);
	} 

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Package queries and loading a label and icon for every package run off the main thread;
	 * completion is reported through the handler so the fragments are touched only on the main
	 * thread.
	 */
	private void newThread(){
		new Thread(){
			public void run() {
				initialData();

				Message msg = new Message();
				msg.what = MSG_COMPLETED;
				handler.sendMessage(msg);
			};
		}.start();

	}

	/** 所有app分为系统和用户app*/
	private void initialData(){
		// Cleared first so a repeated load rebuilds every collection instead of appending
		// duplicates.
		userAppNameList.clear();
		systemAppNameList.clear();
		allPackagesys.clear();
		allPackageuser.clear();
		mBlockedNotificationsUser.clear();
		mBlockedNotificationsSys.clear();
		mBlockedIconsSys.clear();
		mBlockedIconsUser.clear();

		PackageManager pkgManager = getPackageManager();
		// GET_UNINSTALLED_PACKAGES also returns packages removed but with their data kept, so such
		// apps are listed too.
		mPackageInfoList = pkgManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); //获得所有app的包信息
		for(PackageInfo pInfo : mPackageInfoList){
			String pname = pInfo.packageName;
			String appName = pkgManager.getApplicationLabel(pInfo.applicationInfo).toString();
			Drawable icon = pkgManager.getApplicationIcon(pInfo.applicationInfo);
			int uid = pInfo.applicationInfo.uid;
			AppDataBean appData = new AppDataBean(pname, appName, icon, uid);

			// A set FLAG_SYSTEM bit sends the app to the system tab unless its name is in
			// appFilterList, in which case it is left out of both tabs; apps without the bit
			// always go to the user tab.
			if((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0){ //系统程序
				if(!appFilterList.contains(pname)){
					systemAppNameList.add(appData);
					allPackagesys.add(pname);
				}		
			}else{
				userAppNameList.add(appData);
				allPackageuser.add(pInfo.packageName);
			}
		}
		// Must follow the loop, since it classifies blocked packages by membership in the two sets
		// just filled.
		initialUserStatus();
	}

	/**
	 * Notification and icon blocking are checked separately, so one package can land in both a map
	 * and a set. A system package in appFilterList stored as false, such as com.android.settings,
	 * is in neither tab set and is dropped from both.
	 */
	private void initialUserStatus(){
		for(PackageInfo pInfo : mPackageInfoList){
			if(!sp.getBoolean(pInfo.packageName, true)){
				if(allPackageuser.contains(pInfo.packageName)){
					mBlockedNotificationsUser.put(pInfo.packageName, pInfo.applicationInfo.uid);
				}else if(allPackagesys.contains(pInfo.packageName)){
					mBlockedNotificationsSys.put(pInfo.packageName, pInfo.applicationInfo.uid);
				}
			}

			if(!spIcon.getBoolean(pInfo.packageName, true)){
				if(allPackageuser.contains(pInfo.packageName)){
					mBlockedIconsUser.add(pInfo.packageName);
				}else if(allPackagesys.contains(pInfo.packageName)){
					mBlockedIconsSys.add(pInfo.packageName);
				}
			}
		}
	}

	/**
	 * The getters return the activity's own collections, not copies, so callers see each rebuild
	 * and any change they make is shared.
	 */
	public ArrayList<AppDataBean> getUserAppList(){
		return userAppNameList;
	}

	public ArrayList<AppDataBean> getSystemAppList(){
		return systemAppNameList;
	}
	
	public HashMap<String, Integer> getUserAppNotificationList(){
		return mBlockedNotificationsUser;
	}
	
	public HashMap<String, Integer> getSystemAppNotificationList(){
		return mBlockedNotificationsSys;
	}
	
	
	public HashSet<String> getUserAppNotificationIconList(){
		return mBlockedIconsUser;
		
	}
	
	public HashSet<String> getSystemAppNotificationIconList(){
		return mBlockedIconsSys;
	}
	

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; it calls the
	 * static setAdapter of both fragments, then hides the progress view.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_COMPLETED){
				SysTabsFragment.setAdapter();
				UserTabsFragment.setAdapter();
				mProgress.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Persists the new state to the system setting, updates the field and sends a broadcast with
	 * the matching action and no extras; setChecked calls from code land here too.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Intent intent = new Intent();
		if(isChecked){
			Settings.System.putInt(getContentResolver(), "notification_manager_status", 1);
			isSwitchChecked = true;
			intent.setAction("com.notificationsetting.turn_on");
		}else{
			Settings.System.putInt(getContentResolver(), "notification_manager_status", 0);
			isSwitchChecked = false;
			intent.setAction("com.notificationsetting.turn_off");
		}
		this.sendBroadcast(intent);
	}

	public boolean getSwitchState(){
		return isSwitchChecked;
	}

	/**
	 * The home button closes the screen; every item still falls through to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {  
		case android.R.id.home:   
			finish(); 
		}  
		return super.onOptionsItemSelected(item);
	}   
}
