/*
 * Drives VideoAdsActivity under Robolectric, with the AdColony and Flurry libraries seeded through
 * giveAward and giveAds. The tests check the reward message the game receives, the toast, when the
 * Tapjoy offer wall opens and the screen finishes, and the closed message sent on destroy.
 */
package com.nordanix.plugins.aads.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsActivityTest {
    private Activity game;
    private GameBridges bridges;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        bridges = new GameBridges(game);
        // Calling destroy before init clears whatever VideoAds state an earlier test left behind.
        VideoAds.destroy();
        VideoAds.init("Game");
    }

    /** Opens the screen that VideoAds.launch() started, as Android would. */
    private ActivityController<VideoAdsActivity> launch() {
        VideoAds.launch();
        // Takes the Intent from the game's queue of started Activities, so each launch is consumed
        // exactly once.
        return Robolectric.buildActivity(VideoAdsActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private static Button button(Activity activity, String name) {
        // Buttons are looked up by resource name, so renaming an ID in the layout makes this
        // return null at runtime rather than fail to compile.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void adColonyAwardReachesTheGameUntilThePlayCapThenTheOfferWallOpens() {
        AdColony.giveAward("capped", "gold", 9, 0);
        AdColony.giveAward("twice", "gold", 5, 2);
        VideoAds.initAdColony("app", "1.0", new String[] {"none", "capped", "twice"});
        ActivityController<VideoAdsActivity> controller = launch();
        Button watch = button(controller.get(), "video_ads_button_watch_video");
        // The button shows a reward of 5, so of the three zones the screen chose twice; none and
        // capped were passed over.
        assertTrue(watch.getText().toString(), watch.getText().toString().contains("5 COINS"));

        watch.performClick();
        assertEquals("You received 5 coins", ShadowToast.getTextOfLatestToast());
        // The reward message has the form provider|currency|amount; the game sees coins even
        // though the award was seeded as gold.
        assertEquals(Collections.singletonList("Game.HandleVideoAdsReward(adcolony|coins|5)"), bridges.messages);
        watch.performClick();
        assertEquals("a tap before resuming is ignored", 1, bridges.messages.size());

        // Pausing and resuming re-enables the button. The second award then leaves the zone spent,
        // so the offer wall opens and the screen finishes.
        controller.pause().resume();
        watch.performClick();
        assertEquals(2, bridges.messages.size());
        assertEquals(1, bridges.offerWalls);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The closed message comes only on destroy, after the two reward messages.
        assertEquals("Game.HandleVideoAdsClosed()", bridges.messages.get(2));
    }

    @Test
    public void flurryVideoAwardsThenAFailedFetchOpensTheOfferWall() {
        // With one ad seeded, the first view pays the reward and the following fetch fails, which
        // opens the offer wall.
        FlurryAds.giveAds("space", 1);
        VideoAds.initFlurry("space", 7);
        ActivityController<VideoAdsActivity> controller = launch();
        Button watch = button(controller.get(), "video_ads_button_watch_video");
        assertTrue(watch.getText().toString().contains("7 COINS"));

        watch.performClick();
        // Idling runs what the click posted to the main looper, so the reward and the failed fetch
        // have happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Game.HandleVideoAdsReward(flurry|coins|7)"), bridges.messages);
        assertEquals(1, bridges.offerWalls);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void offerWallButtonOpensTheWallAndClosingTellsTheGame() {
        AdColony.giveAward("wall", "gold", 5, 1);
        VideoAds.initAdColony("app", "1.0", new String[] {"wall"});
        ActivityController<VideoAdsActivity> controller = launch();
        // An ad that is available keeps the screen open until a button is pressed.
        assertFalse(controller.get().isFinishing());

        button(controller.get(), "video_ads_button_tapjoy_offerwall").performClick();
        assertEquals(1, bridges.offerWalls);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Only the closed message arrives, because opening the wall gives no reward.
        assertEquals(Arrays.asList("Game.HandleVideoAdsClosed()"), bridges.messages);
    }

    @Test
    public void withNoAdTheOfferWallOpensAtOnce() {
        // No award is seeded for this zone, so the screen opens the wall as soon as it is set up.
        VideoAds.initAdColony("app", "1.0", new String[] {"empty"});
        ActivityController<VideoAdsActivity> controller = launch();

        assertEquals(1, bridges.offerWalls);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backClosesTheScreen() {
        AdColony.giveAward("back", "gold", 5, 1);
        VideoAds.initAdColony("app", "1.0", new String[] {"back"});
        ActivityController<VideoAdsActivity> controller = launch();

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // Back finishes the screen without opening the offer wall.
        assertEquals(0, bridges.offerWalls);
    }
}
