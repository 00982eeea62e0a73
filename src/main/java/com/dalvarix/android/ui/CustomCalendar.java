package com.dalvarix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvarix.android.adapter.MonthAdapter;
import com.dalvarix.android.model.RecordingInterval;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Month grid for picking a day with recordings: a title with previous and next month buttons,
 * the weekday names from Sunday and a MonthAdapter grid. setIntervals builds the adapter; the
 * month buttons move that same adapter to another month, so listeners set on it stay.
 */
public class CustomCalendar extends LinearLayout {

    public MonthAdapter adapter;

    private GridView grid;
    private TextView monthTitle;
    /** The month shown; the adapter holds this same object as its current month. */
    private GregorianCalendar month;
    private SimpleDateFormat titleFormat;

    public CustomCalendar(Context context) {
        super(context);
        init(context);
    }

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(-1);
            }
        });
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(1);
            }
        });
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Weekday names, Sunday first like the MonthAdapter grid
        LinearLayout weekdays = new LinearLayout(context);
        weekdays.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[day]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Marks the days (in the given time zone) on which an interval starts and shows the month of
     * the first interval, or the current month when there is none.
     */
    public void setIntervals(ArrayList<RecordingInterval> intervals, String timeZoneId) {
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy");
        dayFormat.setTimeZone(timeZone);
        ArrayList<String> recordingDays = new ArrayList<String>();
        month = new GregorianCalendar(timeZone);
        if (intervals != null) {
            for (RecordingInterval interval : intervals) {
                String day = dayFormat.format(new Date(interval.getStartMillis()));
                if (!recordingDays.contains(day)) {
                    recordingDays.add(day);
                }
            }
            if (intervals.size() > 0) {
                month.setTimeInMillis(intervals.get(0).getStartMillis());
            }
        }
        titleFormat = new SimpleDateFormat("MMMM yyyy");
        titleFormat.setTimeZone(timeZone);

        adapter = new MonthAdapter(getContext(), month, recordingDays, timeZoneId);
        grid.setAdapter(adapter);
        updateTitle();
    }

    private void showMonth(int offset) {
        if (adapter == null) {
            return;
        }
        month.add(Calendar.MONTH, offset);
        adapter.buildCalendar();
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        monthTitle.setText(titleFormat.format(month.getTime()));
    }
}
