/*
 * Finds a screen's title by its position in the array of activity class names, reading the label
 * that the manifest gives that activity. Any failure falls back to the app's label, so a string is
 * always returned.
 */
package com.evretec.coughing.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * the manifest label of the screen at that index. An index outside the array gives the app's
     * own label.
     */
    public static String titleAt(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // Array entries are relative to the package: an entry "Main" becomes
                // "<package>.Main".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
