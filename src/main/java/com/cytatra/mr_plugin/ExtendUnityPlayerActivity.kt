/*
 * Adds two services to the Unity player activity, both driven by calls from outside. The first is
 * a table of static-mode AudioTracks addressed by index: initializeAudios sizes the table, a
 * register method fills a slot, playAudio and stopAudio control it, and releaseAudios empties it.
 * The second is an in-app purchase front end over PaymentManager. initializePayment must come
 * first; product, buy and restore then return immediately and leave their results in
 * PaymentManager for the getters to poll. mAudioVolume is a single volume shared by every track.
 */
package com.cytatra.mr_plugin

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.util.Log
import app.purchase.ConsumeAllListener
import app.purchase.PaymentManager
import app.purchase.PriceQueryListener
import app.purchase.RestoreListener
import com.unity3d.player.UnityPlayerActivity

open class ExtendUnityPlayerActivity : UnityPlayerActivity() {
    /**
     * Assigned in onCreate and attached to every track that createAudioTrack builds.
     */
    lateinit var playbackPositionListener: PlaybackPositionListener

    @JvmField
    var tracks: Array<AudioTrack?>? = null
    @JvmField
    var trackCount = 0;

    /**
     * frames counts sample frames, and the buffer holds frames * channels * 2 bytes because each
     * 16-bit sample is two bytes. For example, 44100 stereo frames give 176400 bytes. Returns null
     * when an IllegalArgumentException is caught.
     */
    fun createAudioTrack(sampleRate:Int, frames:Int, channels:Int): AudioTrack? {
        var r: AudioTrack?
        val channelMask = if (channels > 1) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                r = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .build()
                    )
                    .setBufferSizeInBytes(frames * channels * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
            } else {
                try {
                    r = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelMask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        frames * channels * 2,
                        AudioTrack.MODE_STATIC
                    )
                } catch (e: IllegalArgumentException) {
                    // Rethrown so the outer catch logs it. Any other exception on this path yields
                    // null.
                    throw e
                } catch (e: Exception) {
                    r = null
                }
            }
            // Only a track that was built gets the listener; the register methods' markers and
            // periods report to it.
            r?.setPlaybackPositionUpdateListener(this.playbackPositionListener)

        } catch (e: IllegalArgumentException) {
            Log.d("Error", "failed to create AudioTrack in native plugin:" + e.toString())
            r = null
        }
        return r
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myLog("onCreate has throught")
        // Stored before the next line builds PlaybackPositionListener from mInst.
        ExtendUnityPlayerActivity.mInst = this
        mAudioVolume = 1.0f
        this.playbackPositionListener = PlaybackPositionListener(ExtendUnityPlayerActivity.mInst)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAudio(0)
        releaseAudios()
        // payment is lateinit, so initializePayment must have run before the activity is
        // destroyed.
        payment.helper.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper sees the result first, and only results it does not handle reach the base
        // class.
        if(!payment.helper.handleActivityResult(requestCode, resultCode, data!!)){
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Ignores out-of-range indexes, releases any old track in the slot, and leaves the slot null
     * if creation fails.
     */
    fun registerAudio16Bit(index:Int, wave:ShortArray, volume:Float, sample:Int, channel:Int) {
        if (index < 0 || index >= trackCount) {
            return
        }
        myLog("registerAudio16Bit " + index)
        if (tracks!![index] != null) {
            tracks!![index]!!.release()
            tracks!![index] = null
        }
        val array_size = wave.size
        // For 88200 shorts at 44100 Hz stereo, this passes 88200 + 176400 = 264600 as frames,
        // giving a buffer of 264600 * 2 * 2 bytes.
        val bit_size = wave.size + (sample * 2 * channel)
        myLog("array_size $array_size")
        myLog("bit_size $bit_size")

        tracks!![index] = createAudioTrack(sample, bit_size, channel) ?: return
        // This sets the shared volume used by the next playAudio(index) on any track.
        mAudioVolume = volume
        tracks!![index]!!.write(wave, 0, array_size)
        // wave counts samples across all channels, so 88200 / 2 = 44100 frames, which places the
        // marker and period at the end of the data.
        val frames = array_size / tracks!![index]!!.channelCount
        tracks!![index]!!.setNotificationMarkerPosition(frames)
        tracks!![index]!!.setPositionNotificationPeriod(frames)

    }

    /**
     * Same slot replacement as registerAudio16Bit, except wave's byte count serves unchanged as
     * the frame count, the marker and the period.
     */
    fun registerAudio8Bit( index: Int, wave:ByteArray, volume:Float, sample:Int, channel:Int) {
        if (index < 0 || index >= trackCount) {
            return;
        }
        if (tracks!![index] != null) {
            tracks!![index]!!.release();
            tracks!![index] = null;
        }

        val array_size = wave.size;
        val bit_size = wave.size;
        tracks!![index] = createAudioTrack(sample, bit_size, channel) ?: return;
        mAudioVolume = volume;
        tracks!![index]!!.write(wave, 0, array_size);
        tracks!![index]!!.setNotificationMarkerPosition(array_size);
        tracks!![index]!!.setPositionNotificationPeriod(array_size);
    }


    /**
     * Writes into a track that an earlier register call created. Returns false for an empty or
     * out-of-range slot.
     */
    fun registerAudioOfWaveFile( index: Int, wave: ByteArray): Boolean {
        myLog("register! " + index);
        if (index < 0 || index >= trackCount || tracks!![index] == null) {
            return false;
        }

        val array_size = wave.size;
        // Skips the first 44 bytes. The marker turns the remaining bytes into frames; for example,
        // 176444 stereo bytes give 176400 / 2 / 2 = 44100.
        tracks!![index]!!.write(wave, 44, array_size - 44);
        tracks!![index]!!.setNotificationMarkerPosition((array_size - 44) / 2 / tracks!![index]!!.channelCount);
        return true;
    }

    fun logNativeHeap()
    {
        Runtime.getRuntime().maxMemory()
        // Integer division by 1024 truncates to whole kilobytes.
        Log.d("NativeHeapMax", (Debug.getNativeHeapSize() / 1024).toString()+"KB")
        Log.d("NativeHeapUsage", (Debug.getNativeHeapAllocatedSize() / 1024).toString()+"KB")
    }

    fun playAudio(index: Int, volume:Float) {
        mAudioVolume = volume
        playAudio( index)
    }



    fun playAudio(index: Int) {
        myLog("play " + index);
        myLog("volume " + mAudioVolume);
        if (index < 0 || index >= trackCount) {
            return;
        }
        if (tracks!![index] == null) {
            return;
        }

        // A playing track is paused and then rewound, so each call restarts the sound from the
        // beginning.
        stopAudio(index);
        tracks!![index]!!.setPlaybackHeadPosition(0);
        // Required because stopAudio leaves the volume at zero.
        tracks!![index]!!.setVolume(mAudioVolume)
        tracks!![index]!!.play();
    }

    /**
     * Returns true only if the track was playing; in that case it mutes, pauses and rewinds it.
     */
    fun stopAudio(index: Int): Boolean {
        myLog("stop! " + index);
        if (tracks == null || tracks!![index] == null) return false
        if (tracks!![index]!!.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return false;
        }
        tracks!![index]!!.setVolume(0.0f);
        tracks!![index]!!.pause();
        tracks!![index]!!.setPlaybackHeadPosition(0);
        return true;
    }

    fun stopAllAudio() {
        if (tracks == null) {
            return;
        }

        myLog("audio_tracks!" )
        for (i in 0 until trackCount) {
            myLog("stopAudio! ---- " + i)
            stopAudio(i);
        }
    }

    /**
     * After this, trackCount is 0, so every index check rejects all indexes until initializeAudios
     * runs again.
     */
    fun releaseAudios() {
        myLog("release!")
        if (tracks == null) return
        myLog("audio_tracks!" )
        for (i in 0 until trackCount) {
            myLog("release ---- " + i)
            if (i < 0 || i >= trackCount) continue
            if (tracks!![i] == null) continue
            tracks!![i]!!.release();
            tracks!![i] = null;
        }
        tracks = null;
        trackCount = 0;
        myLog("end release !! " );
    }

    /**
     * Releases the previous table first. The parameter shadows the field, which is why the
     * assignment uses this.trackCount.
     */
    fun initializeAudios(trackCount:Int){
        myLog("initializeAudios")
        releaseAudios();
        System.gc()
        tracks = arrayOfNulls( trackCount);
        for (i in 0 until trackCount) {
            tracks!![i] = null;
        }
        this.trackCount = trackCount;
    }




    /**
     * alertButtonIdx is reset to -1 before the task is posted to the UI thread, so
     * getAlertButtonIdx reads -1 until something assigns it again.
     */
    fun alert(title:String, message:String){
        alertTitle = title
        alertMessage = message
        alertButtonIdx = -1
        mInst.runOnUiThread(AlertDialogTask(this))

    }

    fun getAlertButtonIdx(): Int {
        return alertButtonIdx
    }

    @JvmField
    var alertTitle = ""
    @JvmField
    var alertMessage = ""
    @JvmField
    var alertButtonIdx = -1






    companion object
    {
        // Set in onCreate. Because it is lateinit, reading it earlier throws.
        lateinit var mInst: ExtendUnityPlayerActivity

        @JvmField
        var mAudioVolume = 1.0f

        // The body is empty, so every myLog call produces no output.
        @JvmStatic
        fun myLog(message: String) {
        }
    }




    /**
     * Calling this again replaces the manager and starts a new helper setup.
     */
    fun initializePayment(publicKey:String) {
        myLog("initializePayment")
        this.payment = PaymentManager(this,publicKey)
    }

    fun product(productIds: Array<String>, count: Int): Boolean {
        var result = false
        // Same busy guard as launchPurchase. PriceQueryListener's setState releases it.
        if (this.payment.request != -1) {
            this.payment.request = -1
            this.payment.helper.queryInventoryAsync(true, productIds.asList(), PriceQueryListener(this.payment,productIds))
            result = true
        }

        return result

    }


    fun buy(itemCode: String): Boolean {
        return this.payment.launchPurchase(itemCode)
    }

    /**
     * Guarded like product. RestoreListener sets request to 1 on success or 2 on failure.
     */
    fun restore(): Boolean {
        var result = false;
        if (this.payment.request != -1) {
            this.payment.request = -1;
            this.payment.helper.queryInventoryAsync(false, RestoreListener(this.payment));
            result = true;
        }
        return result;
    }

    /**
     * Neither checks nor changes request, so it can run while another request is pending.
     */
    fun consumeAll() {
        this.payment.helper.queryInventoryAsync(false, ConsumeAllListener(this.payment))

    }

    /**
     * Indexes at or beyond getRestoreCount return an empty string.
     */
    fun getRestoreProductId(index: Int): String {
        if (payment.restoredSkus.size <= index) {
            return ""
        }
        return this.payment.restoredSkus[index]
    }

    fun getRestoreResponseCode(): Int {
        return this.payment.responseCode
    }

    fun getRestoreCount(): Int {
        return this.payment.restoredSkus.size
    }

    fun getSignedData(): String {
        return ""
    }

    /**
     * Returns a fixed failure message when PriceQueryListener stored no price for productId.
     */
    fun getValue(productId: String): String? {
        return if (this.payment.prices.containsKey(productId)) this.payment.prices[productId] else "取得失敗"
    }

    fun getResponseCode(): Int {
        var result: Int
        // Reading under payment.lock returns a value written by setState together with request.
        synchronized(this.payment.lock) {
            result = this.payment.responseCode
        }
        return result
    }

    fun getRequest(): Int {
        var result: Int
        synchronized(this.payment.lock) {
            result = this.payment.request
        }
        return result
    }

    /**
     * Returns the same responseCode as getResponseCode.
     */
    fun getPurchaseState(): Int {
        var result: Int
        synchronized(this.payment.lock) {
            result = this.payment.responseCode
        }
        return result
    }

    lateinit var payment: PaymentManager




}
