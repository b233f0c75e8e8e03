/*
 * Guesses whether the app runs on an Android emulator from build properties. It returns true only
 * when the model matches one of the listed SDK or emulator names and the brand is one of the
 * generic values. The model comparisons ignore case, except the sdk_phone check, which is
 * case-sensitive.
 */
package com.selvavik.util;

import android.os.Build;

public class DeviceUtil {

    public static boolean isEmulator() {
        return (Build.MODEL.equalsIgnoreCase("google_sdk") ||
                Build.MODEL.equalsIgnoreCase("sdk") ||
                Build.MODEL.equalsIgnoreCase("Android SDK built for x86") ||
                Build.MODEL.equalsIgnoreCase("Android SDK built for x86_64") ||
                Build.MODEL.equalsIgnoreCase("emulator") ||
                Build.MODEL.contains("sdk_phone"))
                &&
                (Build.BRAND.equalsIgnoreCase("generic") ||
                Build.BRAND.equalsIgnoreCase("generic_x86") ||
                Build.BRAND.equalsIgnoreCase("generic_x86_64"));
    }
}
