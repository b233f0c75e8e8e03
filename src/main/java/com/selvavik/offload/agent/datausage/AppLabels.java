/*
 * Turns byte counts and app user IDs into text and icons for display. The uid methods scan a
 * caller-supplied list of installed applications for the first entry with a matching uid. They
 * then ask the PackageManager for that entry's label or icon, and fall back to the package name,
 * an AndroidUid label or the default app icon.
 */
package com.selvavik.offload.agent.datausage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

public class AppLabels {
    
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent picks the unit prefix: with si false, 1536 bytes gives log(1536)/log(1024)
        // ≈ 1.06, so exp is 1, the prefix is "Ki", and 1536/1024 prints as "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    public static String getAppLabel(Integer uid, Context context, List<ApplicationInfo> appList) {
        String packageName;
        String appName;
        
        for ( ApplicationInfo app : appList ) {
            // uid is unboxed here, so it must not be null; a uid shared by several packages
            // resolves to whichever comes first in appList.
            if (app.uid == uid ) {
                packageName = app.packageName;
                appName = packageName;
                
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                    appName = (String) context.getPackageManager().getApplicationLabel(ai);
                }	
                catch (final PackageManager.NameNotFoundException e) {}
                return appName;
            }
        }
        AndroidUid auid = AndroidUid.fromUid(uid);
        // No listed app matched, so known system uids show their enum label and any other number
        // shows as "uid:" followed by the number.
        appName = (auid != null) ? auid.getLabel() : "uid:" + uid;
        return appName;
    }
    
public static String getPackageNameForUid(Integer uid, Context context, List<ApplicationInfo> appList) {
        
        for ( ApplicationInfo app : appList ) {
            if (app.uid == uid ) {
                return app.packageName;
            }
        }
        return "unknown";
    }
    
    public static Drawable getAppIcon(Integer uid, Context context, List<ApplicationInfo> appList) {
        String packageName;
        Drawable icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        
        for ( ApplicationInfo app : appList ) {
            if (app.uid == uid ) {
                packageName = app.packageName;
                
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                    icon = context.getPackageManager().getApplicationIcon(ai);
                }	
                catch (final PackageManager.NameNotFoundException e) {
                    // keep looking for another package sharing this uid
                    continue;
                }
                // Stops at the first package whose icon loads; if none loads, the default icon set
                // before the loop is returned.
                break;
            }
        }
        return icon;
    }
}
