package com.dalvarix.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prosegur.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Month grid made of whole weeks: it begins with the last days of the previous month and ends with
 * the first days of the next.
 */
public class MonthAdapter extends BaseAdapter {

    private DateClickListener dateListener;

    public interface DateClickListener {
        void onDateClicked(String date);
    }

    /** Calendar instance for the month being displayed. */
    private Calendar currentMonth;
    private GregorianCalendar today;

    /** Calendar instance being used for calculations **/
    public GregorianCalendar monthCursor;

    /** Calendar instance used to track calendar cells **/
    public GregorianCalendar gridCursor;

    /** Dates that are shown as clickable. */
    private ArrayList<String> selectedDates;

    /** Date keys, one per calendar cell. */
    public static List<String> dates;

    /** Date keys of this adapter, one per calendar cell. */
    private List<String> cellKeys;

    private Context context;

    String todayKey;

    private String timeZoneId;

    String dateKey;
    private ArrayList<String> scratchKeys;

    /** Format of the date keys. */
    DateFormat keyFormat;

    /** Total number of cells in grid. Equal to weekCount * 7. */
    int cellCount;

    /** Number of weeks in the currently displayed month. */
    int weekCount;

    /** Number of days in the previous month. */
    int previousMonthDays;

    /** Day of the week of the first of the displayed month. Relative to Calendar.SUNDAY. */
    int firstWeekday;

    /**
     * Day of the previous month just before the first grid cell.
     */
    int leadingDays;


    public View wrapView(View v) {
        return v;
    }

    /**
     * Fills dates with one yyyy-MM-dd key per cell. daysInPreviousMonth moves monthCursor back a
     * month, so it must run before gridCursor is cloned from it. Example: if the first falls on a
     * Tuesday (DAY_OF_WEEK 3) and the previous month has 31 days, leadingDays = 31 - 2 = 29 and
     * the grid starts at the 30th. If the first is a Sunday, day 32 rolls over to the 1st.
     */
    public void buildCalendar() {
        scratchKeys.clear();

        // Clear events from the grid before re-calculating.
        cellKeys.clear();
        dates = cellKeys;

        // Set up a calendar instance with some helpful constants.
        monthCursor = (GregorianCalendar) currentMonth.clone();
        monthCursor.setTimeZone(TimeZone.getTimeZone(timeZoneId));

        firstWeekday = currentMonth.get(Calendar.DAY_OF_WEEK);
        weekCount = (firstWeekday - 1 + currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        // For example, a month spanning 5 weeks gives 35 cells.
        cellCount = weekCount * 7;
        previousMonthDays = daysInPreviousMonth();
        leadingDays = previousMonthDays - (firstWeekday - 1);


        // Determine the starting cursor for the calendar grid.
        gridCursor = (GregorianCalendar) monthCursor.clone();
        gridCursor.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        gridCursor.set(Calendar.DAY_OF_MONTH, leadingDays + 1);

        for (int i = 0; i < cellCount; i++) {
            dateKey = keyFormat.format(gridCursor.getTime());
            gridCursor.add(Calendar.DATE, 1);
            cellKeys.add(dateKey);
        }

    }


    // Moves monthCursor to the previous month and returns its total number of days.
    private int daysInPreviousMonth() {
        // January steps back to December of the previous year. Otherwise the month is decremented,
        // and because the day is 1 this cannot overflow into the following month.
        if (currentMonth.get(GregorianCalendar.MONTH) == currentMonth.getActualMinimum(GregorianCalendar.MONTH)) {

            monthCursor.set(currentMonth.get(GregorianCalendar.YEAR)-1, currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);

        } else {

            monthCursor.set(GregorianCalendar.MONTH, currentMonth.get(GregorianCalendar.MONTH)-1);
        }

        return monthCursor.getActualMaximum(GregorianCalendar.DATE);
    }

    public void setDateClickListener(DateClickListener listener) {
        this.dateListener = listener;
    }

    /**
     * Create a new instance of this adapter.
     *
     * @param context			 Calling context.
     * @param currentMonth       GregorianCalendar instance for the currentMonth being displayed.
     * @param selectedDates      ArrayList<String> of the dates that are shown as clickable.
     * @param timeZoneId         Time zone used for the date keys.
     */
    public MonthAdapter(Context context, final GregorianCalendar currentMonth, ArrayList<String> selectedDates, String timeZoneId) {
        cellKeys = new ArrayList<String>();
        this.currentMonth = currentMonth;
        // today is cloned before the next lines set day 1, so it keeps the day that was passed in.
        this.today = (GregorianCalendar) currentMonth.clone();
        this.today.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        this.context = context;
        // This changes the caller's calendar object itself, not a copy.
        this.currentMonth.set(Calendar.DAY_OF_MONTH, 1);

        scratchKeys = new ArrayList<String>();
        keyFormat = new SimpleDateFormat("yyyy-MM-dd");
        keyFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        todayKey = keyFormat.format(this.today.getTime());
        this.selectedDates = selectedDates;
        this.timeZoneId = timeZoneId;

        buildCalendar();
    }

    @Override
    public int getCount() {
        return cellKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return cellKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.calendar_item_new, null);
        }

