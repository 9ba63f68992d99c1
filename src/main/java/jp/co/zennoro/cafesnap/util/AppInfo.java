/*
 * Reads this app's version name, version code and display label from the package manager, looking
 * up its own package by name.
 */
package jp.co.zennoro.cafesnap.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returned as "" if looking up the app's own package fails; the error is only logged.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e.getMessage());
        }
        return versionName;
    }

    public static int getVersionCode(Context context){
        PackageManager packageManager = context.getPackageManager();
        // Falls back to 1 when the lookup fails; the GET_META_DATA flag adds metadata to the
        // result but does not change versionCode.
        int versionCode = 1;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            Logger.logError(e.getMessage());
        }

        return versionCode;
    }


    public static String getAppName(Context context){
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        // The label comes from the app's ApplicationInfo and is converted from CharSequence to
        // plain text.
        CharSequence label =  packageManager.getApplicationLabel(appInfo);
        return label.toString();
    }

}
