/*
 * Turns each interval item into a row from the calendar_item layout, reusing row views through a
 * holder stored in the view tag. Items of type 1 are date section headers: their label is parsed
 * with the device's date format and re-formatted as a hyphenated day-month-year string for the
 * calendar widget. All other items show the arrow and camera icons instead. The parsed header date
 * is kept in a field shared across getView calls.
 */
package com.dalvarix.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvarix.android.IntervalFragment;
import com.dalvarix.android.ui.CalendarLikeIphone;
import com.dalvarix.android.ui.PinnedSectionListView;
import com.prosegur.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for displaying the interval items for dates within a calendar
 *
 */
public class CalendarDateAdapter extends ArrayAdapter<IntervalFragment.IntervalItem>
        implements PinnedSectionListView.PinnedSectionAdapter {

    /**
     * Set from the device's date settings; header labels must be written in this format or parsing
     * fails.
     */
    DateFormat localeFormat;
    SimpleDateFormat dayFormat;
    /**
     * Most recent header date parsed; a failed parse leaves the previous value in place.
     */
    Date lastDate = null;
    String pattern;

    public CalendarDateAdapter(Context context, int resource, int textViewResourceId,
                               ArrayList<IntervalFragment.IntervalItem> objects) {

        super(context, resource, textViewResourceId, objects);

        // Uses the application context so the formatter does not hold a reference to the calling
        // component.
        localeFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        // Two-digit day, two-digit month and four-digit year joined by hyphens; this is the string
        // form the calendar widget receives.
        pattern = "dd-MM-yyyy";
        dayFormat = new SimpleDateFormat(pattern);

    }

    @Override
    public int getViewTypeCount() {
        // The number of distinct view types the list may recycle separately.
        return 2;
    }

    private class DateViewHolder {
        public TextView dateText;
        public CalendarLikeIphone calendar;
        public ImageView arrow;
        public ImageView cameraIcon;
    }

    @Override
    public boolean isHeaderType(int position) {
        // Only position 1 is reported as a pinned section header, whatever item sits there.
        return position == 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's own type; AdapterView treats the -1 fallback (out of range or null
        // item) as a view that is not recycled.
        if (position < getCount()) {
            IntervalFragment.IntervalItem item = getItem(position);
            if (item != null) {
                return item.type;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntervalFragment.IntervalItem item = getItem(position);

        if (item != null) {
            // The layout is inflated and looked up only once per row view; later binds read the
            // holder from the tag.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.calendar_item, parent, false);
                DateViewHolder holder = new DateViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.date_textview);
                holder.calendar = (CalendarLikeIphone) convertView.findViewById(R.id.calendar_imageview);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow_item);
                holder.cameraIcon = (ImageView) convertView.findViewById(R.id.camera_imageview);
                convertView.setTag(holder);
            }

            DateViewHolder holder = (DateViewHolder) convertView.getTag();
            // The text appearance is applied before the typeface because a style can set its own
            // typeface, which would otherwise override the Roboto font.
            holder.dateText.setTextAppearance(parent.getContext(), R.style.row_title_style);
            holder.dateText.setTypeface(Typeface.createFromAsset(parent.getResources().getAssets(),
                    "fonts/Roboto-Regular.ttf"));

            holder.dateText.setLines(1);
            holder.dateText.setSingleLine(true);

            holder.dateText.setText(item.label);

            // Type 1 marks a date section header
            if (item.type == 1) {
                convertView.setBackgroundColor(parent.getResources().getColor(R.color.white));
                holder.arrow.setVisibility(View.GONE);
                try {
                    // The label is both shown as text and parsed here into the date used by the
                    // calendar widget below.
                    lastDate = localeFormat.parse(item.label);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Re-formats the parsed date as the hyphenated day-month-year string.
                holder.calendar.setDate(dayFormat.format(lastDate));
                holder.calendar.setVisibility(View.VISIBLE);
                holder.cameraIcon.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.cameraIcon.setVisibility(View.VISIBLE);
            }
        }
        // When the item is null, the view passed in is returned unchanged.
        return convertView;
    }
}
