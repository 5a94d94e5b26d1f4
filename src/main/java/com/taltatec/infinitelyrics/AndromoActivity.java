/*
 * Subclasses supply the content, titles, type and parent names through the abstract methods.
 * onCreate sets the content before touching the action bar, and the subclasses shown call
 * super.onCreate first, so their views exist afterwards. Up is resolved from
 * getParentClassNamesArray through findParentClass, both for showing the arrow and for handling
 * it.
 */
package com.taltatec.infinitelyrics;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import standin.Analytics;

/**
 * The base of every screen: sets the content, shows the action bar with Up to the parent, and
 * sends a page view each time the screen starts.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParentClass(activity) != null;
        }
    }

    /** The first class named in getParentClassNamesArray() that exists, or null. */
    static Class<?> findParentClass(AndromoActivity activity) {
        // Names are tried in array order and missing classes are skipped; an empty array, as
        // MainActivity gives, yields null.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The Up arrow shows only when the subclass says its parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to a screen from another one counts as a further page
        // view.
        Analytics.sendPageView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // A detail screen returns to the list that opened it; any other screen brings its parent
        // to the front.
        Class<?> parentClass = findParentClass(this);
        // Example: the photo screen is a detail screen, so it only finishes and starts nothing,
        // which the gallery test checks.
        if (!isDetailActivity() && parentClass != null) {
            startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
