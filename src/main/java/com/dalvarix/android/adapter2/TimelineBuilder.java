package com.dalvarix.android.adapter2;

import android.os.AsyncTask;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.IntervalFragment;
import com.dalvarix.android.model.DateRecord;
import com.dalvarix.android.model.RecordingInterval;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds interval rows grouped under date headers on a background thread. It also finds the row to
 * preselect and delivers both on the main thread.
 */
public class TimelineBuilder {

	private CameraManager cameraManager;
	private ArrayList<IntervalFragment.IntervalItem> items;
	private ArrayList<RecordingInterval> records;
	private int selectedIndex;
	private String date;
	private String startTime;
	private String defaultLabel;
	private DateRecord selectedDate;
	public OnItemsReadyListener listener;


	public TimelineBuilder(ArrayList<IntervalFragment.IntervalItem> items, ArrayList<RecordingInterval> records, CameraManager cameraManager, int selectedIndex, String date, String startTime, String defaultLabel,
			DateRecord selectedDate, OnItemsReadyListener listener)
	{
		this.items = items;
		// Shallow copy, so the reverse below does not reorder the caller's list. items is the
		// caller's list; it is refilled in place on the main thread, in deliverResult.
		this.records =(ArrayList<RecordingInterval>)records.clone();
		this.cameraManager = cameraManager;
		this.selectedIndex=selectedIndex;
		this.date=date;
		this.startTime=startTime;
		this.defaultLabel=defaultLabel;
		this.selectedDate=selectedDate;
		this.listener=listener;

		new BuildItemsTask().execute();
	}

	private class BuildItemsTask extends AsyncTask<Void, Void, String> {

		// The rows are built here on the worker thread and copied into items on the main thread.
		private final ArrayList<IntervalFragment.IntervalItem> built = new ArrayList<IntervalFragment.IntervalItem>();

		@Override
		protected String doInBackground(Void... params) {

			return buildItems(params);
		}

		protected String buildItems(Void... params) {

			//para asegurar que el orden es correcto
			Collections.reverse(records);


			SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy--HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));

			DateFormat dateFormat=null;
			DateFormat timeFormat=null;
			dateFormat=android.text.format.DateFormat.getDateFormat (cameraManager.getApplicationContext());
			timeFormat=android.text.format.DateFormat.getTimeFormat(cameraManager.getApplicationContext());

