/*
 * Answers from the parent activity that the manifest declares, read through NavUtils.
 */
package com.evretec.coughing.sounds;

import android.app.Activity;
import android.support.v4.app.NavUtils;

/**
 * Tells whether a screen has a parent screen to go up to.
 */
public class ParentLookup {

    /**
     * true when the manifest names a parent screen for the activity.
     */
    public boolean check(Activity activity, String style) {
        return NavUtils.getParentActivityName(activity) != null;
    }
}
