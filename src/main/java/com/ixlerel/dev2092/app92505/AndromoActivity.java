package com.ixlerel.dev2092.app92505;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content and the title, shows the up button when the parent screen
 * (named by {@link #getParentClassNamesArray()}) exists, and calls the screens' hooks at their points.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Main-thread handler, so the ad load runs on the UI thread after the message that created the
     * screen.
     */
    private final Handler delayedAdHandler = new Handler(Looper.getMainLooper());

    /**
     * The screen may finish before the posted load runs; a finishing screen loads no ads.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** Class names of the parent screens, first one that exists wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * When true and the toolbar is enabled, onCreate shows the up button.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the content exists with the toolbar colour and its text colour (-1: keep the theme's). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Content comes first so the action bar and the toolbar hook below see the screen's views.
        setContentView();

        // Null when the theme has no action bar; nothing is then hidden or given an up button.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Posted, not called, so onDelayedAdLoad runs only after onCreate has returned.
        delayedAdHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);

        // Called after super.onPostCreate; -1 for both colours keeps the theme's.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed before the posted load runs never loads ads.
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(final int titleRes) {
        setTitle(titleRes);
    }

    /** Called once, after the screen is created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Not an override of the one-argument method: it wires the share item, then returns that
     * method's result.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean hasOwnItems) {
        final MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            // An item with an action view gets no menu click of its own, so the view's click is
            // forwarded to onOptionsItemSelected.
            share.getActionView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onOptionsItemSelected(share);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up goes to the first parent class that exists, clearing the screens above it and
        // finishing this one; with no parent the default handling applies.
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = ParentChecker.findParent(getParentClassNamesArray());
            if (parent != null) {
                final Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null by default: nothing is kept across a configuration change unless a screen overrides
     * this.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen's parent screen exists in the app. */
    public static class ParentChecker {

        /**
         * Screens that are not AndromoActivity never have a parent here.
         */
        public boolean check(final Activity activity, final String style) {
            if (activity instanceof AndromoActivity) {
                return findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
            }
            return false;
        }

        /**
         * A null array, names that fail to load and classes that are not Activity all give null;
         * the first Activity class in order wins.
         */
        static Class<?> findParent(final String[] classNames) {
            if (classNames != null) {
                for (final String className : classNames) {
                    try {
                        final Class<?> cls = Class.forName(className);
                        if (Activity.class.isAssignableFrom(cls)) {
                            return cls;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not in this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
