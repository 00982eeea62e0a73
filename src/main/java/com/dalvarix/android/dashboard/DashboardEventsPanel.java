/*
 * Builds and drives a dashboard panel of four collapsible alarm-event sections (object, motion,
 * sound, PIR), each with a header showing a count and an expandable list of event rows.
 * setUpSections must run first: it clears the section containers, inflates the headers and keeps
 * their count views. setData then stores the event lists and camera map, finds the list views,
 * wires each header's click to toggleSection and refreshes the open list and the counts. Opening a
 * section first closes the open one by clicking its header, then expands the new one after a 200
 * ms Timer posted back to the UI thread. applyVisibility later hides sections according to the
 * camera scope and the PIR and sound flags.
 */
package com.dalvarix.android.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.AlarmZone;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.ui.ExpandableShadowLayoutCustomView;
import com.prosegur.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardEventsPanel {

    /**
     * Read only by applyVisibility: ALL_CAMERAS hides the motion section, NO_ONE_CAMERAS hides the
     * object section, and SOME_CAMERAS hides neither.
     */
    public enum CameraScope {
        NO_ONE_CAMERAS,
        SOME_CAMERAS,
        ALL_CAMERAS
    }

    /**
     * Picks which of the four parallel sets of list, flag and layout fields collapseSection and
     * expandSection act on.
     */
    public enum EventType {
        OBJECT,
        MOTION,
        SOUND,
        PIR
    }

    private View rootView;
    private FragmentTabsActivity activity;
    private LayoutInflater inflater;
    private View.OnClickListener rowClickListener;
    private SimpleDateFormat dateFormat;

    /**
     * Defaults to NO_ONE_CAMERAS, so applyVisibility hides the object section unless
     * setCameraScope is called first.
     */
    private CameraScope cameraScope;
    private boolean pirVisible;
    private boolean soundVisible;

    /**
     * References kept from setData, not copied; any list may be null, which counts and listings
     * treat as empty.
     */
    private ArrayList<AlarmEventData> objectEvents;
    private ArrayList<AlarmEventData> motionEvents;
    private ArrayList<AlarmEventData> soundEvents;
    private ArrayList<AlarmEventData> pirEvents;
    /**
     * Keyed by the string form of an event's sequence; populateEvents skips events with no entry
     * here.
     */
    private HashMap<String, Camera> cameraDetailsById;
    private HashMap<String, AlarmZone> cameraInfoById;
    /**
     * Starts true, so a setUpSections call made before setData adds the object header; setData
     * then shows either the object or the motion section, never both.
     */
    private boolean showObjects;
    /**
     * Read once here, while setUpSections asks CameraManager again when wiring the footage button.
     */
    private boolean footageEnabled;

    private TextView objectCount;
    private TextView motionCount;
    private TextView soundCount;
    private TextView pirCount;

    private LinearLayout objectLayout;
    private LinearLayout motionLayout;
    private LinearLayout soundLayout;
    private LinearLayout pirLayout;

    private ExpandableShadowLayoutCustomView objectList;
    private ExpandableShadowLayoutCustomView motionList;
    private ExpandableShadowLayoutCustomView soundList;
    private ExpandableShadowLayoutCustomView pirList;

    private View objectGroupView;
    private View motionGroupView;
    private View soundGroupView;
    private View pirGroupView;

    /**
     * Track which list is open; clickOpenSection and refreshExpandedSections test them in the
     * order object, motion, sound, PIR and act only on the first that is set.
     */
    private boolean objectExpanded;
    private boolean motionExpanded;
    private boolean soundExpanded;
    private boolean pirExpanded;

    public DashboardEventsPanel(View rootView, FragmentTabsActivity activity, LayoutInflater inflater, View.OnClickListener rowClickListener) {
        cameraScope = CameraScope.NO_ONE_CAMERAS;
        pirVisible = true;
        soundVisible = true;

        this.rootView = rootView;
        this.activity = activity;
        this.inflater = inflater;
        this.rowClickListener = rowClickListener;
        // Yields month/day and hour:minute separated by one space, for example "03/14 09:05",
        // which populateEvents splits into its date and time columns.
        dateFormat = new SimpleDateFormat("MM/dd HH:mm");
        showObjects = true;
        footageEnabled = CameraManager.isFootageEnabled();

        objectExpanded = false;
        motionExpanded = false;
        soundExpanded = false;
        pirExpanded = false;
    }

    /**
     * Shows the view and writes the count padded with a space on each side. Above 20 it writes
     * size minus one with a plus sign: 25 events give " 24+ ", 21 give " 20+ ", 20 give " 20 ",
     * and a null list gives " 0 ".
     */
    private void setCountText(TextView view, ArrayList<AlarmEventData> events) {
        view.setVisibility(View.VISIBLE);
        if (events != null) {
            if (events.size() > 20) {
                view.setText(" " + String.valueOf(events.size() - 1) + "+ ");
            } else {
                view.setText(" " + String.valueOf(events.size()) + " ");
            }
        } else {
            view.setText(" 0 ");
        }
    }

    /**
     * Clears the section's expanded flag and collapses its list; any type other than the four does
     * nothing.
     */
    private void collapseSection(EventType eventType) {
        if (eventType == EventType.OBJECT) {
            objectExpanded = false;
            objectList.collapse();
        } else if (eventType == EventType.MOTION) {
            motionList.collapse();
            motionExpanded = false;
        } else if (eventType == EventType.SOUND) {
            soundList.collapse();
            soundExpanded = false;
        } else if (eventType == EventType.PIR) {
            pirList.collapse();
            pirExpanded = false;
        }
    }

    /**
     * isExpanded is the flag read when the header was clicked, so it selects the branch before any
     * state changes here.
     */
    private void toggleSection(EventType eventType, boolean isExpanded, View groupView, ExpandableShadowLayoutCustomView list) {
        if (isExpanded) {
            ((ImageView) groupView.findViewById(R.id.arrow_item)).setImageResource(R.drawable.arrow_down_grey);
            list.hideFooter();
            list.reset();
            collapseSection(eventType);
        } else {
            // Clicks the open section's header, which synchronously runs that section's own
            // toggleSection through its collapse branch; this section is closed in this branch, so
            // it never clicks itself.
            boolean hadOpenSection = clickOpenSection();
            list.showFooter();
            ((ImageView) groupView.findViewById(R.id.arrow_item)).setImageResource(R.drawable.arrow_up_grey);
            if (hadOpenSection) {
                // give the previously open section time to close before expanding this one
                final EventType animatingEventType = eventType;
                // The task runs once on the Timer's background thread, cancels the Timer to end
                // that thread, and posts expandSection to the UI thread because views may only be
                // changed there.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                expandSection(animatingEventType);
                            }
                        });
                    }
                }, 200);
            } else {
                expandSection(eventType);
            }
        }
    }

    /**
     * Rebuilds the list from scratch: a single placeholder row when there are no events, otherwise
     * one row per event from the first 20 entries.
     */
    private void populateEvents(ArrayList<AlarmEventData> events, ExpandableShadowLayoutCustomView expandableLayout) {
        expandableLayout.clearItems();
        if (events == null || events.size() == 0) {
            View rowView = inflater.inflate(R.layout.expandible_row_list_events_dashboard, null, false);
            rowView.findViewById(R.id.arrow_item_dashboard).setVisibility(View.GONE);
            // The placeholder hides the footer only when footage is disabled; with footage enabled
            // the footer shown by toggleSection stays.
            if (!footageEnabled) {
                expandableLayout.hideFooter();
            }
            TextView textView = (TextView) rowView.findViewById(R.id.text_item_not_detected);
            textView.setText(activity.getResources().getString(R.string.DashboardNoEventsPlaceholder));
            textView.setVisibility(View.VISIBLE);
            expandableLayout.addItem(rowView);
        } else {
            // Skipped events still use one of the 20 slots, so with unmatched cameras fewer than
            // 20 rows appear even if more events exist.
            for (int index = 0; index < events.size() && index < 20; ++index) {
                AlarmEventData event = events.get(index);
                Camera camera = cameraDetailsById.get(String.valueOf(event.getSequence()));
                if (camera == null) {
                    continue;
                }
                String eventDateText = event.formatStartTime(dateFormat);
                String dateText = eventDateText;
                String timeText;
                String cameraTitle;
                // "03/14 09:05" splits into date "03/14  " and time "09:05   "; text that does not
                // split into exactly two parts goes whole into the date column with an empty time.
                String[] dateParts = eventDateText.split(" ");
                if (dateParts.length == 2) {
                    dateText = dateParts[0] + "  ";
                    timeText = dateParts[1] + "   ";
                    cameraTitle = camera.getName();
                } else {
                    cameraTitle = camera.getName();
                    timeText = "";
                }
                View rowView = inflater.inflate(R.layout.expandible_row_list_events_dashboard, null, false);
                ((TextView) rowView.findViewById(R.id.title_textview_dashboard)).setText(cameraTitle);
                ((TextView) rowView.findViewById(R.id.date_row_dashboard)).setText(dateText);
                rowView.findViewById(R.id.time_row_dashboard).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.time_row_dashboard)).setText(timeText);
                // The tag carries the event so the shared click listener can tell which row was
                // tapped.
                rowView.setOnClickListener(rowClickListener);
                rowView.setTag(event);
                expandableLayout.addItem(rowView);
            }
        }
    }

    /**
     * Fills the section's list before setting its flag; toggleSection calls this directly or from
     * the delayed task.
     */
    private void expandSection(EventType eventType) {
        if (eventType == EventType.OBJECT) {
            objectList.clearItems();
            populateEvents(objectEvents, objectList);
            objectExpanded = true;
        } else if (eventType == EventType.MOTION) {
            motionList.clearItems();
            populateEvents(motionEvents, motionList);
            motionExpanded = true;
        } else if (eventType == EventType.SOUND) {
            soundList.clearItems();
            populateEvents(soundEvents, soundList);
            soundExpanded = true;
        } else if (eventType == EventType.PIR) {
            pirList.clearItems();
            populateEvents(pirEvents, pirList);
            pirExpanded = true;
        }
    }

    /**
     * Null checks skip headers not yet created by setUpSections; the object count is written only
     * while objects are shown.
     */
    private void updateCounts() {
        if (objectCount != null && showObjects) {
            setCountText(objectCount, objectEvents);
        }
        if (motionCount != null) {
            setCountText(motionCount, motionEvents);
        }
        if (soundCount != null) {
            setCountText(soundCount, soundEvents);
        }
        if (pirCount != null) {
            setCountText(pirCount, pirEvents);
        }
    }

    /**
     * Returns true only when it clicked a header, which tells toggleSection to delay its own
     * expansion.
     */
    private boolean clickOpenSection() {
        if (objectExpanded) {
            objectLayout.performClick();
        } else if (motionExpanded) {
            motionLayout.performClick();
        } else if (soundExpanded) {
            soundLayout.performClick();
        } else if (pirExpanded) {
            pirLayout.performClick();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Re-fills only the first open list with the data just stored by setData; the object list
     * counts only while objects are shown, so an open object section is otherwise passed over in
     * favour of the next open one.
     */
    private void refreshExpandedSections() {
        if (objectExpanded && showObjects) {
            objectList.reset();
            populateEvents(objectEvents, objectList);
        } else if (motionExpanded) {
            motionList.reset();
            populateEvents(motionEvents, motionList);
        } else if (soundExpanded) {
            soundList.reset();
            populateEvents(soundEvents, soundList);
        } else if (pirExpanded) {
            pirList.reset();
            populateEvents(pirEvents, pirList);
        }
    }

    private void openFootage() {
        // The field is declared as FragmentTabsActivity, so this test only rules out null.
        if (activity instanceof FragmentTabsActivity) {
            activity.clearBackStack();
            // Sets the shared static tab before adding the recording-cameras list fragment on a
            // cleared back stack.
            FragmentTabsActivity.currentTab = CameraListType.RECORDING_CAMERAS;
            activity.addFragment(activity.createListFragment(CameraListType.RECORDING_CAMERAS), false);
        }
    }

    /**
     * Must run before setData, which uses the layouts cached here; removeAllViews lets it run
     * again without stacking duplicate headers.
     */
    public void setUpSections() {
        objectLayout = (LinearLayout) rootView.findViewById(R.id.object_event_layout);
        objectLayout.removeAllViews();
        motionLayout = (LinearLayout) rootView.findViewById(R.id.motion_event_layout);
        motionLayout.removeAllViews();
        soundLayout = (LinearLayout) rootView.findViewById(R.id.sound_event_layout);
        soundLayout.removeAllViews();
        pirLayout = (LinearLayout) rootView.findViewById(R.id.pir_event_layout);
        pirLayout.removeAllViews();

        // All four headers come from the same layout and differ only in title, icon and the count
        // view kept for updateCounts.
        objectGroupView = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
        ((TextView) objectGroupView.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.OiaDetections));
        ((ImageView) objectGroupView.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.clvr);
        objectCount = (TextView) objectGroupView.findViewById(R.id.number_cameras_detected);

        motionGroupView = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
        ((TextView) motionGroupView.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.MotionDetections));
        ((ImageView) motionGroupView.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.detection_motion_large);
        motionCount = (TextView) motionGroupView.findViewById(R.id.number_cameras_detected);

        soundGroupView = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
        ((TextView) soundGroupView.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.SoundDetections));
        ((ImageView) soundGroupView.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.detection_sound_large);
        soundCount = (TextView) soundGroupView.findViewById(R.id.number_cameras_detected);

        pirGroupView = inflater.inflate(R.layout.dashboard_event_row_group_item, null, false);
        ((TextView) pirGroupView.findViewById(R.id.motionDetectionTitle)).setText(activity.getString(R.string.IrDetections));
        ((ImageView) pirGroupView.findViewById(R.id.motion_event_img)).setImageResource(R.drawable.detection_ir_large);
        pirCount = (TextView) pirGroupView.findViewById(R.id.number_cameras_detected);

        // Uses the current showObjects, which is true unless an earlier setData set it false.
        if (showObjects) {
            objectLayout.addView(objectGroupView);
        }
        motionLayout.addView(motionGroupView);
        soundLayout.addView(soundGroupView);
        pirLayout.addView(pirGroupView);

        // The footage button listener is attached only when footage is enabled.
        if (CameraManager.isFootageEnabled()) {
            rootView.findViewById(R.id.view_footage_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFootage();
                }
            });
        }
        updateCounts();
    }

    public void setCameraScope(CameraScope cameraScope) {
        this.cameraScope = cameraScope;
    }

    public void setPirVisible(boolean pirVisible) {
        this.pirVisible = pirVisible;
    }

    /**
     * Call after setUpSections, since it uses the section layouts and group views cached there.
     */
    public void setData(boolean showObjects, ArrayList<AlarmEventData> objectEvents, ArrayList<AlarmEventData> motionEvents, ArrayList<AlarmEventData> soundEvents, ArrayList<AlarmEventData> pirEvents, HashMap<String, Camera> cameraDetailsById, HashMap<String, AlarmZone> cameraInfoById) {
        this.showObjects = showObjects;
        this.objectEvents = objectEvents;
        this.motionEvents = motionEvents;
        this.soundEvents = soundEvents;
        this.pirEvents = pirEvents;
        this.cameraDetailsById = cameraDetailsById;
        this.cameraInfoById = cameraInfoById;

        // The object and motion sections are alternatives: showing one hides the other, and
        // objectList is looked up and reset only when objects are shown.
        if (this.showObjects) {
            objectLayout.setVisibility(View.VISIBLE);
            motionLayout.setVisibility(View.GONE);
            objectList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.object_event_list);
            objectList.reset();
        } else {
            objectLayout.setVisibility(View.GONE);
            motionLayout.setVisibility(View.VISIBLE);
        }

        motionList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.motion_event_list);
        soundList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.sound_event_list);
        pirList = (ExpandableShadowLayoutCustomView) rootView.findViewById(R.id.pir_event_list);
        motionList.reset();
        soundList.reset();
        pirList.reset();

        // setOnClickListener replaces any earlier listener, so repeated setData calls do not stack
        // handlers; the object header gets one only when objects are shown.
        if (this.showObjects) {
            objectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSection(EventType.OBJECT, objectExpanded, objectGroupView, objectList);
                }
            });
        }
        motionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSection(EventType.MOTION, motionExpanded, motionGroupView, motionList);
            }
        });
        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSection(EventType.SOUND, soundExpanded, soundGroupView, soundList);
            }
        });
        pirLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSection(EventType.PIR, pirExpanded, pirGroupView, pirList);
            }
        });

        // Refresh any open list before updating counts so both reflect the new data.
        refreshExpandedSections();
        updateCounts();
    }

    /**
     * Only hides sections and never makes one visible again, so it is meant to run after setData
     * has set the object and motion visibility.
     */
    public void applyVisibility() {
        if (cameraScope == CameraScope.ALL_CAMERAS) {
            motionLayout.setVisibility(View.GONE);
        } else if (cameraScope == CameraScope.NO_ONE_CAMERAS) {
            objectLayout.setVisibility(View.GONE);
        }

        if (!pirVisible) {
            pirLayout.setVisibility(View.GONE);
        }
        if (!soundVisible) {
            soundLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Read only by applyVisibility, which hides the sound section when this is false.
     */
    public void setSoundVisible(boolean visible) {
        this.soundVisible = visible;
    }
}
