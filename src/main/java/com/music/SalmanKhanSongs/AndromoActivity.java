/*
 * Gives the audio screens one shared onCreate. Each subclass supplies its layout through
 * setContentView() and answers the flag hooks, and the base then turns on the action bar's Up
 * arrow when the toolbar is enabled and the screen is either reachable from the launcher or a
 * detail screen. Pressing Up simply finishes the screen. ParentChecker decides reachability by
 * comparing the activity's class name with getParentClassNamesArray().
 */
package com.music.SalmanKhanSongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the audio screens: sets their layout and the action bar's Up arrow back to the launcher. */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is touched.
        setContentView();
        if (isToolbarEnabled()) {
            // Only called when isToolbarEnabled() is true, since getSupportActionBar() needs a
            // support action bar to exist. Up shows if either flag holds.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and flag arguments are ignored; this just delegates to the standard
     * one-argument menu callback.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen rather than starting a parent, so the user lands on whatever
            // activity is below it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Tells whether the launcher lists an activity, so Up can lead back to it. */
    public static class ParentChecker {
        /**
         * Returns true only when the activity's fully qualified class name equals one entry of
         * getParentClassNamesArray(); an empty array gives false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String name = activity.getClass().getName();
            for (String parentName : activity.getParentClassNamesArray()) {
                if (name.equals(parentName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