        final LinearLayout imageRelativeLayout;
        imageRelativeLayout = (LinearLayout) convertView.findViewById(R.id.calendar_item_layout);
        TextView tv = (TextView) convertView.findViewById(R.id.date);

        // Keys have the form yyyy-MM-dd. The day part loses its leading zeros before it is
        // displayed and parsed.
        String temporalDay[] = cellKeys.get(position).split("-");
        String dayToday = temporalDay[2].replaceFirst("^0*", "");

        // A day above 1 in the first row, or below 7 after cell 28, belongs to a neighbouring
        // month and is greyed. For example, cell 30 holding day 3 is greyed.
        if(Integer.parseInt(dayToday)>1 && position<firstWeekday) {
            imageRelativeLayout.setBackgroundColor(0);
            tv.setTextColor(context.getResources().getColor(R.color.grey_color_font_calendar));
            tv.setClickable(false);
            tv.setFocusable(false);

        } else if (Integer.parseInt(dayToday)<7 && position > 28) {
            imageRelativeLayout.setBackgroundColor(0);
            tv.setTextColor(context.getResources().getColor(R.color.grey_color_font_calendar));
            tv.setClickable(false);
            tv.setFocusable(false);
        } else {
            imageRelativeLayout.setPressed(false);
            imageRelativeLayout.setFocusable(false);
            tv.setTextColor(context.getResources().getColor(R.color.grey_color_font_not_selected));
            imageRelativeLayout.setBackgroundColor(0);
        }


        //check if day is selected or not.

        today = new GregorianCalendar();

        String[] currentActiveDate = cellKeys.get(position).split("-");
        String today = currentActiveDate[1];
        String currentDay = currentActiveDate[2];
        ArrayList<String> activeRecordingDates = selectedDates;

        // The first matching entry of selectedDates makes the cell clickable and reports that
        // entry; later entries are not checked.
        imageRelativeLayout.setOnClickListener(null);
        tv.setOnClickListener(null);
        for (int i = 0; i < selectedDates.size(); i++) {
            String[] splitDates = selectedDates.get(i).split("-");
            String recordingMonth = splitDates[1];
            String recordingYear = splitDates[0];
            final String recordingDate = selectedDates.get(i);

            if (Integer.parseInt(recordingYear)== Integer.parseInt(currentDay) && Integer.parseInt(recordingMonth) == Integer.parseInt(today) && Integer.parseInt(splitDates[2]) == Integer.parseInt(currentActiveDate[0])) {
                tv.setClickable(true);
                tv.setTextColor(Color.WHITE);
                imageRelativeLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_grey_calendar_button));
                imageRelativeLayout.setClickable(true);

                imageRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dateListener!=null) {
                            dateListener.onDateClicked(recordingDate);
                        }
                    }
                });

                // Tapping the number shows the cell pressed for 250 ms and forwards the click to
                // the cell, so both report the same date.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageRelativeLayout.setPressed(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageRelativeLayout.setPressed(false);
                            }
                        }, 250);
                        imageRelativeLayout.performClick();
                    }
                });

                break;
            }
        }

        String numberDay = dayToday;
        tv.setText(numberDay);

        String date = cellKeys.get(position);
        if (date.length() == 1) {
            date = "0" + date;
        }
        String monthStr =  "" + (currentMonth.get(Calendar.MONTH) + 1);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        return convertView;
    }

}
