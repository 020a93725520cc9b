/*
 * Base activity for the app's screens, built on AppCompatActivity. onCreate first calls the
 * setContentView() hook. It then shows or hides the support action bar according to
 * isToolbarEnabled, sets the up button from isParentReachable, and posts onDelayedAdLoad to the
 * main-thread handler. onPostCreate reads the primary colour and the toolbar theme's title colour
 * and passes both to onToolbarSwatchReady. The other protected methods are defaults that
 * subclasses override, and ActivityHelper checks whether any named parent class can be loaded.
 */
package com.miritix.bobmarley;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the content through the setContentView() hook and
 * sets up the action bar; once the subclass's onCreate is done, the bar's colours are handed to
 * onToolbarSwatchReady, and the ad load is posted to onDelayedAdLoad.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it also
     * runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is read, so the subclass's layout is already in place when
        // the bar is set up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Posting, rather than calling directly, puts the ad load behind the current message,
        // which still includes the rest of the subclass's onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates there exist when it colours
     * them. The swatch is the action bar's colour and the toolbar theme's title colour; -1 means
     * none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            // Stays -1 when the theme has no toolbar_theme attribute, which getAttrResourceId
            // reports as 0.
            int titleColor = -1;
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTitleColor(ThemeUtils.obtainStyle(this, themeId));
            }
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), titleColor);
        }
    }

    /**
     * Sets the screen's content view; called by onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int windowColor, int swatchColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called once after onCreate, on the UI thread, to load the screen's ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Empty by default, so ActivityHelper finds no parent unless a subclass names one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defaults to true, so every screen shows its action bar unless a subclass returns false.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates the items every screen has after the subclass has inflated its own; these screens
     * share none, so the flag asks for nothing more.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShared) {
        // Passes only the menu to the framework method; the inflater and the flag are not read
        // here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds out whether a screen has a parent to go up to.
     */
    static class ActivityHelper {
        /**
         * @return true when a class named in the screen's parent class names exists
         */
        boolean isParentReachable(AndromoActivity activity, String style) {
            // Returns on the first name that loads. An empty array falls through to false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName also initialises the class it loads, not only checks that it
                    // exists.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next name.
                }
            }
            return false;
        }
    }
}
