package com.stream.player;

import com.media.frame.MediaFrame;
import com.quavadex.stream.codec.AudioFormat;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The stream player's start: for a source that gives no audio format, and again after a stop. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    /** A source without frames or audio format, which notes the thread of each seek. */
    private static MediaSource silentSource(final List<Thread> seeks) {
        return new MediaSource() {
            public MediaFrame readFrame() { return null; }
            public void seek(double v) { seeks.add(Thread.currentThread()); }
            public void close() { }
            public AudioFormat getAudioInfo() { return null; }
            public long getTimestamp() { return 0; }
        };
    }

    @Test
    public void aSourceWithoutAnAudioFormatStillStartsPlaying() {
        new LivePlayer(silentSource(new CopyOnWriteArrayList<Thread>()), null, null, false, true) {
            { videoReady = true; playIfReady(); }
            @Override protected void startVideoThread() { }
        };
    }

    @Test
    public void playAfterStopReadsTheStreamAgain() throws Exception {
        List<Thread> seeks = new CopyOnWriteArrayList<>();
        PlayerControl.EventListener events = (PlayerControl.EventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlayerControl.EventListener.class}, (proxy, method, args) -> null);
        LivePlayer player = new LivePlayer(silentSource(seeks), null, events, false, false);
        player.play();
        for (int i = 0; i < 500 && seeks.isEmpty(); i++) Thread.sleep(10);
        player.stop();
        seeks.get(0).join(5000);
        player.play();
        for (int i = 0; i < 500 && seeks.size() < 2; i++) Thread.sleep(10);
        player.stop();
        assertEquals(2, seeks.size());
    }
}
