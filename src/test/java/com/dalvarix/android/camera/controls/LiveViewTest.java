package com.dalvarix.android.camera.controls;

import static com.dalvarix.android.Screen.find;
import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.shown;
import static com.dalvarix.android.Screen.tap;
import static com.dalvarix.android.Screen.shownView;
import static com.dalvarix.android.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.Screen;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.NamePair;
import com.dalvarix.android.ui.cam.CamerasTabletMultiView;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.CloudStandIn;
import stubs.Start;

/** The live view and its controls, from the camera list, against the cloud stand-in (jobs C1-C10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class LiveViewTest extends CloudTest {

    /** The H.264 units that reached the platform's decoder. */
    private AtomicInteger decoded;

    @Before
    public void countDecoding() {
        decoded = Screen.countDecodedUnits();
    }

    /** Signs in and opens this camera of the Home zone from the phone's live list. */
    private FragmentTabsActivity live(String camera) throws Exception {
        return live("Show 2 more", camera);
    }

    /** Signs in, opens the zone with this expand row in the phone's live list, and taps the camera. */
    private FragmentTabsActivity live(String zone, String camera) throws Exception {
        FragmentTabsActivity main = Screen.openCamera(app, 1, zone, camera);
        Start.settle(1);
        return main;
    }

    /** The streams asked for so far: path and camera. */
    private List<String> streams() {
        List<String> streams = new ArrayList<>();
        for (CloudStandIn.Request request : cloud.requests()) {
            if (request.path.startsWith("stream/")) {
                streams.add(request.path + " " + request.params.get("camera_id"));
            }
        }
        return streams;
    }

    /** Counts the frames that the view's renderer posts to the surface of the first video view inside root. */
    private static AtomicInteger framesPosted(View root) {
        AtomicInteger frames = new AtomicInteger();
        Start.surfaceOf((TextureView) find(root, view -> view instanceof TextureView)).setOnFrameAvailableListener(surface -> frames.incrementAndGet());
        return frames;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c1PhoneLiveViewPlaysMjpegAndH264Frames() throws Exception {
        FragmentTabsActivity main = live("Garden");
        assertTrue(shown(main) instanceof CameraTabsFragment);
        AtomicInteger frames = framesPosted(main.findViewById(R.id.fragments_container));
        Start.settle(2);
        assertTrue("MJPEG frames drawn: " + frames, frames.get() >= 5);
        // the view shows the frame: the middle of it in the Garden camera's green
        Bitmap shown = ((TextureView) find(main.findViewById(R.id.fragments_container), view -> view instanceof TextureView)).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.green(middle) > Color.red(middle) + 40 && Color.green(middle) > Color.blue(middle) + 40);
        assertEquals(List.of("stream/jpegaudio/live/ 102"), streams());
        main.onBackPressed();
        Start.settle(1);
        View list = main.findViewById(R.id.liveLinearLayout);
        tap(list, "Front door");
        Start.settle(3);
        int units = decoded.get();
        Start.settle(2);
        assertTrue("H.264 units decoded: " + decoded, decoded.get() > units + 5);
        assertEquals(List.of("stream/jpegaudio/live/ 102", "stream/multipartaudio/ 101"), streams());
    }

    /** A finger's tap at the centre of the view, at the given time, as the window receives it. */
    private static void touch(View window, View view, long at) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
    }

    @Test
    @Config(qualifiers = "w1024dp-h640dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c2TabletSlotPlaysFallsBackToMjpegAndOpensSingleAndFullScreen() throws Exception {
        // a decoder that fails on its first unit, as a device without a working H.264 decoder would
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
            throw new IllegalArgumentException("no decoder here");
        }));
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 1);
        main.findViewById(R.id.multiview_four_screen).performClick();
        Start.settle(1);
        View list = main.findViewById(R.id.listViewTablet);
        tap(list, "Show 2 more");
        tap(list, "Front door");
        Start.settle(3);
        assertEquals(List.of("stream/multipartaudio/ 101", "stream/jpegaudio/live/ 101"), streams());
        CamerasTabletMultiView multiView = main.findViewById(R.id.cameras);
        View slot = multiView.findCameraView(multiView.getCameras()[0]);
        AtomicInteger frames = framesPosted(slot);
        Start.settle(2);
        assertTrue("MJPEG frames drawn: " + frames, frames.get() >= 5);
        View window = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        touch(window, slot, now);
        touch(window, slot, now + 150);
        Start.settle(1);
        assertEquals(CamerasTabletMultiView.LayoutMode.SINGLE, multiView.getMode());
        main.findViewById(R.id.fullscreen).performClick();
        assertTrue(shown(main) instanceof CameraTabsFragment);
    }

    /** Taps the shown view with this id in the live view (its pages hold the same ids). */
    private static void press(FragmentTabsActivity main, int id) throws Exception {
        Screen.press(main.findViewById(R.id.fragments_container), id);
    }

    /** The image resource that the shown button with this id draws. */
    private static int shownIcon(FragmentTabsActivity main, int id) {
        return shadowOf(((ImageView) shownView(main.findViewById(R.id.fragments_container), id)).getDrawable()).getCreatedFromResId();
    }

    private static void page(FragmentTabsActivity main, int page) throws Exception {
        main.viewPager.setCurrentItem(page);
        Start.settle(1);
    }

    /** The latest dialog's button with this id, pressed. */
    private static void confirm(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Start.settle(2);
    }

    @Test
    public void c3AudioPlaysMutesAndIsRememberedAndTheLegalNoticeTurnsRecordingOn() throws Exception {
        AtomicInteger audio = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> audio.addAndGet(bytes.length));
        FragmentTabsActivity main = live("Front door");
        assertTrue("A-law decoded and written: " + audio, audio.get() > 8000);
        press(main, R.id.audio_control_button);
        assertEquals(Integer.valueOf(0), ((CameraManager) app).getCameraVolumeAudio().get("101"));
        int muted = audio.get();
        Start.settle(2);
        assertTrue("muted, yet written: " + (audio.get() - muted), audio.get() - muted < 4000);
        main.onBackPressed();
        Start.settle(1);
        tap(main.findViewById(R.id.liveLinearLayout), "Show 3 more");
        tap(main.findViewById(R.id.liveLinearLayout), "Shop floor");
        Start.settle(3);
        press(main, R.id.audio_control_button);
        confirm(R.id.ok);
        assertEquals("yes", cloud.requests("setCameraDetails").get(0).params.get("audio_legal_agreement_accepted"));
        assertEquals("yes", cloud.camera("103").get("RecordAudio"));
        assertEquals(Integer.valueOf(1), ((CameraManager) app).getCameraVolumeAudio().get("103"));
    }

    /** A finger held on the view for the given time, then lifted. */
    private static void hold(View view, int millis) throws Exception {
        long at = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Start.settle(millis / 1000);
        view.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Start.settle(1);
    }

    private long moves(String move) {
        return cloud.ptzMoves().stream().filter(move::equals).count();
    }

    @Test
    public void c4HeldArrowRepeatsTheMoveAndAFlingCentresTheCamera() throws Exception {
        FragmentTabsActivity main = live("Front door");
        page(main, 1);
        hold(shownView(main.findViewById(R.id.fragments_container), R.id.move_up), 2000);
        long held = moves("101 Up");
        assertTrue("moves while held: " + held, held >= 2);
        Start.settle(1);
        assertEquals(held, moves("101 Up"));
        View video = ((ViewGroup) main.findViewById(R.id.cameraWrapper)).getChildAt(0);
        long at = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_MOVE, 200, 150, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, 300, 200, 0));
        Start.settle(2);
        assertTrue(cloud.ptzMoves().toString(), cloud.ptzMoves().stream().anyMatch(m -> m.startsWith("101 center ")));
    }

    /** The row of the list that shows this text, scrolled into view as a finger would. */
    private static View row(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            Start.settle(1);
            for (int j = 0; j < list.getChildCount(); j++) {
                if (withText(list.getChildAt(j), text) != null) {
                    return list.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The presets that the list holds: name and id. */
    private static List<String> listed(ListView presets) {
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < presets.getAdapter().getCount(); i++) {
            NamePair preset = (NamePair) presets.getAdapter().getItem(i);
            listed.add(preset.second + " " + preset.first);
        }
        return listed;
    }

    @Test
    public void c5PresetsGoAddAndDelete() throws Exception {
        FragmentTabsActivity main = live("Front door");
        page(main, 4);
        ListView presets = (ListView) shownView(main.findViewById(R.id.fragments_container), R.id.list_view_calendar);
        View gate = row(presets, "Gate");
        presets.performItemClick(gate, presets.getPositionForView(gate), 0);
        Start.settle(2);
        assertTrue(cloud.ptzMoves().contains("101 preset 1"));
        press(main, R.id.add_preset);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTextGenericDialog)).setText("Porch");
        confirm(R.id.ok);
        Start.settle(2);
        String id = null;
        for (Map.Entry<String, String> field : cloud.camera("101").entrySet()) {
            id = "Porch".equals(field.getValue()) ? field.getKey().substring("Preset.".length()) : id;
        }
        assertEquals(List.of("Porch " + id, "Gate 1", "Driveway 2"), listed(presets));
        // the list shows all three at once, and nothing spins while nothing loads
        assertEquals(2, presets.getLastVisiblePosition() - presets.getFirstVisiblePosition());
        assertNull(shownView(main.findViewById(R.id.fragments_container), R.id.progress_bar_presets));
        press(main, R.id.delete_preset);
        shownView(row(presets, "Gate"), R.id.delete_preset_imgbtn).performClick();
        Start.settle(2);
        assertNull(cloud.camera("101").get("Preset.1"));
        assertEquals(List.of("Porch " + id, "Driveway 2"), listed(presets));
    }

    @Test
    public void c6LightShowsItsStateAndToggles() throws Exception {
        FragmentTabsActivity main = live("Garden");
        assertEquals(R.drawable.selector_light, shownIcon(main, R.id.light_buttonnn));
        press(main, R.id.light_buttonnn);
        assertEquals("ON", cloud.camera("102").get("Light"));
        assertEquals(R.drawable.selector_light_on, shownIcon(main, R.id.light_buttonnn));
        press(main, R.id.light_buttonnn);
        assertEquals("OFF", cloud.camera("102").get("Light"));
        assertEquals(R.drawable.selector_light, shownIcon(main, R.id.light_buttonnn));
    }

    @Test
    public void c7OutputsAreListedAndSet() throws Exception {
        FragmentTabsActivity main = live("Front door");
        press(main, R.id.io);
        android.app.AlertDialog outputs = ShadowAlertDialog.getLatestAlertDialog();
        outputs.getListView().performItemClick(outputs.getListView().getChildAt(0), 0, 0);
        Start.settle(2);
        CloudStandIn.Request set = cloud.requests("setOutput").get(0);
        assertEquals("on", set.params.get("state"));
        assertEquals("on", cloud.camera("101").get("Output." + set.params.get("output_id")));
    }

    @Test
    public void c8ManualRecordingAfterTheConfirm() throws Exception {
        FragmentTabsActivity main = live("Show 3 more", "Shop floor");
        assertEquals("no", cloud.camera("103").get("IsRecording"));
        press(main, R.id.record);
        confirm(R.id.ok);
        assertEquals(1, cloud.requests("triggerRecording").size());
        assertEquals("yes", cloud.camera("103").get("IsRecording"));
        assertEquals(R.drawable.record_on, shownIcon(main, R.id.record));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(R.drawable.selector_record, shownIcon(main, R.id.record));
    }

    @Test
    public void c9SnapshotIsSavedAsAJpegInPictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FragmentTabsActivity main = live("Garden");
        press(main, R.id.save);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches(".*_snapshot\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        assertEquals(main.getString(R.string.AlertText_SnapShot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void c10GuardTourAndTheVideoModeOfA360Camera() throws Exception {
        FragmentTabsActivity main = live("Show 3 more", "Warehouse");
        press(main, R.id.guardtour_button);
        confirm(R.id.ok);
        Start.settle(2);
        assertEquals("yes", cloud.camera("105").get("GuardTour"));
        assertEquals(R.drawable.selector_guradtour_pauser, shownIcon(main, R.id.guardtour_button));
        assertEquals("Single", cloud.camera("105").get("ImageMode"));
        page(main, 3);
        ListView modes = (ListView) shownView(main.findViewById(R.id.fragments_container), R.id.list_view_vide_mode);
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        Start.settle(3);
        assertEquals("Quad", cloud.camera("105").get("ImageMode"));
        assertEquals(2, modes.getCheckedItemPosition());
    }

    /** Signs in as the user whose Warehouse camera (360) has pan and tilt, in this image mode, and opens its arrows. */
    private ActivityController<FragmentTabsActivity> warehouseArrows(String imageMode) throws Exception {
        cloud.close();
        String data = new String(CloudStandIn.class.getResourceAsStream("/stubs/cloud-data.xml").readAllBytes(), StandardCharsets.UTF_8);
        cloud = CloudStandIn.start(new ByteArrayInputStream(data.replace("imageMode=\"Fisheye\"", "imageMode=\"" + imageMode + "\"")
                .replace("SupportsPanTilt=\"no\" SupportsZoom=\"no\" EdgeRecordingSupported=\"no\" SupportsWirelessMode=\"no\"\n          Supports360=\"yes\"",
                        "SupportsPanTilt=\"yes\" SupportsZoom=\"no\" EdgeRecordingSupported=\"no\" SupportsWirelessMode=\"no\"\n          Supports360=\"yes\"")
                .getBytes(StandardCharsets.UTF_8)));
        Start.pointAt(app, cloud.port());
        ActivityController<FragmentTabsActivity> controller = Start.signedIn(app);
        FragmentTabsActivity main = controller.get();
        open(main, 1);
        tap(main.findViewById(R.id.liveLinearLayout), "Show 3 more");
        tap(main.findViewById(R.id.liveLinearLayout), "Warehouse");
        Start.settle(2);
        page(main, 1);
        return controller;
    }

    @Test
    public void c10A360ArrowTappedJustBeforeThePauseStillMovesAfterTheResume() throws Exception {
        // a mode that moves without asking; the video mode answers while the screen is paused
        ActivityController<FragmentTabsActivity> controller = warehouseArrows("Single");
        View up = shownView(controller.get().findViewById(R.id.fragments_container), R.id.move_up);
        up.performClick();
        controller.pause();
        Start.settle(2);
        controller.resume();
        up.performClick();
        Start.settle(2);
        assertEquals(1, moves("105 Up"));
    }

    @Test
    public void c10A360ArrowTappedJustBeforeLeavingAsksForTheModeAndTakesACancel() throws Exception {
        FragmentTabsActivity main = warehouseArrows("Fisheye").get();
        shownView(main.findViewById(R.id.fragments_container), R.id.move_up).performClick();
        main.onBackPressed();
        Start.settle(2);
        confirm(R.id.cancel_button);
        assertEquals("Fisheye", cloud.camera("105").get("ImageMode"));
        assertEquals(0, moves("105 Up"));
    }

    @Test
    public void c10ThePanasonic360CamerasVideoModeAsksUntilTheUserSaysNoMore() throws Exception {
        // The Warehouse camera as a Panasonic 360 camera, whose mode changes ask to confirm.
        cloud.close();
        String data = new String(CloudStandIn.class.getResourceAsStream("/stubs/cloud-data.xml").readAllBytes(), StandardCharsets.UTF_8);
        cloud = CloudStandIn.start(new ByteArrayInputStream(data.replace("Model=\"AXIS M3047-P\"", "Model=\"PANASONIC WV-SF438\"").getBytes(StandardCharsets.UTF_8)));
        Start.pointAt(app, cloud.port());
        FragmentTabsActivity main = live("Show 3 more", "Warehouse");
        page(main, 3);
        ListView modes = (ListView) shownView(main.findViewById(R.id.fragments_container), R.id.list_view_vide_mode);
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        Start.settle(1);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.check_box_dont_show)).setChecked(true);
        confirm(R.id.ok);
        Start.settle(1);
        assertEquals("Quad", cloud.camera("105").get("ImageMode"));
        // "don't show again" was ticked, so the next tap applies its own mode at once
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        Start.settle(3);
        assertEquals("Single", cloud.camera("105").get("ImageMode"));
        assertEquals(0, modes.getCheckedItemPosition());
    }
}
