/*
 * Drives InterstitialHelperBase through a subclass that always has an ad to show. One shared event
 * list records when the ad is shown and when the caller's action runs. Each AdRunTiming is checked
 * against the ad's close and fail callbacks. The static audio fields (pendingItem, awaitingPause,
 * audioReceiver) are set by hand and then exercised through onReceive and local broadcasts. Those
 * fields outlive a single test, so each audio test first sets every field it reads.
 */
package com.taltatec.infinitelyrics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * JUnit creates a new instance for each test method, so the activity and the event list start
     * fresh every time.
     */
    private final Activity activity = Robolectric.setupActivity(MainActivity.class);
    private final List<String> events = new ArrayList<>();

    /** An interstitial that has an ad to show, so that the timings around it can be seen. */
    private class ShowingInterstitial extends InterstitialHelperBase {
        /**
         * The moment the base class runs the action at, handed back through getRunTiming.
         */
        final AdRunTiming timing;

        ShowingInterstitial(AdRunTiming timing) {
            this.timing = timing;
        }

        /**
         * Reports an ad that is ready, loaded and not failed, and makes loading do nothing, so
         * each show goes on to showAd.
         */
        @Override protected boolean canShowAd(Activity activity) { return true; }
        @Override protected boolean hasAdFailed() { return false; }
        @Override protected boolean isAdLoaded() { return true; }
        @Override protected void loadAd() { }
        @Override protected AdRunTiming getRunTiming() { return timing; }

        /**
         * Records "shown" and reports that the ad was displayed.
         */
        @Override
        protected boolean showAd(Activity activity) {
            events.add("shown");
            return true;
        }
    }

    /**
     * Builds an action that appends its own name to the event list when run.
     */
    private Runnable action(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                events.add(name);
            }
        };
    }

    @Test
    public void actionRunsOnceAtTheMomentItsTimingNames() {
        // RUN_BEFORE_SHOWING runs the action before showAd, so "run" comes first.
        new ShowingInterstitial(AdRunTiming.RUN_BEFORE_SHOWING).show(activity, action("run"));
        assertEquals(Arrays.asList("run", "shown"), events);

        events.clear();
        ShowingInterstitial after = new ShowingInterstitial(AdRunTiming.RUN_AFTER_SHOWING);
        after.show(activity, action("run"));
        // With RUN_AFTER_SHOWING, "run" follows "shown", and the close adds no second run.
        after.onAdClosed();
        assertEquals(Arrays.asList("shown", "run"), events);

        for (AdRunTiming timing : new AdRunTiming[]{AdRunTiming.RUN_ON_CLOSED, AdRunTiming.RUN_ON_CLOSED_OR_FAILED}) {
            events.clear();
            ShowingInterstitial onClose = new ShowingInterstitial(timing);
            onClose.show(activity, action("run"));
            // Both close timings hold the action back until the ad closes.
            assertEquals(Arrays.asList("shown"), events);
            onClose.onAdClosed();
            // A second close runs nothing more, so the pending action is dropped once it has run.
            onClose.onAdClosed();
            assertEquals(Arrays.asList("shown", "run"), events);
        }
    }

    @Test
    public void failureRunsActionOnlyForOnClosedOrFailed() {
        ShowingInterstitial onClose = new ShowingInterstitial(AdRunTiming.RUN_ON_CLOSED);
        onClose.show(activity, action("run"));
        // RUN_ON_CLOSED ignores a failure, so the action does not run.
        onClose.onAdFailed();
        assertEquals(Arrays.asList("shown"), events);

        ShowingInterstitial orFailed = new ShowingInterstitial(AdRunTiming.RUN_ON_CLOSED_OR_FAILED);
        orFailed.show(activity, action("run"));
        orFailed.onAdFailed();
        // The list was not cleared, so the first "shown" belongs to the earlier helper; the
        // failure alone ran this action.
        assertEquals(Arrays.asList("shown", "shown", "run"), events);
    }

    @Test
    public void laterShowReplacesPendingActionAndNoAdRunsAtOnce() {
        ShowingInterstitial onClose = new ShowingInterstitial(AdRunTiming.RUN_ON_CLOSED);
        onClose.show(activity, action("first"));
        // A second show before any close replaces the first action, which never runs.
        onClose.show(activity, action("second"));
        onClose.onAdClosed();
        assertEquals(Arrays.asList("shown", "shown", "second"), events);

        // The program's own interstitial has no ad (no fill): the action runs at once.
        assertFalse(AdLoader.interstitial.show(activity, action("at once")));
        // Index 3 comes after "shown", "shown", "second", so the action ran during the show call
        // itself.
        assertEquals("at once", events.get(3));
    }

    @Test
    public void audioReceiverKeepsItemOfFirstPauseOnlyWhileAwaitingIt() {
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        Intent paused = new Intent("").putExtra("", AudioPlayback.PlaybackState.Paused.name());
        AudioItem playing = new AudioItem();

        // While no pause is awaited, a Paused state leaves the pending item untouched.
        InterstitialHelperBase.pendingItem = playing;
        InterstitialHelperBase.awaitingPause = false;
        receiver.onReceive(activity, paused);
        assertSame(playing, InterstitialHelperBase.pendingItem);

        InterstitialHelperBase.awaitingPause = true;
        // A Playing state does not end the wait; only Paused does.
        receiver.onReceive(activity, new Intent("").putExtra("", AudioPlayback.PlaybackState.Playing.name()));
        assertTrue(InterstitialHelperBase.awaitingPause);
        receiver.onReceive(activity, paused);
        assertFalse(InterstitialHelperBase.awaitingPause);
        // The blank extra name holds the state, so no item comes with it.
        assertNull(InterstitialHelperBase.pendingItem);
    }

    @Test
    public void unregisterAudioReceiverTakesOnlyItOffTheLocalBroadcasts() {
        // Both receivers share one filter, so a broadcast reaches each of them until one is
        // unregistered.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        List<Intent> othersReceived = new ArrayList<>();
        BroadcastReceiver other = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { othersReceived.add(intent); }
        };
        manager.registerReceiver(receiver, new IntentFilter(""));
        manager.registerReceiver(other, new IntentFilter(""));
        // The static manager and receiver are set by hand because unregisterAudioReceiver reads
        // them.
        InterstitialHelperBase.localBroadcastManager = manager;
        InterstitialHelperBase.audioReceiver = receiver;

        InterstitialHelperBase.unregisterAudioReceiver();
        InterstitialHelperBase.awaitingPause = true;
        // sendBroadcastSync delivers on this thread before it returns, so the checks below already
        // see its effect.
        manager.sendBroadcastSync(new Intent("").putExtra("", AudioPlayback.PlaybackState.Paused.name()));

        // awaitingPause is still true, so the audio receiver no longer got the Paused broadcast,
        // while the other receiver still did.
        assertTrue(InterstitialHelperBase.awaitingPause);
        assertEquals(1, othersReceived.size());
        assertNull(InterstitialHelperBase.audioReceiver);
        // Takes the other receiver off the shared manager once the checks are done.
        manager.unregisterReceiver(other);
    }
}
