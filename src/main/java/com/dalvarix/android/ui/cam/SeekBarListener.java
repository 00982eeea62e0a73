/*
 * Mirrors player progress on a SeekBar, making each update on the main thread: onProgress and
 * onSeek add deltas to the primary and secondary progress, and onPosition sets a new maximum while
 * keeping both progress values.
 */
package com.dalvarix.android.ui.cam;

import android.util.Log;
import android.widget.SeekBar;

import com.stream.player.SeekListener;
import com.e.c.a.camera.concurrent.ThreadUtils;

public class SeekBarListener implements SeekListener {
    private SeekBar seekBar;

    public SeekBarListener(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onProgress(final int progress) {
        // Zero or negative deltas are dropped.
        if (progress > 0) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.incrementProgressBy(progress);
                }
            });
        }
    }

    @Override
    public void onPosition(final long position) {
        Log.i("SeekbarListener", "setmax: " + position);
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                Log.d("SeekbarListener", "SET MAX: " + position);
                int current = seekBar.getProgress();
                int secondary = seekBar.getSecondaryProgress();
                // Progress past the new maximum keeps its distance from the old end: max 1000,
                // progress 900 and a new position 500 give 400.
                if (current > position) {
                    current = (int) (position - (seekBar.getMax() - current));
                }
                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                seekBar.setMax((int) position);
                seekBar.setProgress(current);
                seekBar.setSecondaryProgress(secondary);
            }
        });
    }

    @Override
    public void onSeek(final int progress) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                seekBar.incrementSecondaryProgressBy(progress);
            }
        });
    }

    /**
     * Posted updates read the field when they run, so any still pending go to the new bar.
     */
    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
