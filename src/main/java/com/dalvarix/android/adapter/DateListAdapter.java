/*
 * Lists date records as calendar rows. Each record's dd-MM-yyyy string is parsed in the account's
 * time zone, shown as text in the device's locale date format, and passed in dd-MM-yyyy form to a
 * calendar widget. New rows cache their two child views in a ViewHolder stored in the view tag.
 */
package com.dalvarix.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.ui.CalendarLikeIphone;
import com.prosegur.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateListAdapter extends ArrayAdapter<DateRecord> {
	
	public static class ViewHolder {
		public TextView dateView;
        public CalendarLikeIphone calendarView;
	}
	
	/**
	 * The constructor gives this format and displayFormat the account's time zone, so parsing and
	 * display agree on which day a record falls.
	 */
	private SimpleDateFormat dateFormat      = new SimpleDateFormat("dd-MM-yyyy");
	private DateFormat	     displayFormat;
	
	public DateListAdapter(CameraManager context, Context ctx, int resource, int textViewResourceId, ArrayList<DateRecord> dates) {
		super(ctx, resource, textViewResourceId, dates);
		
		dateFormat.setTimeZone(TimeZone.getTimeZone(context.getAccountInfo().getTimeZone()));
		
		// The device's locale-dependent date format, used only for the row's text.
		displayFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
		displayFormat.setTimeZone(TimeZone.getTimeZone(context.getAccountInfo().getTimeZone()));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only a newly inflated row builds a ViewHolder; a recycled row reuses the one already in
		// its tag.
		if(convertView == null) {
			LayoutInflater	iflater = LayoutInflater.from(getContext());
			convertView = iflater.inflate(R.layout.calendar_item, parent,false);
			
			ViewHolder	vh = new ViewHolder();
			vh.dateView = (TextView) convertView.findViewById(R.id.date_textview);
            vh.calendarView = (CalendarLikeIphone) convertView.findViewById(R.id.calendar_imageview);
			convertView.setTag(vh);
		}	
		
		ViewHolder vh = (ViewHolder) convertView.getTag();
		DateRecord	d = getItem(position);
			
		// If a date fails to parse, the row's text is cleared and its calendar hidden, so a
		// recycled view shows nothing from its previous record.
		try {
			GregorianCalendar	c = new GregorianCalendar();
			c.setTime(dateFormat.parse(d.getDate()));
			vh.dateView.setTextAppearance(parent.getContext(), R.style.row_title_style);
			// Style, typeface and single-line settings are reapplied on every bind, and the font
			// asset is loaded each time.
			Typeface myTypeface = Typeface.createFromAsset(parent.getResources().getAssets(),"fonts/asap-regular-webfont.ttf");
	           	vh.dateView.setTypeface(myTypeface);
	           	vh.dateView.setLines(1);
	           	vh.dateView.setSingleLine(true);
               vh.dateView.setText(displayFormat.format(c.getTime()).toString());
               // The calendar widget gets the dd-MM-yyyy form, not the locale display text.
               vh.calendarView.setDate(dateFormat.format(c.getTime()).toString());
               vh.calendarView.setVisibility(View.VISIBLE);
	
		}catch(Exception e){
			vh.dateView.setText("");
			vh.calendarView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

}
