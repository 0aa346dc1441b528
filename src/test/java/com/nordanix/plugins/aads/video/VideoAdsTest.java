/*
 * Tests VideoAds' lifecycle and the Intent it builds. Every call needs init first and fails again
 * after destroy, AdColony can be configured only once and is paused right after, and Flurry
 * refuses a negative reward. launch carries each provider's settings as VideoAdsActivity extras.
 */
package com.nordanix.plugins.aads.video;

import static com.nordanix.plugins.HostHelpers.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Constructing GameBridges registers it with Dependencies; the instance itself is not
        // kept.
        new GameBridges(game);
        // Clears state a previous test left, because VideoAds is used only through static calls.
        VideoAds.destroy();
    }

    @Test
    public void callsBeforeInitAndAfterDestroyThrow() {
        assertThrows(IllegalStateException.class, () -> VideoAds.initAdColony("app", "1.0", new String[] {"z1"}));
        assertThrows(IllegalStateException.class, () -> VideoAds.initFlurry("space", 5));
        assertThrows(IllegalStateException.class, VideoAds::launch);
        VideoAds.init("Game");
        VideoAds.destroy();
        assertThrows(IllegalStateException.class, VideoAds::launch);
    }

    @Test
    public void initAdColonyConfiguresPausedOnceOnly() {
        VideoAds.init("Game");
        VideoAds.initAdColony("app", "1.0", new String[] {"z1", "z2"});

        // The log line carries the version, the app ID and the zone count, which is 2 here for z1
        // and z2.
        assertTrue(logged("configure(1.0, app app, 2 zones)"));
        assertTrue(logged("pause()"));
        // A second initAdColony throws even when given different zones.
        assertThrows(IllegalStateException.class, () -> VideoAds.initAdColony("app", "1.0", new String[] {"z1"}));
    }

    @Test
    public void initFlurryRefusesANegativeReward() {
        VideoAds.init("Game");
        assertThrows(IllegalArgumentException.class, () -> VideoAds.initFlurry("space", -1));
    }

    @Test
    public void launchStartsTheScreenWithTheProvidersExtras() {
        VideoAds.init("Game");
        VideoAds.initAdColony("app", "1.0", new String[] {"z1", "z2"});
        VideoAds.initFlurry("space", 7);
        VideoAds.launch();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoAdsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ENABLED, false));
        assertEquals(Arrays.asList("z1", "z2"), intent.getStringArrayListExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ZONES));
        assertTrue(intent.getBooleanExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, false));
        assertEquals("space", intent.getStringExtra(VideoAdsActivity.ARGUMENT_FLURRY_AD_SPACE));
        // A default of -1 shows that the extra was actually written.
        assertEquals(7, intent.getIntExtra(VideoAdsActivity.ARGUMENT_FLURRY_REWARD_AMOUNT, -1));
    }

    @Test
    public void launchWithoutProvidersLeavesThemOff() {
        VideoAds.init("Game");
        VideoAds.launch();

        Intent intent = shadowOf(game).getNextStartedActivity();
        // With defaults of true, these checks pass only if launch wrote false explicitly.
        assertFalse(intent.getBooleanExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ENABLED, true));
        assertFalse(intent.getBooleanExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, true));
    }
}
