/*
 * Audio playback control contract covering lifecycle calls and a selectable player state such as
 * Mute or Paused, plus Synchronizable timing.
 */
package com.e.c.a.b.player;

public interface AudioPlayer extends Synchronizable {

    enum PlayerState {
        On,
        Off,
        Mute,
        mPlayAudioState,
        Paused
    }

    void start();
    void setState(AudioPlayer.PlayerState state);
    void stop();
    void resume();
    void pause();
    void release();
    void finish();
}
