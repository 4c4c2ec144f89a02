/*
 * Gives the app's screens a common start. onCreate sets up network status, then has the subclass
 * set its layout, then turns on the up arrow when the subclass says a parent is reachable. The
 * abstract methods are the hooks each screen fills in, and the rest have do-nothing or
 * pass-through defaults.
 */
package com.evretec.coughing.sounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar title and the up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * sets the screen's layout, so the subclass finds its views right after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int swatchColor, int darkColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStatus.init(this);
        setContentView();
        // This is null when the theme gives no action bar and none has been set, so the up arrow
        // is then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * called once the ad service allows a deferred ad load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and showIcons are not used here, so a subclass that needs them must override
     * this.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
        return super.onCreateOptionsMenu(menu);
    }
}
