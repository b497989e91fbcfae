package com.cytatra.mr_plugin;

import android.media.AudioTrack;

public final class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    public final ExtendUnityPlayerActivity activity;

    public PlaybackPositionListener(ExtendUnityPlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final void onMarkerReached(AudioTrack audioTrack) {
        // Only the first slot holding this track is stopped. A track found in no slot is left
        // alone, but the callback is still logged.
        // Stop the slot that owns the track which raised the callback.
        for (int i = 0; i < activity.trackCount; i++) {
            if (activity.tracks[i] == audioTrack) {
                activity.stopAudio(i);
                break;
            }
        }
        ExtendUnityPlayerActivity.myLog("onMarkerReached!");
    }

    /**
     * A periodic notification stops its slot the same way a marker does, so a track ends at
     * whichever event fires first.
     */
    @Override
    public final void onPeriodicNotification(AudioTrack audioTrack) {
        for (int i = 0; i < activity.trackCount; i++) {
            if (activity.tracks[i] == audioTrack) {
                activity.stopAudio(i);
                break;
            }
        }
        ExtendUnityPlayerActivity.myLog("onPeriodicNotification!");
    }
}
