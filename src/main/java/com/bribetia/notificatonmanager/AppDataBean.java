/*
 * Holds one installed package's name, label, icon and uid for the app lists; toString prints only
 * the package name and label.
 */
package com.bribetia.notificatonmanager;

import android.graphics.drawable.Drawable;

class AppDataBean {
    String packageName;
    String appName;
    Drawable appIcon;
    int uid;

    public AppDataBean(String pkgName, String aName, Drawable aIcon, int uid) {
        packageName = pkgName;
        appName = aName;
        appIcon = aIcon;
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "AppDataBean [packageName=" + packageName + ", appName="+ appName + "]";
    }
}
