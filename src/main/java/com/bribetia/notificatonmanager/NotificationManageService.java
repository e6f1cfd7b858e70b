/*
 * Background service that, on a turn-on or turn-off broadcast, re-reads two preference files and
 * disables or re-enables notifications and notification icons for every package marked blocked.
 * onStartCommand must run first: it loads the installed-package list and both preference files,
 * then registers the receiver, so the receiver always finds them set. Each broadcast rebuilds the
 * blocked collections from scratch before acting, so preference changes made since the previous
 * broadcast take effect. The service cannot be bound.
 */
package com.bribetia.notificatonmanager;

import android.app.INotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotificationManageService extends Service{

	private HashSet<String> mBlockedIcons = new HashSet<String>();
	/**
	 * Maps each blocked package name to its uid, because the per-package notification call needs
	 * both.
	 */
	private HashMap<String, Integer> mBlockedNotifications = new HashMap<String, Integer>();
	private INotificationManager mNotificationManager; 
	private SharedPreferences sp, spIcon;
	private List<PackageInfo> mPackageInfoList;

	public NotificationManageService() {
		// Gets the notification manager binder straight from ServiceManager, which exposes the
		// per-package enable calls used by the receiver.
		mNotificationManager = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
	}

    BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();   
            // Recomputed on every broadcast so both collections match the current preferences.
            initialUserState();
            if("com.settings.notificationsetting.turn_on".equals(action)){ //开启时，屏蔽已记录的通知和图标
            	for(String packagename : mBlockedNotifications.keySet()){
            		int uid = mBlockedNotifications.get(packagename);
            		// A RemoteException for one package is printed and the loop goes on to the
            		// next package.
            		try {
						mNotificationManager.setNotificationsEnabledForPackage(packagename, uid ,false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
            	
            	for (String packagename : mBlockedIcons){
            		try {
						mNotificationManager.setNotificationsIconEnabledForPackage(packagename, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
            }else if(("com.settings.notificationsetting.turn_off").equals(action)){ //关闭时，恢复通知和图标
            	for(String packagename : mBlockedNotifications.keySet()){
            		int uid = mBlockedNotifications.get(packagename);
            		try {
						mNotificationManager.setNotificationsEnabledForPackage(packagename, uid ,true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
            	
            	for(String packagename : mBlockedIcons){
            		try {
						mNotificationManager.setNotificationsIconEnabledForPackage(packagename,true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
            }

        }  
    };  

	/**
	 * A stored false marks a package as blocked; a missing key defaults to true, so packages never
	 * saved stay unblocked. Only packages in the list loaded by onStartCommand are considered.
	 */
	private void initialUserState(){
		mBlockedNotifications.clear();
		mBlockedIcons.clear();
		for(PackageInfo pInfo : mPackageInfoList){
			if(!sp.getBoolean(pInfo.packageName, true)){
				mBlockedNotifications.put(pInfo.packageName, pInfo.applicationInfo.uid);
			}
			if(!spIcon.getBoolean(pInfo.packageName, true)){
				mBlockedIcons.add(pInfo.packageName);
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reloaded on every start command, so packages installed since the previous start are
		// picked up.
		mPackageInfoList = getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		sp = this.getSharedPreferences("notifyManagerState", MODE_PRIVATE);
		spIcon = this.getSharedPreferences("notifyIconManagerState", MODE_PRIVATE);

		IntentFilter intentFilter = new IntentFilter("com.settings.notificationsetting.turn_on");
		intentFilter.addAction("com.settings.notificationsetting.turn_off");
		this.registerReceiver(mReceiver, intentFilter);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

}
