/*
 * Turns a list of recording intervals into text rows for an intervals list, off the main thread.
 * The constructor copies the records and starts an AsyncTask at once, so constructing the object
 * does all the work. Rows are formatted with the device's date and time formats in the account's
 * time zone and then reversed. On the main thread they are copied into the caller's items list,
 * and the listener is called with that same list.
 */
package com.dalvarix.android.adapter2;

import android.os.AsyncTask;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.IntervalsFragment;
import com.dalvarix.android.model.RecordingInterval;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class LabelBuilder {

	private CameraManager cameraManager;
	private ArrayList<IntervalsFragment.IntervalItem> items;
	private ArrayList<RecordingInterval> records;
	private String label;
	/**
	 * Public and read only when the task finishes, so it can be swapped before then; a null
	 * listener just skips the callback.
	 */
	public OnLabelsReadyListener listener;
	
	
	public LabelBuilder(ArrayList<IntervalsFragment.IntervalItem> items,ArrayList<RecordingInterval> records,  CameraManager cameraManager, String label, OnLabelsReadyListener listener)
	{
		this.items = items;
		this.cameraManager = cameraManager;
		// Shallow copy of the records. items is the caller's list, cleared and filled in place on
		// the main thread, in deliverResult.
		this.records=(ArrayList<RecordingInterval>)records.clone();
		this.label=label;
		this.listener=listener;
		
		// The argument is never read by buildLabels.
		new BuildLabelsTask().execute("");
	}
	
	private class BuildLabelsTask extends AsyncTask<String, Void, String> {
		
		// The rows are built here on the worker thread and copied into items on the main thread.
		private final ArrayList<IntervalsFragment.IntervalItem> built = new ArrayList<IntervalsFragment.IntervalItem>();
		
		
		@Override
		protected String doInBackground(String... params) {
			
			
			return buildLabels(params);
		}
		
		protected String buildLabels(String... params) {
			
			try {
				DateFormat dateFormat=null;
				DateFormat timeFormat=null;
				dateFormat=android.text.format.DateFormat.getDateFormat (cameraManager.getApplicationContext());
				timeFormat=android.text.format.DateFormat.getTimeFormat(cameraManager.getApplicationContext());
				
				dateFormat.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));
				timeFormat.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));

				
				// The format call requires a FieldPosition, but its offsets are never read.
				FieldPosition position=new FieldPosition(DateFormat.MINUTE_FIELD); 

				for(RecordingInterval r: records)
				{
					String startTimeName="";
					String endTimeName="";

					//obtenemos el elemento inicial de video
					String key="";

					long startMillis = r.getStartMillis();
					Date date = new Date(startMillis);

					StringBuffer sb=timeFormat.format(date, new StringBuffer(), position);

					// Inserts the seconds after the minutes: "14:05" has its first colon at 2, so
					// the insert goes at 5, giving "14:05:09"; "2:05 PM" becomes "2:05:09 PM".
					sb.insert(sb.indexOf(":")+3, new SimpleDateFormat(":ss").format(date));


					startTimeName = sb.toString();
					// Date and time are joined with "--" only to be split apart again when the row
					// text is built.
					key=dateFormat.format(date)+"--"+startTimeName;



					//obtenemos el elemento final de video
					String keyEndTime="";
					// An empty end time marks an interval with no end, so its row shows the label
					// in place of an end time, as in "14:05:09 - label" against "14:05:09 -
					// 14:30:00".
					if (!r.getEndTime().equals(""))
					{

						long endMillis = r.getEndMillis();
						Date date2 = new Date(endMillis);

						StringBuffer sb2=timeFormat.format(date2, new StringBuffer(), position);

						sb2.insert(sb2.indexOf(":")+3, new SimpleDateFormat(":ss").format(date2));

						endTimeName = sb2.toString();
						keyEndTime=dateFormat.format(date2)+"--"+endTimeName;
					}

					// 0 = interval row
					if (keyEndTime.equals(""))
						built.add(new IntervalsFragment.IntervalItem(0, key.split("--")[0]+"   "+key.split("--")[1]+" - "+label,r, null));
					else
						built.add(new IntervalsFragment.IntervalItem(0, key.split("--")[0]+"   "+key.split("--")[1]+" - "+keyEndTime.split("--")[1],r, null));
					
				}
				
				// Rows come out in the reverse of the records' order.
				Collections.reverse(built);

				
			} catch (Exception e) {
				// An exception stops the loop, and the rows built before it are still delivered.
				e.printStackTrace();
			}   
			return "";
		}
		
		
		protected void deliverResult(String result) {
			try {
				// Runs on the main thread, so the caller's list is only changed there, and it is
				// replaced in full each time.
				items.clear();
				items.addAll(built);
				
				if (listener != null)
				{
					listener.onLabelsReady(items);
				}
				
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);
			
		}
		
	}
	
	public interface OnLabelsReadyListener
	{		
		public void onLabelsReady(ArrayList<IntervalsFragment.IntervalItem> items);
	}
	
	
}
