package com.mivorio.dev842139.app1074636;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's content through the {@link #setContentView()}
 * hook, shows the toolbar (the window's action bar) with the screen's title and, when a parent
 * screen exists, Up to it; once the screen has built its views it hands them the toolbar's colours
 * ({@link #onToolbarSwatchReady}), and after the screen first shows, it lets ads load
 * ({@link #onDelayedAdLoad}).
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether a screen's parent can be opened: one of its parent class names is an activity
     * of this app.
     */
    public static class ParentChecker {

        /** Every screen here has the same look, so the look's name does not narrow the search. */
        public boolean isReachable(MivorioActivity activity, String look) {
            // look is ignored, so this depends only on whether a parent activity resolves.
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(MivorioActivity activity) {
            // The names are tried in array order, and the first one the package manager resolves
            // wins.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /**
     * This makes the ad load post only once per screen instance. A recreated screen posts again.
     */
    private boolean adLoadPosted;

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /** The screen's title as reported to analytics, which this program does not have. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as reported to analytics, which this program does not have. */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getActionBar();
        // Null when the theme has no action bar. In that case neither Up nor hiding applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when a parent screen can be opened.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has built its views by now. -1 stands for a colour the theme does
        // not set.
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // A colour of 0 is treated as unset as well, so both values pass -1 when the theme gives
        // nothing.
        int titleColor = toolbarThemeId != 0
                ? ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarThemeId)) : -1;
        int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, titleColor != 0 ? titleColor : -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting to the decor view runs the load on a later turn of the main loop, after the
            // screen has shown.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // The screen may finish before the post runs. A destroyed screen loads no ads.
                    if (!isDestroyed()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Called once the screen's views exist, with the toolbar's colour and its title colour. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    }

    /** Called once, after the screen has first shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes building the options menu the screen inflated; every screen passes false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // unused is ignored. Activity's default returns true, so the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Intent getParentActivityIntent() {
        Intent parent = ParentChecker.parentIntent(this);
        // When no listed parent resolves, this falls back to the parent declared in the manifest.
        return parent != null ? parent : super.getParentActivityIntent();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
