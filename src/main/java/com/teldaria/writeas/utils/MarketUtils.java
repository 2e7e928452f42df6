/*
 * Detects the app's install environment: whether its installing package is the Amazon Appstore,
 * and whether the device reports a chromium brand and manufacturer. Both checks are stateless
 * static calls that read the package manager or the build constants.
 */
package com.teldaria.writeas.utils;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class MarketUtils {

    private static final String AMAZON_APPSTORE_PACKAGE = "com.amazon.venezia";
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    public static boolean isAmazonAppstore(Context context) {
        String installerPackageName;
        PackageManager pm = context.getPackageManager();

        try {
            // Android R (API 30) added getInstallSourceInfo; older releases only offer
            // getInstallerPackageName, so the lookup branches on the running SDK level.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = pm.getInstallSourceInfo(context.getPackageName());
                installerPackageName = installSourceInfo.getInstallingPackageName();
            }else {
                installerPackageName = pm.getInstallerPackageName(context.getPackageName());
            }
            // Calling equals on the constant means a null installer name gives false instead of
            // throwing.
            return AMAZON_APPSTORE_PACKAGE.equals(installerPackageName);
        } catch (IllegalArgumentException | PackageManager.NameNotFoundException e) {
            // A failed lookup is treated as not installed from that store.
            return false;
        }
    }

    public static boolean isChromeOS() {
        return Build.BRAND.equals("chromium") && Build.MANUFACTURER.equals("chromium");
    }
}
