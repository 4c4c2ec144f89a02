// Stand-in for the ad service, which is not part of this project: it shows no ads and lets the
// screen's calls run. The real ad service would fill the given layout.
package com.evretec.coughing.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
