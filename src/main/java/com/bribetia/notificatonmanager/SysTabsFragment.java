/*
 * Lists system apps with two checkboxes each: one controls whether the app may post notifications
 * and one controls its status bar icon. Every change is sent straight to the platform notification
 * service. The host activity supplies the app list and the first blocked sets through setAdapter,
 * which depends on the list view, adapter and activity stored by onCreateView. Static collections
 * shared by the adapter, the click listeners and the broadcast receiver record which packages are
 * blocked. A global switch held by the activity decides whether rows can be edited, and broadcasts
 * re-apply or lift every recorded block at once.
 */
package com.bribetia.notificatonmanager;

import android.app.INotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 系统应用通知管理Fragment
 */
public class SysTabsFragment extends Fragment {

	//得到INotificationManager对象
    private INotificationManager mNotificationManager = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
	private static ListView mListView;
	private static ListViewAdapter mAdapter;
	/**
	 * Rows shown by the adapter, addressed by position; initialData replaces the whole list, so
	 * positions always refer to the list the activity last returned.
	 */
	private static ArrayList<AppDataBean> systemAppNameList = new ArrayList<AppDataBean>();
	//系统应用报名及uid hashmap
	private static HashMap<String, Integer> mBlockedNotificationsSys = new HashMap<String, Integer>();
	/**
	 * Keys in both files are package names, with true meaning enabled: sp holds notification state
	 * under "notifyManagerState" and spIcon holds icon state under "notifyIconManagerState".
	 */
	private SharedPreferences sp, spIcon;
	private SharedPreferences.Editor edit, editIcon;
	/**
	 * Local copy of the activity's global switch, refreshed in onCreateView and on every
	 * broadcast; while it is false, checkboxes are disabled and clicks are ignored.
	 */
	private boolean switchIsChecked;
	//系统应用桌面通知图标
	private static HashSet<String> mBlockedIconsSys = new HashSet<String>();
	/**
	 * Static so the static setAdapter and initialData can reach it; it is only assigned in
	 * onCreateView and in the receiver.
	 */
	private static NotificationManagerMainActivity activity;

