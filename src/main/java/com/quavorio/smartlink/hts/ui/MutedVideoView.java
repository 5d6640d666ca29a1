/*
 * Replaces the caller's prepared listener with an internal one set up at construction. Both
 * constructors call init, which registers the muting listener on the VideoView itself, while
 * setOnPreparedListener only stores the caller's listener for that wrapper to forward to.
 */
package com.quavorio.smartlink.hts.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that plays with its sound off: once the player is prepared its volume is set to 0
 * before the listener set by the caller is told.
 */
public class MutedVideoView extends VideoView {

    private MediaPlayer.OnPreparedListener preparedListener;

    public MutedVideoView(Context context) {
        super(context);
        init();
    }

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls super so the wrapper reaches VideoView; going through the override would only
        // store it in preparedListener.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setVolume(0f, 0f);
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // Passing null stops the forwarding, but the player is still muted.
        preparedListener = listener;
    }
}
