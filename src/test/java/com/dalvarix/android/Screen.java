package com.dalvarix.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowMediaCodec;

import stubs.Start;

/** What the user sees and taps on a screen, for the tests. */
public final class Screen {

    private Screen() {
    }

    /** The texts shown inside the view, in layout order. */
    public static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The first view inside root, in layout order, that is wanted, or null. */
    public static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view whose text this is, or null. */
    public static View withText(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }

    /** Taps the shown text: the innermost view around it that takes a click gets it, as under a finger. */
    public static void tap(View root, String text) throws Exception {
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.isShown() && view.getHeight() > 0);
        view.performClick();
        Start.settle(2);
    }

    /** The screen shown in the main screen's container, after a second of work. */
    public static Fragment shown(FragmentTabsActivity main) throws Exception {
        Start.settle(1);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** Opens the drawer's (phone) or the side menu's (tablet) entry: 0 dashboard, 1 live, 2 footage. */
    public static void open(FragmentTabsActivity main, int entry) throws Exception {
        if (main.findViewById(R.id.menuListView) != null) {
            main.findViewById(R.id.top_bar_hamburger_button).performClick();
            Start.settle(1);
            ListView menu = main.findViewById(R.id.menuListView);
            menu.performItemClick(menu.getChildAt(entry), entry, entry);
        } else {
            main.findViewById(new int[] {R.id.item_menu_dashboard, R.id.item_menu_live, R.id.item_menu_footage}[entry]).performClick();
        }
        Start.settle(3);
    }

    public static boolean showsText(View root, String text) {
        return withText(root, text) != null;
    }

    /** The shown view with this id inside root (pages of a pager hold the same ids), or null. */
    public static View shownView(View root, int id) {
        return find(root, v -> v.getId() == id && v.isShown());
    }

    /** Signs in, opens this menu entry's camera list, expands the zone by its expand row and taps the camera. */
    public static FragmentTabsActivity openCamera(Application app, int entry, String zone, String camera) throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, entry);
        View list = main.findViewById(R.id.liveLinearLayout);
        tap(list, zone);
        tap(list, camera);
        Start.settle(2);
        return main;
    }

    /** Registers the platform's H.264 decoder, with input buffers that hold a whole picture, and counts the units it gets. */
    public static AtomicInteger countDecodedUnits() {
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                (in, out) -> decoded.incrementAndGet()));
        return decoded;
    }

    /**
     * The shown view with this id inside root, scrolled into view as the user scrolls to it: it
     * has a height and stands inside its window.
     */
    public static View reachable(View root, int id) {
        String name = root.getResources().getResourceEntryName(id);
        View view = shownView(root, id);
        assertTrue("not shown: " + name, view != null && view.getHeight() > 0);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(name + " outside the window at " + at[1], at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
        return view;
    }

    /** Presses the reachable, enabled view with this id inside root, and lets what it starts answer. */
    public static void press(View root, int id) throws Exception {
        View view = reachable(root, id);
        assertTrue("not enabled: " + root.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        Start.settle(2);
    }

    /** The text of the TextView with this id inside root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the text into the reachable EditText with this id inside root. */
    public static void type(View root, int id, String text) {
        ((EditText) reachable(root, id)).setText(text);
    }

    /** What the spinner shows for the entry at this position (or the selected one, for -1). */
    public static String shownAt(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getView(position < 0 ? spinner.getSelectedItemPosition() : position, null, spinner)).getText().toString();
    }

    /** Selects the spinner's entry that shows this text, as picking it from the drop-down does. */
    public static void select(View root, int id, String text) throws Exception {
        Spinner spinner = (Spinner) reachable(root, id);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            shown.add(shownAt(spinner, i));
            if (shown.get(i).equals(text)) {
                spinner.setSelection(i);
                Start.settle(1);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + shown);
    }
}
