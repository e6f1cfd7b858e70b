/*
 * Shows the user's installed apps in a list, each row with one checkbox for whether the app may
 * post notifications and one for whether its status bar icon is shown. Row state is read from the
 * system notification service, and every click writes back to that service, to two in-memory block
 * records and to two SharedPreferences files. A broadcast receiver for the master switch
 * re-applies or lifts every recorded block at once, and onDestroy persists the recorded blocks.
 * The static setAdapter relies on fields that onCreateView assigns, so onCreateView must run
 * first.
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
import java.util.Set;

public class UserTabsFragment extends Fragment {

    /**
     * Row source for the adapter, indexed by list position; initialData replaces it, and getCount
     * reads its size on every layout.
     */
    private static ArrayList<AppDataBean> userAppNameList = new ArrayList<AppDataBean>();
    /**
     * Maps package name to uid, because setNotificationsEnabledForPackage needs both values to act
     * on a package.
     */
    private static HashMap<String, Integer> mBlockedNotifications = new HashMap<String, Integer>(); // 不允许发送通知栏的通知
    /**
     * Holds package names only, since the icon calls on the service take just the package.
     */
    private static HashSet<String> mBlockedIcons = new HashSet<String>(); // 不允许显示在通知栏的通知
    /**
     * Static so that the static setAdapter can reach the list and adapter; both are null until
     * onCreateView assigns them.
     */
    private static ListView mListView;
    private static ListViewAdapter mAdapter;
    /**
     * Binder proxy for the system notification service; every read and write of notification and
     * icon state goes through it.
     */
    private INotificationManager mNotificationManager = INotificationManager.Stub.asInterface(ServiceManager
            .getService(Context.NOTIFICATION_SERVICE));
    /**
     * Per-package booleans in "notifyManagerState" for notification permission and in
     * "notifyIconManagerState" for icon visibility, keyed by package name.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;
    private SharedPreferences spIcon;
    private SharedPreferences.Editor editIcon;
    /**
     * Static so the static initialData can ask the activity for the app list and block records.
     */
    private static NotificationManagerMainActivity activity;
    /**
     * Snapshot of the master switch. It decides whether checkboxes are enabled and whether click
     * handlers do anything, and it is refreshed in onCreateView and on each switch broadcast.
     */
    private boolean switchIsChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs_user, null);
        mListView = (ListView) view.findViewById(R.id.listView_user);
        // The adapter is created here but attached to the list only when setAdapter runs.
        mAdapter = new ListViewAdapter();

        activity = (NotificationManagerMainActivity) getActivity();
        switchIsChecked = activity.getSwitchState();

        sp = activity.getSharedPreferences("notifyManagerState", Context.MODE_PRIVATE);
        edit = sp.edit();

        spIcon = activity.getSharedPreferences("notifyIconManagerState", Context.MODE_PRIVATE);
        editIcon = spIcon.edit();

        // 注册开关变化广播，当通知管理总开关改变时执行的操作
        IntentFilter filter = new IntentFilter("com.notificationsetting.turn_on");
        filter.addAction("com.notificationsetting.turn_off");
        // Registered on the activity; onDestroy unregisters it, so the two calls must stay paired.
        getActivity().registerReceiver(mSwitchChangedReceiver, filter);
        return view;
    }

    BroadcastReceiver mSwitchChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Re-reads the switch before acting, so the redraw at the end enables or disables the
            // checkboxes to match.
            activity = (NotificationManagerMainActivity) getActivity();
            switchIsChecked = activity.getSwitchState();

            // Turning the switch on blocks again every recorded package; for example, an entry "a"
            // → 10123 leads to setNotificationsEnabledForPackage("a", 10123, false).
            if (intent.getAction().equals("com.notificationsetting.turn_on")) {
                Set<String> keySet = mBlockedNotifications.keySet();
                for (String key : keySet) {
                    int value = mBlockedNotifications.get(key);
                    try {
                        // 禁止发送通知
                        mNotificationManager.setNotificationsEnabledForPackage(key, value, false);
                    } catch (RemoteException e) {
                        // A failed call for one package is printed and the loop moves on to the
                        // next package.
                        e.printStackTrace();
                    }
                }

                for (String key : mBlockedIcons) {
                    try {
                        // 禁止显示通知
                        mNotificationManager.setNotificationsIconEnabledForPackage(key, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("com.notificationsetting.turn_off")) {
                Set<String> keySet = mBlockedNotifications.keySet();
                for (String key : keySet) {
                    int value = mBlockedNotifications.get(key);
                    try {
                        // 允许发送通知
                        mNotificationManager.setNotificationsEnabledForPackage(key, value, true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                for (String key : mBlockedIcons) {
                    try {
                        // 允许显示通知
                        mNotificationManager.setNotificationsIconEnabledForPackage(key, true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Redraws the rows, so getView queries the service again and applies the new switch
            // state.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before the receiver is unregistered and uses the editors created in onCreateView.
        saveUserStatus();
        getActivity().unregisterReceiver(mSwitchChangedReceiver);
    }

    // 从Activity中获得用户应用列表后显示在Fragment中
    public static void setAdapter() {
        // Refreshes the static collections first, so the rows drawn after attaching the adapter
        // see the activity's data.
        initialData();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Writes false for each recorded blocked package, committing after every key; allowed packages
     * are written as true only by the click handlers.
     */
    private void saveUserStatus() {
        Set<String> keySet = mBlockedNotifications.keySet();
        for (String pkg : keySet) {
            edit.putBoolean(pkg, false);
            edit.commit();
        }

        for (String pkg : mBlockedIcons) {
            editIcon.putBoolean(pkg, false);
            editIcon.commit();
        }
    }

    // 从Activity中获得用户应用列表及被禁止的通知记录
    private static void initialData() {
        // Replaces the references outright, so anything earlier rows added to the previous
        // collections is no longer seen here.
        userAppNameList = activity.getUserAppList();
        mBlockedNotifications = activity.getUserAppNotificationList();
        mBlockedIcons = activity.getUserAppNotificationIconList();
    }

    /**
     * Builds one row per entry of userAppNameList, looking rows up by position rather than through
     * getItem.
     */
    class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return userAppNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so checkbox state and listeners are set from
            // scratch each time.
            View inflate = getActivity().getLayoutInflater().inflate(R.layout.item_user, null);
            TextView tvName = (TextView) inflate.findViewById(R.id.textView_name_user);
            ImageView image = (ImageView) inflate.findViewById(R.id.imageView_user);
            final CheckBox cbxStatusbar = (CheckBox) inflate.findViewById(R.id.cbx_statusbar_user);
            final CheckBox cbxNotification = (CheckBox) inflate.findViewById(R.id.cbx_notification_user);

            tvName.setText(userAppNameList.get(position).appName);
            image.setImageDrawable(userAppNameList.get(position).appIcon);

            // Both checkboxes can be used only while the master switch is on; the status bar box
            // may be disabled again below.
            if (switchIsChecked) {
                cbxStatusbar.setEnabled(true);
                cbxNotification.setEnabled(true);
            } else {
                cbxStatusbar.setEnabled(false);
                cbxNotification.setEnabled(false);
            }

            try {
                // Queries by package and uid, and records a blocked app even if the user never
                // clicks it, so the switch broadcast also covers it; containsKey keeps an existing
                // uid from being overwritten.
                boolean areNotificationsEnabled = mNotificationManager.areNotificationsEnabledForPackage(
                        userAppNameList.get(position).packageName, userAppNameList.get(position).uid);
                cbxNotification.setChecked(areNotificationsEnabled);
                // 被禁止接收通知的用户应用加入到HashMap
                if (!areNotificationsEnabled) {
                    if (!mBlockedNotifications.containsKey(userAppNameList.get(position).packageName)) {
                        mBlockedNotifications.put(userAppNameList.get(position).packageName,
                                userAppNameList.get(position).uid);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                // Icon visibility is queried by package name only; hidden icons are recorded the
                // same way for the broadcast.
                boolean areNotificationsEnabled = mNotificationManager
                        .areNotificationsIconEnabledForPackageInt(userAppNameList.get(position).packageName);
                cbxStatusbar.setChecked(areNotificationsEnabled);
                // 被禁止显示通知的用户应用加入到HashSet
                if (!areNotificationsEnabled) {
                    if (!mBlockedIcons.contains(userAppNameList.get(position).packageName)) {
                        mBlockedIcons.add(userAppNameList.get(position).packageName);
                    }
                }

                // The status bar box stays usable only when the switch is on and notifications are
                // allowed; for example, switch on with notifications blocked leaves it disabled.
                if (switchIsChecked) {
                    if (!cbxNotification.isChecked()) {
                        cbxStatusbar.setEnabled(false);
                    } else {
                        cbxStatusbar.setEnabled(true);
                    }
                } else {
                    cbxStatusbar.setEnabled(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A CheckBox toggles itself before calling onClick, so isChecked already holds the
            // user's new choice when the handler runs.
            cbxNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the switch off the click changes nothing on the service or in storage.
                    if (switchIsChecked) {
                        try {
                            mNotificationManager.setNotificationsEnabledForPackage(
                                    userAppNameList.get(position).packageName, userAppNameList.get(position).uid,
                                    cbxNotification.isChecked());

                            // Allowing notifications also re-enables the icon and ticks the status
                            // bar box; blocking them also hides the icon and disables that box, so
                            // the two settings move together.
                            if (cbxNotification.isChecked()) {
                                // 当某个APP从“禁止”状态改为“允许”状态时，从HashMap中remove
                                mBlockedNotifications.remove(userAppNameList.get(position).packageName);
                                edit.putBoolean(userAppNameList.get(position).packageName, true);
                                edit.commit();

                                // 选中通知栏复选框
                                mNotificationManager.setNotificationsIconEnabledForPackage(
                                        userAppNameList.get(position).packageName, true);
                                mBlockedIcons.remove(userAppNameList.get(position).packageName);
                                editIcon.putBoolean(userAppNameList.get(position).packageName, true);
                                editIcon.commit();
                                cbxStatusbar.setEnabled(true);
                                cbxStatusbar.setChecked(true);

                            } else {
                                // 当某个APP从“允许”状态改为“禁止”状态时，向HashMap中add
                                mBlockedNotifications.put(userAppNameList.get(position).packageName,
                                        userAppNameList.get(position).uid);
                                edit.putBoolean(userAppNameList.get(position).packageName, false);
                                edit.commit();

                                // 取消通知栏复选框
                                mNotificationManager.setNotificationsIconEnabledForPackage(
                                        userAppNameList.get(position).packageName, false);
                                mBlockedIcons.add(userAppNameList.get(position).packageName);
                                editIcon.putBoolean(userAppNameList.get(position).packageName, false);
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

            // Changes only icon visibility, updating the service, mBlockedIcons and the icon
            // preference file together.
            cbxStatusbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (switchIsChecked) {
                        try {
                            boolean checked = cbxStatusbar.isChecked();
                            mNotificationManager.setNotificationsIconEnabledForPackage(
                                    userAppNameList.get(position).packageName, checked);
                            if (checked) {
                                mBlockedIcons.remove(userAppNameList.get(position).packageName);
                                editIcon.putBoolean(userAppNameList.get(position).packageName, true);
                                editIcon.commit();
                            } else {
                                mBlockedIcons.add(userAppNameList.get(position).packageName);
                                editIcon.putBoolean(userAppNameList.get(position).packageName, false);
                                editIcon.commit();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The row is returned with both listeners bound to this position.
            return inflate;
        }
    }
}
