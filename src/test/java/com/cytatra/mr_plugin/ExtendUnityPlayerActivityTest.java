/*
 * Drives the mr_plugin activity under Robolectric: sound slots, the alert dialog, native heap
 * logging and billing. Billing runs through IabHelper, whose asynchronous calls work on worker
 * threads and deliver on the main looper, so the tests poll with until, which also idles that
 * looper. Each test starts from a two-product catalogue filled in start. Purchase tests read the
 * outcome from getRequest and getResponseCode, and getRequest stays at -1 while a request is still
 * running.
 */
package com.cytatra.mr_plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import app.purchase.PaymentManager;
import app.purchase.PriceQueryListener;
import app.purchase.PurchaseListener;
import app.purchase.RestoreListener;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.co.cytatra.purchase_library.IabResult;
import jp.co.cytatra.purchase_library.Inventory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtendUnityPlayerActivityTest {
    private ActivityController<ExtendUnityPlayerActivity> controller;
    private ExtendUnityPlayerActivity game;

    @Before
    public void start() {
        // PlayStore is used through static calls, so it is cleared before each test to keep one
        // test's products and purchases out of the next.
        PlayStore.clear();
        // Amounts are in micros: 120_000_000 is 120 times one million.
        PlayStore.addProduct("gem_small", "Small gems", "¥120", 120_000_000L, "JPY");
        PlayStore.addProduct("gem_large", "Large gems", "¥480", 480_000_000L, "JPY");
        controller = Robolectric.buildActivity(ExtendUnityPlayerActivity.class).setup();
        game = controller.get();
    }

    /** Runs the UI thread's tasks until the condition holds, while the helper's worker threads finish. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds; idling the main looper runs the
        // deliveries that IabHelper.runAsync posts there, which the test thread would not
        // otherwise run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Returns the last check instead of throwing, so callers assert on it or, as Start does,
        // ignore a timeout.
        return condition.getAsBoolean();
    }

    private void registerBothSlots() {
        game.initializeAudios(2);
        // 800 samples of a 440 Hz sine at 8000 Hz, a tenth of a second, with peak 8000 against the
        // 16-bit limit of 32767.
        short[] tone = new short[800];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 8000);
        }
        game.registerAudio16Bit(0, tone, 1f, 8000, 1);
        // The 8-bit slot gets 800 zero bytes; the tests only need the slot registered, not
        // audible.
        game.registerAudio8Bit(1, new byte[800], 1f, 8000, 1);
    }

    @Test
    public void soundEffectsPlayStopAndRelease() {
        registerBothSlots();
        game.playAudio(0);
        game.playAudio(1, 0.5f);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.tracks[0].getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.tracks[1].getPlayState());
        // The volume given to playAudio(1, 0.5f) is kept in a static field of the activity, so the
        // last call's value is what is read.
        assertEquals(0.5f, ExtendUnityPlayerActivity.mAudioVolume, 0f);

        // stopAudio answers true only when the slot was playing; the second call finds it already
        // stopped and answers false.
        assertTrue(game.stopAudio(0));
        assertFalse(game.stopAudio(0));
        game.stopAllAudio();
        // stopAllAudio leaves the track paused rather than stopped, which is what this checks.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, game.tracks[1].getPlayState());

        game.releaseAudios();
        assertNull(game.tracks);
    }

    @Test
    public void soundEffectRulesMarkerWaveFileAndRange() {
        registerBothSlots();
        AudioTrack first = game.tracks[0];
        // Slot 2 is past the two slots, so this register and playAudio(-1) must leave the array
        // and its first track unchanged.
        game.registerAudio8Bit(2, new byte[8], 1f, 8000, 1);
        game.playAudio(-1);
        assertEquals(2, game.tracks.length);
        assertEquals(first, game.tracks[0]);

        game.playAudio(0);
        game.playAudio(1);
        // The marker listener is called by hand with slot 1's track; it pauses that track only,
        // and slot 0 keeps playing.
        game.playbackPositionListener.onMarkerReached(game.tracks[1]);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, game.tracks[1].getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, game.tracks[0].getPlayState());

        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        // A 44-byte header followed by six data bytes, each byte equal to its index, so the
        // written slice 44..49 is easy to check.
        byte[] wave = new byte[44 + 6];
        for (int i = 0; i < wave.length; i++) {
            wave[i] = (byte) i;
        }
        assertTrue(game.registerAudioOfWaveFile(1, wave));
        // Only the bytes after the header reach the track.
        assertArrayEquals(Arrays.copyOfRange(wave, 44, wave.length), written.get(0));
        // Slot 2 is out of range, so the wave file is refused.
        assertFalse(game.registerAudioOfWaveFile(2, wave));
        // After reinitializing with one slot, slot 0 has no registered track yet and the wave file
        // is refused.
        game.initializeAudios(1);
        assertFalse(game.registerAudioOfWaveFile(0, wave));
    }

    @Test
    public void alertShowsOneOkButtonAndReportsItsDismissal() {
        game.alert("The door is locked.", "Notice");
        // The looper is idled before the dialog is read so any work queued on it has run.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("The door is locked.", shadowOf(dialog).getMessage().toString());
        // The index reads -1 before any button is pressed and 0 after the single OK button, the
        // neutral one, is clicked.
        assertEquals(-1, game.getAlertButtonIdx());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, game.getAlertButtonIdx());
    }

    @Test
    public void nativeHeapIsLoggedInKilobytes() {
        game.logNativeHeap();
        assertTrue(ShadowLog.getLogsForTag("NativeHeapMax").get(0).msg.endsWith("KB"));
        assertTrue(ShadowLog.getLogsForTag("NativeHeapUsage").get(0).msg.endsWith("KB"));
    }

    @Test
    public void pricesComeFromTheStore() throws Exception {
        game.initializePayment("public-key");
        // The unknown product is asked alongside the two known ones; the count 3 matches the array
        // length.
        assertTrue(game.product(new String[] {"gem_small", "gem_large", "unknown"}, 3));
        // Still -1 because the query has not finished on the worker thread.
        assertEquals(-1, game.getRequest());
        // A purchase is refused while the price query is still running.
        assertFalse(game.buy("gem_small"));
        assertTrue(until(() -> game.getRequest() != -1));
        assertEquals(0, game.getRequest());
        assertEquals("¥120", game.getValue("gem_small"));
        assertEquals("¥480", game.getValue("gem_large"));
        // A product the store does not know yields the activity's fixed failure text instead of a
        // price.
        assertEquals("取得失敗", game.getValue("unknown"));
    }

    /**
     * Starts a purchase, checks it was accepted, then waits for the flow to report back.
     */
    private void buy(String productId) throws InterruptedException {
        assertTrue(game.buy(productId));
        assertTrue(until(() -> game.getRequest() != -1));
    }

    @Test
    public void buyEndsUnpaidUnknownPaidOrOwned() throws Exception {
        game.initializePayment("public-key");
        // With no payNextFlow the flow ends unpaid: request 2, response 2, and nothing becomes
        // owned.
        buy("gem_small");
        assertEquals(2, game.getRequest());
        assertEquals(2, game.getResponseCode());
        assertTrue(PlayStore.ownedPurchases().isEmpty());

        // IabHelper fails an unknown product with ITEM_UNAVAILABLE, code 4, before any flow
        // starts; the activity maps 4 to response 3, as the {4, 2, 3} row in
        // listenersMapFailureCodes shows.
        buy("unknown");
        assertEquals(2, game.getRequest());
        assertEquals(3, game.getResponseCode());

        // payNextFlow makes the next flow end paid, so this purchase ends as request 0 and is left
        // acknowledged in the store.
        PlayStore.payNextFlow();
        buy("gem_small");
        assertEquals(0, game.getRequest());
        assertEquals(-1, game.getResponseCode());
        Purchase owned = PlayStore.ownedPurchases().get(0);
        assertEquals(List.of("gem_small"), owned.getProducts());
        assertTrue(owned.isAcknowledged());

        // Buying an item already owned ends as request 1 with response -1, the same as the row for
        // code 7, the billing library's ITEM_ALREADY_OWNED.
        buy("gem_small");
        assertEquals(1, game.getRequest());
        assertEquals(-1, game.getResponseCode());
    }

    @Test
    public void restoreListsOwnedItemsAndConsumeAllTakesThemOff() throws Exception {
        game.initializePayment("public-key");
        // Two paid purchases leave both products owned, in this order.
        PlayStore.payNextFlow();
        buy("gem_small");
        PlayStore.payNextFlow();
        buy("gem_large");

        assertTrue(game.restore());
        assertTrue(until(() -> game.getRequest() != -1));
        // Request 1 after a restore, with the owned products listed in the order the store
        // returned them.
        assertEquals(1, game.getRequest());
        assertEquals(2, game.getRestoreCount());
        assertEquals("gem_small", game.getRestoreProductId(0));
        assertEquals("gem_large", game.getRestoreProductId(1));
        // An index past the list gives an empty string rather than an error.
        assertEquals("", game.getRestoreProductId(2));

        // consumeAll runs asynchronously, so the test waits for the restore list to empty before
        // checking the store.
        game.consumeAll();
        assertTrue(until(() -> game.getRestoreCount() == 0));
        assertTrue(PlayStore.ownedPurchases().isEmpty());
    }

    @Test
    public void destroyReleasesTheAudioAndDisposesTheHelper() throws Exception {
        game.initializePayment("public-key");
        registerBothSlots();
        controller.destroy();
        assertNull(game.tracks);

        // product still accepts the call after destroy, but the query then ends in request 2, the
        // failure state.
        assertTrue(game.product(new String[] {"gem_small"}, 1));
        assertTrue(until(() -> game.getRequest() != -1));
        assertEquals(2, game.getRequest());
    }

    @Test
    public void listenersMapFailureCodes() {
        game.initializePayment("public-key");
        PaymentManager payment = game.payment;
        // Each row is an IabResult code, then the request and response code the purchase listener
        // must leave; for example -1005 leaves 2 and 2, and 7 leaves 1 and -1 as for an owned
        // item.
        int[][] purchaseCodes = {{-1005, 2, 2}, {1, 2, 2}, {3, 2, 4}, {4, 2, 3}, {5, 2, 1}, {7, 1, -1}, {6, 2, 0}};
        for (int[] code : purchaseCodes) {
            new PurchaseListener(payment).onPurchaseFinished(new IabResult(code[0], ""), null);
            assertEquals("purchase " + code[0], code[1], game.getRequest());
            assertEquals("purchase " + code[0], code[2], game.getResponseCode());
        }
        // Each row is a query code and the response code expected; the request is 2 for all three,
        // and -1002 is IabHelper's BILLINGHELPER_BAD_RESPONSE.
        int[][] priceCodes = {{-1003, 4}, {-1002, 1}, {6, 0}};
        for (int[] code : priceCodes) {
            new PriceQueryListener(payment, new String[] {"gem_small"})
                    .onQueryInventoryFinished(new IabResult(code[0], ""), new Inventory());
            assertEquals("price " + code[0], 2, game.getRequest());
            assertEquals("price " + code[0], code[1], game.getResponseCode());
        }
        // A known state is set before the restore listener runs, so its change to request 2 and
        // response 0 can be seen.
        payment.setState(1, -1);
        new RestoreListener(payment).onQueryInventoryFinished(new IabResult(6, ""), new Inventory());
        assertEquals(2, game.getRequest());
        assertEquals(0, game.getResponseCode());
    }
}
