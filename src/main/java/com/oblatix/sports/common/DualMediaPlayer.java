/*
 * Pairs a caller-owned primary MediaPlayer with an optional second player that is created or
 * reused from a Uri, and keeps their pause, seek and start calls together. When play() gets a
 * second source, the primary is muted so only the second player is heard; if the second cannot be
 * set up, the primary stays audible. useSecondary decides whether seekTo and start reach the
 * second player, while pause reaches whichever player is playing. isPlaying, and so play(), looks
 * only at the primary.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class DualMediaPlayer {
    public MediaPlayer primaryPlayer;
    public MediaPlayer secondaryPlayer;
    Context context;
    /**
     * Set by play and setSecondarySource; read by seekTo, start and play's volume choice.
     */
    public volatile boolean useSecondary = false;

    public DualMediaPlayer(MediaPlayer primaryPlayer, Context context) {
        this.primaryPlayer = primaryPlayer;
        this.context = context;
    }

    public void pause() {
        if (primaryPlayer != null && primaryPlayer.isPlaying()){
            primaryPlayer.pause();
        }
        if (secondaryPlayer != null && secondaryPlayer.isPlaying()){
            secondaryPlayer.pause();
        }
    }

    public void seekTo(long position) {
        // The long position is cast to int milliseconds, the type MediaPlayer.seekTo takes.
        primaryPlayer.seekTo((int) position);
        if (secondaryPlayer != null && useSecondary){
            secondaryPlayer.seekTo((int) position);
        }
    }

    public void play (long position, Uri secondarySource) {
        if (secondarySource == null) {
            useSecondary = false;
            primaryPlayer.setVolume(1.0f, 1.0f);
        }else{
            useSecondary = true;
            setSecondarySource(secondarySource);
            // A second source that failed leaves useSecondary false and the primary audible.
            primaryPlayer.setVolume(useSecondary ? 0.0f : 1.0f, useSecondary ? 0.0f : 1.0f);
        }
        // A primary that is already playing is neither restarted nor moved; otherwise it starts
        // and then seeks to position.
        if (primaryPlayer != null && !isPlaying()){
            primaryPlayer.start();
            primaryPlayer.seekTo((int) position);
        }
    }

    /**
     * A reused player is stopped and reset before setDataSource, as MediaPlayer requires.
     * onPrepared starts it once preparation finishes. Failures are swallowed and clear
     * useSecondary, which is set only after a successful hand-over.
     */
    public void setSecondarySource(Uri source) {
        try{
            if (source != null) {
                if (secondaryPlayer == null) {
                    // create returns an already prepared player, so it is started directly; the
                    // listener covers later prepareAsync calls on the reused player.
                    secondaryPlayer = MediaPlayer.create(context, source);
                    secondaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            secondaryPlayer.start();
                        }
                    });
                    secondaryPlayer.start();
                } else {
                    if (secondaryPlayer.isPlaying()) {
                        secondaryPlayer.stop();
                    }
                    secondaryPlayer.reset();
                    secondaryPlayer.setDataSource(context, source);
                    secondaryPlayer.prepareAsync();
                }
                useSecondary = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            useSecondary = false;
        }
    }

    public void start() {
        primaryPlayer.start();
        if (secondaryPlayer != null && useSecondary){
            secondaryPlayer.start();
        }
    }

    public boolean isPlaying(){
        return primaryPlayer.isPlaying();
    }
}
