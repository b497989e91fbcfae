/*
 * Covers the older activity with one sound case and one billing walk-through. getValue, restore
 * and consumeAll are checked right after each call returns, while buy still goes through until.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older activity's sound rules, and its billing through the helper's synchronous members. */
@RunWith(RobolectricTestRunner.class)
public class ExtendUnityPlayerActivityTest {

    @Test
    public void waveFileNeedsARegisteredSlot() {
        ExtendUnityPlayerActivity game = Robolectric.buildActivity(ExtendUnityPlayerActivity.class).setup().get();
        game.initializeAudios(1);
        // Slot 0 exists but has no registered track, and slot 1 is past the single slot.
        assertFalse(game.registerAudioOfWaveFile(0, new byte[50]));
        assertFalse(game.registerAudioOfWaveFile(1, new byte[50]));
    }

    @Test
    public void billingRunsThroughTheHelper() throws Exception {
        PlayStore.clear();
        PlayStore.addProduct("gem_small", "Small gems", "¥120", 120_000_000L, "JPY");
        ExtendUnityPlayerActivity game = Robolectric.buildActivity(ExtendUnityPlayerActivity.class).setup().get();
        game.initializePayment("public-key");
        assertEquals("¥120", game.getValue("gem_small"));
        // Here an unknown product gives an empty string, not the failure text of the mr_plugin
        // activity.
        assertEquals("", game.getValue("unknown"));

        // The purchase is placed straight into the store for this package, with no flow.
        PlayStore.own("gem_small", game.getPackageName());
        assertTrue(game.restore());
        // Restore has finished when it returns, so request 1 is read without waiting.
        assertEquals(1, game.getRequest());
        assertEquals(1, game.getRestoreCount());
        assertEquals("gem_small", game.getRestoreProductId(0));
        game.consumeAll();
        assertTrue(PlayStore.ownedPurchases().isEmpty());

        // buy is still asynchronous, and with no payNextFlow it ends unpaid as request 2, response
        // 2.
        assertTrue(game.buy("gem_small"));
        assertTrue(com.cytatra.mr_plugin.ExtendUnityPlayerActivityTest.until(() -> game.getRequest() != -1));
        assertEquals(2, game.getRequest());
        assertEquals(2, game.getResponseCode());
    }
}
