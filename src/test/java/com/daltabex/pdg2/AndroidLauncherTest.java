/*
 * Runs the Android launcher under Robolectric and reaches the game through the activity's
 * application listener to check the wiring. The tests check that the Android managers are
 * installed, that a link intent reaches the save data and that sharing starts a chooser. They also
 * check that rewarded ads call back only once initialized, that analytics logs design events and
 * that the locale is reported. Each test builds a fresh activity with start.
 */
package com.daltabex.pdg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.daltabex.pdg2.nativemanagers.IAdManager;
import com.daltabex.pdg2.nativemanagers.IAdManagerListener;
import com.daltabex.pdg2.nativemanagers.IAnalyticsManager;
import com.daltabex.pdg2.nativemanagers.INativeCallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The Android start as Android runs it; create() never runs here (no GL thread). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class AndroidLauncherTest
{
    /** The GL ES 2.0 check needs a native EGL call Robolectric can't serve; the rest is real. */
    @Implements(AndroidGraphics.class)
    public static class ShadowAndroidGraphics
    {
        @Implementation
        protected boolean checkGL20()
        {
            // Answering true lets AndroidApplication.initialize go on as it would on a device with
            // GL ES 2.0.
            return true;
        }
    }

    private static AndroidLauncher start(Intent intent)
    {
        // setup takes the activity through onCreate, onStart and onResume, so initialize and any
        // openUrl call have run by the time get returns.
        return Robolectric.buildActivity(AndroidLauncher.class, intent).setup().get();
    }

    private static DiscGame game(AndroidLauncher activity)
    {
        // initialize stored the game as the application listener, and that is how the test reaches
        // it.
        return (DiscGame)activity.getApplicationListener();
    }

    @Test
    public void startsTheGameWithTheAndroidManagers()
    {
        // A null intent gives a plain launch with no data, so no link is passed on.
        DiscGame game = game(start(null));
        assertTrue(game.getAdManager() instanceof AndroidAdManager);
        assertTrue(game.getAnalyticsManager() instanceof AndroidAnalyticsManager);
        assertTrue(game.getNativeCallManager() instanceof AndroidNativeCallManager);
        assertTrue(game.getSocialManager() instanceof AndroidSocialManager);
    }

    @Test
    public void mapLinkIntentReachesPersistentData()
    {
        Uri link = Uri.parse("pdg://map/abc123");
        AndroidLauncher activity = start(new Intent(Intent.ACTION_VIEW, link));
        // the manifest's VIEW filter takes the link to the launcher
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        assertEquals(AndroidLauncher.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertEquals("abc123", game(activity).getPersistentData().deepLinkMap);
    }

    @Test
    public void shareOpensTheSystemChooserWithTheLink()
    {
        AndroidLauncher activity = start(null);
        game(activity).getNativeCallManager().share("pdg://map/abc");
        // Robolectric records started activities instead of launching them; the first one is a
        // chooser that wraps the SEND intent carrying the text.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("pdg://map/abc", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rewardedAdCallsTheGameBackOnlyWhenReady()
    {
        // Callbacks are recorded as strings, so one assertion checks both their order and their
        // arguments.
        final List<String> calls = new ArrayList<>();
        IAdManager ads = game(start(null)).getAdManager();
        ads.setListener(new IAdManagerListener()
        {
            public void adBegin(String id) { calls.add("begin " + id); }
            public void adFinished(String id, boolean success) { calls.add("finished " + id + " " + success); }
        });
        // Before initialize, showAd produces no callback at all, not even adFinished with false.
        ads.showAd("slot3");
        // Callbacks may be posted to the main looper, so it is drained before each check.
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<String>(), calls);
        ads.initialize();
        ads.showAd("slot3");
        ShadowLooper.idleMainLooper();
        // Once initialized, the slot id reaches adBegin and then adFinished with success true, in
        // that order.
        assertEquals(List.of("begin slot3", "finished slot3 true"), calls);
    }

    @Test
    public void designEventsCarryTheValueOrZeroOrNone()
    {
        HashMap<String, String> value = new HashMap<>();
        value.put("value", "2.5");
        HashMap<String, String> bad = new HashMap<>();
        bad.put("value", "many");
        IAnalyticsManager analytics = game(start(null)).getAnalyticsManager();
        // A value that parses is logged as a float, 2.5; one that does not, many, is logged as
        // 0.0; an event without a map has no value part.
        analytics.logEvent("a", value);
        analytics.logEvent("b", bad);
        analytics.logEvent("c");
        List<String> logged = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAnalytics"))
            logged.add(item.msg);
        assertEquals(List.of("design event a value 2.5", "design event b value 0.0", "design event c"), logged);
    }

    @Test
    public void answersTheLocaleAndOgg()
    {
        // Set before the activity starts; getCurrentLocale follows the JVM default and gives
        // fi_FI.
        Locale.setDefault(new Locale("fi", "FI"));
        INativeCallManager calls = game(start(null)).getNativeCallManager();
        assertEquals("fi_FI", calls.getCurrentLocale());
        assertEquals("ogg", calls.getAudioEffectExtension());
    }
}