	//监听
	BroadcastReceiver mSwitchChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the switch so that rows redrawn after this broadcast enable or disable
			// their checkboxes to match.
			activity=(NotificationManagerMainActivity) getActivity();
			switchIsChecked = activity.getSwitchState();
			//状态栏通知开关
			if (intent.getAction().equals("com.notificationsetting.turn_on")) {
			    //关掉所有通知
				for (String key : mBlockedNotificationsSys.keySet()) {
					// Only packages already recorded as blocked are touched, and each is passed
					// with the uid stored as its map value, so apps the user unchecked go silent
					// again.
					Integer value = mBlockedNotificationsSys.get(key);
					try {
						mNotificationManager.setNotificationsEnabledForPackage(key, value, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				//关掉所有桌面图标
				for(String key:mBlockedIconsSys){
					try {
					    // Icons are switched off by package name alone, with no uid.
					    mNotificationManager.setNotificationsIconEnabledForPackage(key, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			//状态栏通知开关
			} else if (intent.getAction().equals("com.notificationsetting.turn_off")) {
				//打开所有通知
				for (String key : mBlockedNotificationsSys.keySet()) {
					// Lifting the blocks leaves the map and set as they are, so a later turn_on
					// broadcast re-applies the same packages.
					Integer value = mBlockedNotificationsSys.get(key);
					try {	
						mNotificationManager.setNotificationsEnabledForPackage(key, value, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				//打开所有桌面图标
				for(String key:mBlockedIconsSys){
					try {
						mNotificationManager.setNotificationsIconEnabledForPackage(key, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			//更新listview
			mAdapter.notifyDataSetChanged();
		}	
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tabs_sys, null);
		mListView = (ListView) v.findViewById(R.id.listView_tabs_sys);
		mAdapter = new ListViewAdapter();
		activity=(NotificationManagerMainActivity) getActivity();
		switchIsChecked = activity.getSwitchState();
		sp=activity.getSharedPreferences("notifyManagerState", Context.MODE_PRIVATE);
		edit = sp.edit();
		spIcon=activity.getSharedPreferences("notifyIconManagerState", Context.MODE_PRIVATE);
		editIcon = spIcon.edit();
		// Listens for both switch actions on the activity; the matching unregister happens in
		// onDestroy.
		IntentFilter intentFilter=new IntentFilter("com.notificationsetting.turn_on");
		intentFilter.addAction("com.notificationsetting.turn_off");
		getActivity().registerReceiver(mSwitchChangedReceiver, intentFilter);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before unregistering; only blocked packages are written, as false, and enabled ones
		// keep whatever value the click handlers last committed.
		saveUserStatus();
		getActivity().unregisterReceiver(mSwitchChangedReceiver);
	}

	//设置适配器
	public static void setAdapter(){
		// The static collections must be replaced before the adapter is attached, because getCount
		// reads systemAppNameList.
		initialData();
		mListView.setAdapter(mAdapter);
	}

	private void saveUserStatus() {
		for (String key : mBlockedNotificationsSys.keySet()) {
			// Commits once per key, so three blocked packages mean three synchronous writes.
			edit.putBoolean(key, false);
			edit.commit();
		}
		for (String key : mBlockedIconsSys) {
			editIcon.putBoolean(key, false);
			editIcon.commit();
		}
	}

	private static void initialData() {
		// Replaces all three shared collections, dropping any entries that getView or the
		// listeners added earlier.
		systemAppNameList=activity.getSystemAppList();
		mBlockedNotificationsSys=activity.getSystemAppNotificationList();
		mBlockedIconsSys=activity.getSystemAppNotificationIconList();
	}

	class ListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return systemAppNameList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are reached only by position into systemAppNameList; no item object or stable
			// id is provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so listeners never
			// carry over from another position.
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_sys, null);
			TextView tvName = (TextView) view.findViewById(R.id.textView_name_sys);
			ImageView image=(ImageView)view.findViewById(R.id.imageView_sys);
			final CheckBox cbxStatusbar=(CheckBox)view.findViewById(R.id.cbx_statusbar_sys);
			final CheckBox cbxNotification=(CheckBox)view.findViewById(R.id.cbx_notification_sys);

			tvName.setText(systemAppNameList.get(position).appName);
			image.setImageDrawable(systemAppNameList.get(position).appIcon);
			//系统应用通知管理开关
			if(switchIsChecked){
				// Both boxes first follow the global switch; the status bar box is decided again
				// below once the notification state is known.
				cbxStatusbar.setEnabled(true);
				cbxNotification.setEnabled(true);
			}else {
				cbxStatusbar.setEnabled(false);
				cbxNotification.setEnabled(false);
			}
			//设置选择框初始状态
			try {
				// The checked state mirrors the service, and a package that is disabled but
				// missing from the map is added with its uid so that broadcasts cover it too.
				boolean areNotificationsEnabled=mNotificationManager.areNotificationsEnabledForPackage(systemAppNameList.get(position).packageName, systemAppNameList.get(position).uid);
				cbxNotification.setChecked(areNotificationsEnabled);
				if(!areNotificationsEnabled&&!mBlockedNotificationsSys.containsKey(systemAppNameList.get(position).packageName)){
					mBlockedNotificationsSys.put(systemAppNameList.get(position).packageName, systemAppNameList.get(position).uid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				boolean areIconsEnabled=mNotificationManager.areNotificationsIconEnabledForPackageInt(systemAppNameList.get(position).packageName);
				cbxStatusbar.setChecked(areIconsEnabled);
				// Same idea for icons: a package whose icon is disabled but is missing from the
				// set is recorded in it.
				if(!areIconsEnabled&&!mBlockedIconsSys.contains(systemAppNameList.get(position).packageName)){
					mBlockedIconsSys.add(systemAppNameList.get(position).packageName);
				}
				// The icon box is editable only when the switch is on and notifications are
				// allowed; for example, switch on with notifications off gives a disabled icon
				// box.
				if(switchIsChecked&&cbxNotification.isChecked()){
					cbxStatusbar.setEnabled(true);
				}else {
					cbxStatusbar.setEnabled(false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			//设置选择框监听状态
			cbxNotification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing while the global switch is off.
					if(switchIsChecked){
						try {
							// The service call comes first; if it throws RemoteException, the
							// collections and preferences below stay unchanged.
							mNotificationManager.setNotificationsEnabledForPackage(systemAppNameList.get(position).packageName, systemAppNameList.get(position).uid, cbxNotification.isChecked());
							if(cbxNotification.isChecked()){
								// Enabling notifications also turns the icon on and unlocks its
								// box, so both the map and the icon set drop the package.
								mBlockedNotificationsSys.remove(systemAppNameList.get(position).packageName);
								edit.putBoolean(systemAppNameList.get(position).packageName, true);
								edit.commit();
								//设为true让statusbar显示通知图标
								mNotificationManager.setNotificationsIconEnabledForPackage(systemAppNameList.get(position).packageName, true);
								mBlockedIconsSys.remove(systemAppNameList.get(position).packageName);
								editIcon.putBoolean(systemAppNameList.get(position).packageName,true);
								editIcon.commit();
								cbxStatusbar.setEnabled(true);
								cbxStatusbar.setChecked(true);
							}else {
								// Disabling notifications also turns the icon off and locks its
								// box, recording the package in both blocked collections.
								mBlockedNotificationsSys.put(systemAppNameList.get(position).packageName, systemAppNameList.get(position).uid);
								edit.putBoolean(systemAppNameList.get(position).packageName,false);
								edit.commit();
								//设为false让statusbar不显示通知图标
								mNotificationManager.setNotificationsIconEnabledForPackage(systemAppNameList.get(position).packageName, false);
								mBlockedIconsSys.add(systemAppNameList.get(position).packageName);
								editIcon.putBoolean(systemAppNameList.get(position).packageName,false);
								editIcon.commit();
								cbxStatusbar.setEnabled(false);
								cbxStatusbar.setChecked(false);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}			
					}
				}
			});
			cbxStatusbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(switchIsChecked){
						try {
							// Read after the click has toggled the box, so this is the new state
							// the user chose.
							boolean isChecked=cbxStatusbar.isChecked();
							//状态栏通知图标
							mNotificationManager.setNotificationsIconEnabledForPackage(systemAppNameList.get(position).packageName, isChecked);
							if(isChecked){
								mBlockedIconsSys.remove(systemAppNameList.get(position).packageName);
								editIcon.putBoolean(systemAppNameList.get(position).packageName,true);
								editIcon.commit();
							}else {
								mBlockedIconsSys.add(systemAppNameList.get(position).packageName);
								editIcon.putBoolean(systemAppNameList.get(position).packageName, false);
								editIcon.commit();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
			return view;
		}
	}
}
