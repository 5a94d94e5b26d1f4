/*
 * Turns the parallel SECTIONS and TITLES arrays into a plain list. A tap looks up the class at the
 * same position and either runs a market section's own intent or starts the screen through
 * ActivityNavigator, so an interstitial may come first. The screen has no parent, so no Up arrow
 * shows.
 */
package com.taltatec.infinitelyrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: the app's sections by title; tapping one opens it. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Must stay the same length and order as TITLES: the list position indexes both.
     */
    private static final Class<?>[] SECTIONS = {Gallery188612.class, Html122604.class, Html122605.class,
            Html122692.class, Html122693.class, Market296453.class, Market296849.class};
    private static final int[] TITLES = {R.string.Gallery188612_activity_title, R.string.Html122604_activity_title,
            R.string.Html122605_activity_title, R.string.Html122692_activity_title,
            R.string.Html122693_activity_title, R.string.Market296453_title, R.string.Market296849_title};

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here because the adapter needs strings, not resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The market sections aren't started as screens; their own runIntent is called on a new
        // instance instead.
        if (SECTIONS[position] == Market296453.class) {
            new Market296453().runIntent(this);
        } else if (SECTIONS[position] == Market296849.class) {
            new Market296849().runIntent(this);
        } else {
            // Every other entry is an activity class, opened with the interstitial around it.
            ActivityNavigator.launch(this, new Intent(this, SECTIONS[position]));
        }
    }
}
