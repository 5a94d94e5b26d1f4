/*
 * Opens the launcher and clicks each list entry in turn. For each screen it checks which screen
 * starts, that the screen shows the up arrow, and that up returns to the launcher and finishes the
 * screen. The last two entries open store links instead. A second test counts the analytics page
 * views in the log.
 */
package com.taltatec.infinitelyrics;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * In list order: entry i opens SCREENS[i], and entries 5 and 6 are the two store links.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AndromoActivity>[] SCREENS = new Class[]{Gallery188612.class, Html122604.class, Html122605.class,
            Html122692.class, Html122693.class};

    @Test
    public void launcherOpensEachSectionAndUpReturnsToIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.sections);
        // Seven entries: the five screens plus the two store links.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.app_name), main.getActionBar().getTitle());

        for (int i = 0; i < SCREENS.length; i++) {
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), opened.getComponent().getClassName());

            AndromoActivity screen = Robolectric.buildActivity(SCREENS[i], opened).setup().get();
            // Masks the display options so that only the home-as-up bit is compared.
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // android.R.id.home is the up button.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
        // Opening a screen reloads the interstitial, which has no fill.
        assertTrue(AdLoader.interstitial.hasAdFailed());

        list.performItemClick(null, 5, 5);
        assertEquals("market://details?id=com.taltatec.infinitelyrics", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(null, 6, 6);
        assertEquals("market://developer?id=Taltatec", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachStartSendsPageView() {
        // stop then start runs onStart a second time, so one screen should log two page views.
        Robolectric.buildActivity(Html122605.class).setup().stop().start();
        int pageViews = 0;
        // Page views are logged under the Analytics tag as type, " / ", title, so the match looks
        // for this screen's pair.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains("HTML Archive / Page 122605")) {
                pageViews++;
            }
        }
        assertEquals(2, pageViews);
    }
}
