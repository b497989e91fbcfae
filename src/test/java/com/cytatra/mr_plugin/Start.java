/*
 * Walks through the activity's jobs in one run and prints each call with what came back, for
 * reading rather than asserting. Sound jobs run on tones generated from the rate and length
 * properties; the alert, heap log and billing jobs follow. Billing waits through
 * ExtendUnityPlayerActivityTest.until because IabHelper answers on worker threads; as nothing is
 * asserted, a timed-out wait still lets the run go on and print the state it found.
 */
package com.cytatra.mr_plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import com.android.billingclient.api.PlayStore;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the game scripts' part. It starts the launcher activity, fills the billing
 * stand-in's catalogue from -Dproducts, then calls each job in turn and prints what came back.
 * Run it with: mvn -q test -Dtest=Start [-Dproducts=id:amount:currency,...] [-Ditem=id]
 * [-Dseconds=0.5] [-Drate=8000] [-Dmessage=...] [-Dtitle=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * Any state other than playing, paused included, prints as stopped.
     */
    private static String state(AudioTrack track) {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? "playing" : "stopped";
    }

    private static String loaded(AudioTrack track) {
        return track.getState() == AudioTrack.STATE_INITIALIZED ? "data loaded" : "no data";
    }

    /**
     * Waits for a billing request to settle; the timeout result is ignored, so a slow answer
     * prints as -1.
     */
    private static void finish(ExtendUnityPlayerActivity game) throws InterruptedException {
        ExtendUnityPlayerActivityTest.until(() -> game.getRequest() != -1);
    }

    @Test
    public void run() throws Exception {
        List<String> ids = new ArrayList<>();
        // Each entry is id:amount:currency; one with fewer than three fields throws here.
        for (String product : System.getProperty("products", "gem_small:120:JPY,gem_large:480:JPY").split(",")) {
            String[] field = product.split(":");
            BigDecimal amount = new BigDecimal(field[1]);
            // The price text is the currency's US-locale symbol followed by the plain amount;
            // toPlainString keeps a value like 1E+2 out of exponent form.
            String price = Currency.getInstance(field[2]).getSymbol(Locale.US) + amount.toPlainString();
            // movePointRight(6) turns the amount into micros, 120 into 120000000; longValueExact
            // throws if digits remain past six decimal places.
            PlayStore.addProduct(field[0], field[0], price, amount.movePointRight(6).longValueExact(), field[2]);
            ids.add(field[0]);
        }
        // The item to buy defaults to the first product listed.
        String item = System.getProperty("item", ids.get(0));
        int rate = Integer.getInteger("rate", 8000);
        // Samples in the clip: with the defaults, 8000 × 0.5 = 4000.
        int frames = (int) (rate * Double.parseDouble(System.getProperty("seconds", "0.5")));

        ActivityController<ExtendUnityPlayerActivity> controller = Robolectric.buildActivity(ExtendUnityPlayerActivity.class).setup();
        ExtendUnityPlayerActivity game = controller.get();
        show("start", game.getClass().getName());

        short[] tone16 = new short[frames];
        byte[] tone8 = new byte[frames];
        for (int i = 0; i < frames; i++) {
            double wave = Math.sin(i * 2 * Math.PI * 440 / rate);
            // The same 440 Hz sine scaled to 8000 for the 16-bit samples and to 64 for the 8-bit
            // ones.
            tone16[i] = (short) (wave * 8000);
            tone8[i] = (byte) (wave * 64);
        }
        game.initializeAudios(2);
        show("initializeAudios(2)", game.tracks.length + " slots");
        game.registerAudio16Bit(0, tone16, 1f, rate, 1);
        show("registerAudio16Bit(0, " + frames + " samples, 1.0, " + rate + ", 1)", loaded(game.tracks[0]));
        game.registerAudio8Bit(1, tone8, 1f, rate, 1);
        show("registerAudio8Bit(1, " + frames + " samples, 1.0, " + rate + ", 1)", loaded(game.tracks[1]));
        game.playAudio(0);
        show("playAudio(0)", state(game.tracks[0]));
        game.playAudio(1, 0.5f);
        show("playAudio(1, 0.5)", state(game.tracks[1]) + " at volume " + ExtendUnityPlayerActivity.mAudioVolume);
        show("stopAudio(0)", game.stopAudio(0));
        // The second call shows the answer for a slot that is already stopped.
        show("stopAudio(0)", game.stopAudio(0));
        // Slot 5 is past the two slots, so the call does nothing.
        game.playAudio(5);
        show("playAudio(5)", "ignored, " + game.tracks.length + " slots");
        game.playbackPositionListener.onMarkerReached(game.tracks[1]);
        show("marker reached on slot 1", "slot 1 " + state(game.tracks[1]));
        // A 44-byte header left as zeros, followed by the 8-bit tone as data.
        byte[] waveFile = new byte[44 + frames];
        System.arraycopy(tone8, 0, waveFile, 44, frames);
        show("registerAudioOfWaveFile(1, " + waveFile.length + " bytes)", game.registerAudioOfWaveFile(1, waveFile));
        game.playAudio(0);
        game.stopAllAudio();
        show("stopAllAudio()", "slot 0 " + state(game.tracks[0]) + ", slot 1 " + state(game.tracks[1]));
        game.releaseAudios();
        show("releaseAudios()", "tracks " + game.tracks);

        game.alert(System.getProperty("message", "The door is locked."), System.getProperty("title", "Notice"));
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        show("alert(message, title)", "dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        show("getAlertButtonIdx()", game.getAlertButtonIdx());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        show("OK pressed; getAlertButtonIdx()", game.getAlertButtonIdx());

        game.logNativeHeap();
        show("logNativeHeap()", "NativeHeapMax " + ShadowLog.getLogsForTag("NativeHeapMax").get(0).msg
                + ", NativeHeapUsage " + ShadowLog.getLogsForTag("NativeHeapUsage").get(0).msg);

        game.initializePayment("public-key");
        show("initializePayment(key)", "helper set up");
        List<String> asked = new ArrayList<>(ids);
        // The unknown id is added to show the failure text getValue gives for it.
        asked.add("unknown_item");
        show("product(" + asked + ")", game.product(asked.toArray(new String[0]), asked.size()));
        show("getRequest()", game.getRequest());
        // Tried while the price query still runs, to show that case.
        show("buy(" + item + ") while the query runs", game.buy(item));
        finish(game);
        show("getRequest()", game.getRequest());
        for (String id : asked) {
            show("getValue(" + id + ")", game.getValue(id));
        }
        // Without payNextFlow the item's purchase ends unpaid, and the unknown item fails before
        // its flow starts.
        for (String id : List.of(item, "unknown_item")) {
            show("buy(" + id + ")", game.buy(id));
            finish(game);
            show("getRequest(), getResponseCode()", game.getRequest() + ", " + game.getResponseCode());
        }
        show("restore()", game.restore());
        finish(game);
        show("getRequest(), getRestoreCount()", game.getRequest() + ", " + game.getRestoreCount());
        show("getRestoreProductId(0)", "\"" + game.getRestoreProductId(0) + "\"");
        show("getRestoreResponseCode()", game.getRestoreResponseCode());
        game.consumeAll();
        // The wait is on the restore list emptying, as in the consumeAll test.
        ExtendUnityPlayerActivityTest.until(() -> game.getRestoreCount() == 0);
        show("consumeAll()", "restore list " + game.getRestoreCount() + ", owned in the store " + PlayStore.ownedPurchases().size());
        game.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        // handleActivityResult answers true only when the code equals the request code of the last
        // purchase flow launched; it starts at -1.
        show("onActivityResult(10001, ...)", "helper.handleActivityResult: " + game.payment.getHelper().handleActivityResult(10001, Activity.RESULT_CANCELED, null));
        controller.destroy();
        // Prints the tracks field, which the destroy test expects to be null.
        show("onDestroy()", "tracks " + game.tracks);
    }
}
