package com.dalvarix.android;

import static com.dalvarix.android.Screen.find;
import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.shown;
import static com.dalvarix.android.Screen.shownView;
import static com.dalvarix.android.Screen.tap;
import static com.dalvarix.android.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.utilities.ServerCallTask;
import com.prosegur.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import stubs.CloudStandIn;
import stubs.Start;

/** Footage: days, a day's recordings, playback, deletion, locks and events, against the cloud stand-in (jobs D1-D7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RecordingsTest extends CloudTest {

    private AtomicInteger decoded;

    @Before
    public void countDecoding() {
        decoded = Screen.countDecodedUnits();
    }

    /** Signs in and opens this Home camera's days from Footage. */
    private FragmentTabsActivity footage(String camera) throws Exception {
        return Screen.openCamera(app, 2, "Show 2 more", camera);
    }

    private static ListView list(FragmentTabsActivity main, int id) {
        return (ListView) shownView(main.findViewById(R.id.fragments_container), id);
    }

    /** The days that the stand-in's recordings of this camera touch, in the account's time zone, newest first. */
    private List<String> daysWithRecordings(String camera) {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        TreeSet<Long> starts = new TreeSet<>(Comparator.reverseOrder());
        for (String recording : cloud.recordings(camera)) {
            String[] times = recording.split(" ");
            long end = times[1].equals("ongoing") ? System.currentTimeMillis() : Long.parseLong(times[1]);
            for (long t = Long.parseLong(times[0]); t < end + 86400000L; t += 3600000L) {
                starts.add(Math.min(t, end));
            }
        }
        List<String> days = new ArrayList<>();
        for (long t : starts) {
            if (!days.contains(day.format(new Date(t)))) {
                days.add(day.format(new Date(t)));
            }
        }
        return days;
    }

    @Test
    public void d1DaysWithRecordingsNewestFirst() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        assertTrue(shown(main) instanceof CalendarFragment);
        ListView days = list(main, R.id.list_view_calendar);
        List<String> shownDays = new ArrayList<>();
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            shownDays.add(((DateRecord) days.getAdapter().getItem(i)).getDate());
        }
        assertEquals(daysWithRecordings("101"), shownDays);
    }

    /** Opens the second day of the camera's footage and returns its list of hour pieces. */
    private ListView secondDay(FragmentTabsActivity main) throws Exception {
        ListView days = list(main, R.id.list_view_calendar);
        days.performItemClick(days.getChildAt(1), 1, 1);
        Start.settle(2);
        assertTrue(shown(main) instanceof IntervalFragment);
        return list(main, R.id.list_view);
    }

    @Test
    public void d2ADaysRecordingsAreCutByHourNewestFirst() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        String day = ((DateRecord) list(main, R.id.list_view_calendar).getAdapter().getItem(1)).getDate();
        ListView hours = secondDay(main);
        List<long[]> pieces = new ArrayList<>();
        for (int i = 0; i < hours.getAdapter().getCount(); i++) {
            IntervalFragment.IntervalItem item = (IntervalFragment.IntervalItem) hours.getAdapter().getItem(i);
            if (item.type == 0) {
                pieces.add(new long[] {item.recording.getStartMillis(), item.recording.getEndMillis()});
            }
        }
        // each of the day's recordings, cut at every full hour, newest piece first
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        int expected = 0;
        for (String recording : cloud.recordings("101")) {
            String[] times = recording.split(" ");
            long start = Long.parseLong(times[0]), end = times[1].equals("ongoing") ? System.currentTimeMillis() : Long.parseLong(times[1]);
            if (format.format(new Date(start)).equals(day)) {
                expected += (end - 1) / 3600000 - start / 3600000 + 1;
                assertTrue(recording, pieces.stream().anyMatch(piece -> piece[0] == start));
                assertTrue(recording, times[1].equals("ongoing") || pieces.stream().anyMatch(piece -> piece[1] == end));
            }
        }
        assertEquals(expected, pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            assertEquals(pieces.get(i)[0] / 3600000, (pieces.get(i)[1] - 1) / 3600000);
            assertTrue(i == 0 || pieces.get(i)[1] <= pieces.get(i - 1)[0]);
        }
    }

    /** Touches the seek bar at this share of its width and lifts, as a finger seeking there. */
    private static void seek(SeekBar bar, float share) throws Exception {
        long at = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Start.settle(2);
    }

    @Test
    public void d3ARecordingPlaysFromTheChosenTimeSeeksStepsAndPauses() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        ListView hours = secondDay(main);
        IntervalFragment.IntervalItem piece = (IntervalFragment.IntervalItem) hours.getAdapter().getItem(2);
        hours.performItemClick(hours.getChildAt(2), 2, 2);
        Start.settle(3);
        assertTrue(shown(main) instanceof RecordFragment);
        assertEquals(List.of(piece.recording.getStartMillis()), recordedStreams());
        int units = decoded.get();
        Start.settle(2);
        assertTrue("H.264 units decoded: " + decoded, decoded.get() > units + 5);
        View controls = main.findViewById(R.id.controls);
        SeekBar bar = (SeekBar) shownView(controls, R.id.seekBar);
        seek(bar, 0.5f);
        long middle = recordedStreams().get(1) - piece.recording.getStartMillis();
        long length = piece.recording.getEndMillis() - piece.recording.getStartMillis();
        assertTrue(middle + " of " + length, Math.abs(middle - length / 2) < length / 10);
        shownView(controls, R.id.prev).performClick();
        Start.settle(2);
        IntervalFragment.IntervalItem earlier = (IntervalFragment.IntervalItem) hours.getAdapter().getItem(3);
        assertEquals(earlier.recording.getStartMillis(), (long) recordedStreams().get(2));
        shownView(main.findViewById(R.id.fragments_container), R.id.button_pause_play).performClick();
        Start.settle(1);
        assertEquals(R.drawable.selector_play, shadowOf(((ImageView) shownView(main.findViewById(R.id.fragments_container), R.id.button_pause_play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void d3AnMjpegRecordingPlaysWithItsBarAdvancingAndPauses() throws Exception {
        FragmentTabsActivity main = footage("Garden");
        ListView hours = secondDay(main);
        hours.performItemClick(hours.getChildAt(1), 1, 1);
        Start.settle(3);
        SeekBar bar = (SeekBar) shownView(main.findViewById(R.id.controls), R.id.seekBar);
        int playedTo = bar.getProgress();
        Start.settle(2);
        assertTrue(playedTo + " then " + bar.getProgress(), bar.getProgress() > playedTo);
        ImageView pause = (ImageView) shownView(main.findViewById(R.id.fragments_container), R.id.button_pause_play);
        pause.performClick();
        Start.settle(1);
        assertEquals(R.drawable.selector_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        playedTo = bar.getProgress();
        Start.settle(2);
        assertEquals(playedTo, bar.getProgress());
    }

    private long withPassword() {
        return cloud.requests().stream().filter(request -> request.params.containsKey("password") && !request.name().equals("login")).count();
    }

    /** Types the password into the latest dialog and confirms it; a wrong one is refused before any call. */
    private void password(String password) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextGenericDialog)).setText(password);
        long calls = withPassword();
        dialog.findViewById(R.id.ok).performClick();
        if (!password.equals("Demo-Pass-1")) {
            assertTrue(dialog.findViewById(R.id.error_message).isShown());
        }
        Start.settle(3);
        if (!password.equals("Demo-Pass-1")) {
            assertEquals(calls, withPassword());
        }
    }

    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Start.settle(2);
    }

    /** Taps the row of the latest dialog's list with this id whose text starts so. */
    private static void pickRow(int listId, String start) throws Exception {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(listId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).toString().startsWith("[" + start)) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                Start.settle(2);
                return;
            }
        }
        throw new AssertionError("no row starts " + start + " in " + texts(rows, new ArrayList<>()));
    }

    @Test
    public void d4DeleteARangeThenAllWithThePassword() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        secondDay(main);
        shownView(main.findViewById(R.id.fragments_container), R.id.delete_recordings_button).performClick();
        Start.settle(3);
        assertTrue(shown(main) instanceof DeleteRecordingFragment);
        View screen = main.findViewById(R.id.fragments_container);
        List<String> before = cloud.recordings("101");
        // the oldest recording, picked as start and end on the month calendar's list
        shownView(screen, R.id.select_start_date_button).performClick();
        Start.settle(1);
        pickRow(R.id.list_view_delete_recordings, "");
        shownView(screen, R.id.select_end_date_button).performClick();
        Start.settle(1);
        pickRow(R.id.list_view_delete_recordings, "");
        Start.settle(2);
        ListView chosen = (ListView) shownView(screen, R.id.list_view_delete_recordings_general);
        ((CheckBox) chosen.getChildAt(chosen.getChildCount() - 1).findViewById(R.id.recordings_checkbox)).setChecked(true);
        shownView(screen, R.id.buttonDeleteRecordins).performClick();
        Start.settle(1);
        password("not-the-password");
        password("Demo-Pass-1");
        assertEquals(before.subList(1, before.size()), cloud.recordings("101"));
        // the deleted range is gone from the screen: deleting again asks for a range first
        shownView(screen, R.id.buttonDeleteRecordins).performClick();
        Start.settle(1);
        assertEquals(main.getString(R.string.select_interval_delete_recording_interval), ShadowToast.getTextOfLatestToast());
        shownView(screen, R.id.buttonDeleteAllRecordings).performClick();
        Start.settle(1);
        confirm();
        password("Demo-Pass-1");
        // only the locked recording stays, and the ongoing one goes on from now
        List<String> left = cloud.recordings("101");
        assertEquals(2, left.size());
        assertTrue(left.get(0), left.get(0).endsWith(" locked"));
        assertTrue(left.get(1), left.get(1).endsWith(" ongoing"));
    }

    /** Touches the view and lifts, as a finger does: a view that is not clickable takes no click. */
    private static void touch(View view) throws Exception {
        long at = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Start.settle(2);
    }

    /** The position in the stand-in's list of camera 101's recordings of the one that holds the piece at this row. */
    private int recordingAt(ListView hours, int row) {
        long pieceStart = ((IntervalFragment.IntervalItem) hours.getAdapter().getItem(row)).recording.getStartMillis();
        int index = 0;
        while (Long.parseLong(cloud.recordings("101").get(index).split(" ")[1]) <= pieceStart) {
            index++;
        }
        return index;
    }

    private static long minutes(String recording) {
        String[] times = recording.split(" ");
        return (Long.parseLong(times[1]) - Long.parseLong(times[0])) / 60000;
    }

    @Test
    public void d5ARefusedLockLeavesTheButtonToLockAnotherPieceAndUnlockIt() throws Exception {
        // 100 minutes may be locked at once and 60 are: yesterday's 45-minute recording is refused, its 30-minute one is not
        cloud.close();
        try (InputStream data = CloudStandIn.class.getResourceAsStream("/stubs/cloud-data.xml")) {
            String less = new String(data.readAllBytes(), StandardCharsets.UTF_8).replace("lockingMinutes=\"120\"", "lockingMinutes=\"100\"");
            cloud = CloudStandIn.start(new ByteArrayInputStream(less.getBytes(StandardCharsets.UTF_8)));
        }
        Start.pointAt(app, cloud.port());
        FragmentTabsActivity main = footage("Front door");
        ListView hours = secondDay(main);
        List<Integer> pieces = new ArrayList<>();
        for (int i = 0; i < hours.getAdapter().getCount(); i++) {
            if (((IntervalFragment.IntervalItem) hours.getAdapter().getItem(i)).type == 0) {
                pieces.add(i);
            }
        }
        // the oldest piece of the 45-minute recording; the piece before it is of the 30-minute one
        int row = pieces.stream().filter(i -> minutes(cloud.recordings("101").get(recordingAt(hours, i))) == 45).reduce((newer, older) -> older).get();
        int earlier = pieces.get(pieces.indexOf(row) + 1);
        assertEquals(30, minutes(cloud.recordings("101").get(recordingAt(hours, earlier))));
        hours.performItemClick(hours.getChildAt(row), row, row);
        Start.settle(3);
        View lock = shownView(main.findViewById(R.id.fragments_container), R.id.lock_recordings_button);
        List<String> before = cloud.recordings("101");
        touch(lock);
        confirm();
        password("Demo-Pass-1");
        assertEquals(main.getString(R.string.Error_LockNotFreeTime_Title), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(before, cloud.recordings("101"));
        // the piece before it is locked with the same button
        shownView(main.findViewById(R.id.controls), R.id.prev).performClick();
        Start.settle(2);
        int index = recordingAt(hours, earlier);
        String piece = cloud.recordings("101").get(index);
        touch(lock);
        confirm();
        password("not-the-password");
        password("Demo-Pass-1");
        assertEquals(piece + " locked", cloud.recordings("101").get(index));
        assertEquals(main.getString(R.string.Success_LockFootage), ShadowToast.getTextOfLatestToast());
        touch(lock);
        confirm();
        password("Demo-Pass-1");
        assertEquals(piece, cloud.recordings("101").get(index));
    }

    @Test
    public void d5ALockTapBeforeTheLockingInfoHasAnsweredStartsNoUnlock() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        ListView hours = secondDay(main);
        int row = 0;
        while (((IntervalFragment.IntervalItem) hours.getAdapter().getItem(row)).type != 0) row++;
        for (int i = 0; i < 3; i++) cloud.refuse("getCameraLockingInfo", 500);
        hours.performItemClick(hours.getChildAt(row), row, row);
        Start.settle(3);
        touch(shownView(main.findViewById(R.id.fragments_container), R.id.lock_recordings_button));
        assertEquals(List.of(), cloud.requests("getFirstRecordingFromInterval"));
    }

    @Test
    public void d5LeavingTheDaysCancelsTheirLoadAlone() throws Exception {
        FragmentTabsActivity main = footage("Front door");
        try (ServerSocket silent = new ServerSocket(0)) {
            Call other = ((CameraManager) app).getHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build());
            other.enqueue(new Callback() {
                public void onFailure(Call call, IOException e) { }
                public void onResponse(Call call, Response response) { }
            });
            new ServerCallTask(main, "api/motrec/", "getRecordingDays", new HashMap<>(), null).cancelRequest();
            assertFalse(other.isCanceled());
        }
    }

    @Test
    public void d6LockedRecordingsByCameraAndOneOfThemPlays() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 2);
        main.findViewById(R.id.selectorLockedSetting).performClick();
        Start.settle(2);
        View locked = ((ViewGroup) main.findViewById(R.id.viewpager)).getChildAt(2);
        tap(locked, "Show 1 more");
        tap(locked, "Front door");
        String[] recording = cloud.recordings("101").stream().filter(r -> r.endsWith(" locked")).findFirst().get().split(" ");
        View row = find(locked, view -> view.getId() == R.id.interval_time_text_view && view.isShown());
        ((View) row.getParent()).performClick();
        Start.settle(3);
        assertTrue(shown(main) instanceof RecordFragment);
        assertEquals(List.of(Long.parseLong(recording[0])), recordedStreams());
    }

    private static int kindOf(View event) {
        return shadowOf(((ImageView) event.findViewById(R.id.kind_event_imgbtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void d7EventsNewestFirstWithTheirKindAndATapPlaysTheRecordingAtTheEvent() throws Exception {
        FragmentTabsActivity main = Screen.openCamera(app, 1, "Show 2 more", "Front door");
        main.viewPager.setCurrentItem(3);
        Start.settle(3);
        ListView events = (ListView) shownView(main.findViewById(R.id.fragments_container), R.id.list_view_events);
        // the last day's five events of the data, newest first: motion 12 minutes ago, then sound
        assertEquals(5, events.getAdapter().getCount());
        assertEquals(R.drawable.detection_motion_large, kindOf(events.getChildAt(0)));
        assertEquals(R.drawable.detection_sound_large, kindOf(events.getChildAt(1)));
        long started = System.currentTimeMillis();
        events.performItemClick(events.getChildAt(0), 0, 0);
        Start.settle(3);
        assertTrue(shown(main) instanceof RecordFragment);
        // the recording plays from three seconds before the event (12 minutes before the stand-in started)
        long from = started - recordedStreams().get(0);
        assertTrue(from + " ms ago", from > 12 * 60000 + 3000 && from < 17 * 60000);
    }

    @Test
    @Config(qualifiers = "w1024dp-h640dp-land-mdpi")
    public void d3TabletDayPiecePlaysFromItsStart() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 2);
        View screen = main.getWindow().getDecorView();
        tap(screen, "Show 2 more");
        tap(screen, "Front door");
        ListView days = (ListView) shownView(main.getWindow().getDecorView(), R.id.list_view_calendar);
        days.performItemClick(days.getChildAt(1), 1, 1);
        Start.settle(3);
        ListView hours = (ListView) find(main.getWindow().getDecorView(), view -> view.getId() == R.id.list_view && view.isShown() && ((ListView) view).getAdapter().getCount() > 1);
        IntervalFragment.IntervalItem piece = (IntervalFragment.IntervalItem) hours.getAdapter().getItem(1);
        hours.performItemClick(hours.getChildAt(1), 1, 1);
        Start.settle(3);
        assertEquals(List.of(piece.recording.getStartMillis()), recordedStreams());
        int units = decoded.get();
        Start.settle(2);
        assertTrue("H.264 units decoded: " + decoded, decoded.get() > units + 5);
    }
}