			dateFormat.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));
			timeFormat.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));
			

			SimpleDateFormat sdfRec=new SimpleDateFormat("dd-MM-yyyy");
			sdfRec.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));
			
			String lastKeyHeader="";
			String keyHeader="";
			boolean selected=true;

			//la primera cabecera se mete a pelo, sino no pueden anteceder las cabeceras
			long startMillis = records.get(0).getStartMillis();

			Date date = new Date(startMillis);

			keyHeader=dateFormat.format(date)+"--"+timeFormat.format(date);
			// 1 = header row
			built.add(new IntervalFragment.IntervalItem(1,keyHeader.split("--")[0],null, null));
			lastKeyHeader=keyHeader;

			int id=0;
			//numero de cabeceras se necesita para el indice del elemento seleccionado
			int headers=0;
			selectedIndex=0;

			try {

				Date selectedDateDate=null;
				if (selectedDate!=null)
				{
					String selectedDateStr=selectedDate.getDate();
					sdfRec.setTimeZone(TimeZone.getTimeZone(cameraManager.getAccountInfo().getTimeZone()));
					try {

						selectedDateDate=sdfRec.parse(selectedDateStr);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				FieldPosition position=new FieldPosition(DateFormat.MINUTE_FIELD); 

				for(RecordingInterval r: records)
				{
					String startTimeName="";
					String endTimeName="";

					//obtenemos el elemento inicial de video
					String key="";

					startMillis = r.getStartMillis();
					date = new Date(startMillis);

					StringBuffer sb=timeFormat.format(date, new StringBuffer(), position);

					// Adds seconds right after the two minute digits, e.g. "2:05 PM" becomes
					// "2:05:09 PM" and "14:05" becomes "14:05:09".
					sb.insert(sb.indexOf(":")+3, new SimpleDateFormat(":ss").format(date));

					startTimeName = sb.toString();
					key=dateFormat.format(date)+"--"+startTimeName;



					//obtenemos el elemento final de video
					String keyEndTime="";
					if (!r.getEndTime().equals(""))
					{

						long endMillis = r.getEndMillis();
						Date date2 = new Date(endMillis);

						StringBuffer sb2=timeFormat.format(date2, new StringBuffer(), position);

						sb2.insert(sb2.indexOf(":")+3, new SimpleDateFormat(":ss").format(date2));

						endTimeName = sb2.toString();
						keyEndTime=dateFormat.format(date2)+"--"+endTimeName;
					}

					//cabecera nueva comprobada por fecha
					keyHeader=key;
					// Compares the text before the first "--", e.g. "31/12/2013" from
					// "31/12/2013--14:05:09". A new header is added only when the date changes,
					// never for the first interval, and only for intervals that have an end time.
					if (!keyHeader.split("--")[0].equals(lastKeyHeader.split("--")[0]) && id!=0 && !keyEndTime.equals(""))
					{

						built.add(new IntervalFragment.IntervalItem(1,keyHeader.split("--")[0],null, null));

						headers++;
						id++;

						lastKeyHeader=keyHeader;
					}


					if (selectedDate==null)
					{

						// pick the first interval around the camera time (30 minutes margin)
						if (selected)
						{
							//formateado para comparar

							String startTimeNameStr = sdf.format(date).split("--")[1];
							String[] splitStr = startTimeNameStr.split(":");

							// Pads "HH:mm" to "HH:mm:ss" so it matches the sdf pattern.
							if (splitStr.length == 2)
							{

								startTimeNameStr+=":00";

							}
							// An interval without end time is still recording, so it ends at the camera time.
							String endTimeNameStr = keyEndTime.equals("") ? startTime : sdf.format(new Date(r.getEndMillis())).split("--")[1];
							splitStr = endTimeNameStr.split(":");

							if (splitStr.length == 2)
							{

								endTimeNameStr+=":00";

							}

							// Qualified because the local variable date shadows the field.
							String startKey=TimelineBuilder.this.date+"--"+startTimeNameStr;
							String endKey=TimelineBuilder.this.date+"--"+endTimeNameStr;
							String cameraKey=TimelineBuilder.this.date+"--"+startTime;

							long keyStart=sdf.parse(startKey).getTime();
							long keyEnd=sdf.parse(endKey).getTime();
							long keyCam=sdf.parse(cameraKey).getTime();

							// 1800000 ms is 30 minutes, added on both sides of the interval.
							if (keyCam>=keyStart-1800000L && keyCam<=keyEnd+1800000L)
							{
								// Counts interval rows only, without headers. For example, the
								// second interval after one extra header gives id 2 − headers 1 =
								// 1.
								selectedIndex=id-headers;
								selected=false;
							}
						}
					}
					else
					{

						// pick the first interval on the selected date
						if (selected)
						{

							String dateComp=dateFormat.format(selectedDateDate);

							if (key.split("--")[0].equals(dateComp))
							{
								// Unlike the branch above, this counts headers. It is the index of
								// the last item already in the list, before this interval is
								// added.
								selectedIndex=built.size()-1;
								selected=false;
							}

						}
					}

					id++;

					// 0 = interval row
					if (keyEndTime.equals(""))
						built.add(new IntervalFragment.IntervalItem(0, key.split("--")[1]+" - "+defaultLabel,r, null));
					else
						built.add(new IntervalFragment.IntervalItem(0, key.split("--")[1]+" - "+keyEndTime.split("--")[1],r, null));
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			return "";
		}


		/**
		 * Runs on the main thread via onPostExecute. Exceptions thrown by the listener are printed
		 * and swallowed.
		 */
		protected void deliverResult(String result) {
			try {
				items.clear();
				items.addAll(built);

				if (listener != null)
				{
					listener.onItemsReady(items, selectedIndex);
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
	
	public interface OnItemsReadyListener
	{		
		public void onItemsReady(ArrayList<IntervalFragment.IntervalItem> items, int selectedIndex);
	}
	
}
