/*
 * Represents one span of recorded video as start and end epoch-millisecond strings, plus content
 * type and server, read from a tree node or set directly. buildIntervals turns response nodes into
 * intervals, and splitByHour cuts them into hour-aligned pieces. Both rely on the static formats
 * that configure sets for a time zone. The display methods use those shared formats too, so
 * configure must run before them, and a later configure changes every instance's output.
 * closeInterval and isComplete track whether an open interval has been given an end.
 */
package com.dalvarix.android.model;

import com.dalvarix.android.CameraManager;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.cache.TreeNode;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RecordingInterval extends TreeNode {
	private int viewIndex = 0;
	private String start;
	private String end;
	private String contentType;
	private String server;
	/**
	 * Shared by all instances. Its zone is set by configure, and it parses the date-plus-time
	 * strings built in buildIntervals.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * dateFormat and timeFormat are assigned only in configure, so the formatting methods need
	 * configure to have run first.
	 */
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	private boolean ended = false;
	private FieldPosition fieldPosition = new FieldPosition(DateFormat.MINUTE_FIELD);
	/**
	 * Reads start, end, content type and server from the node's attributes as raw strings and
	 * configures no formats.
	 */
	public RecordingInterval(TreeNode node) {
		super(node);
		start = getAttribute("start");
		end = getAttribute("end");
		contentType = getAttribute("content-type");
		server = getAttribute("server");
	}
	/**
	 * Takes the fields directly, then reconfigures the shared static formats with the account's
	 * time zone, which affects every other instance.
	 */
	public RecordingInterval(TreeNode node, String start, String end, String contentType, String server, CameraManager app) {
		super(node);
		this.start = start;
		this.end = end;
		this.contentType = contentType;
		this.server = server;
		configure(app.getAccountInfo().getTimeZone(), app);
	}
	/**
	 * Parses a "dd-MM-yyyy HH:mm:ss" string in the configured zone into epoch milliseconds and
	 * returns 0 when parsing fails.
	 */
	public static long parseTimestamp(String time) {
		long result = 0;
		try {
			result = dateTimeFormat.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * With all false, each node is one interval whose attributes already hold millisecond values,
	 * and an exception returns the intervals built so far without splitting. With all true, each
	 * node is a date whose Interval children hold times of day, which are joined with the date and
	 * parsed into millisecond strings.
	 */
	public static ArrayList<RecordingInterval> buildIntervals(ArrayList<TreeNode> dates, String timezone, boolean all, CameraManager app) {
		ArrayList<RecordingInterval> result = new ArrayList<RecordingInterval>();
		int i  = 0;
		// Must come before any parsing, since parseTimestamp and splitByHour use the zone set
		// here.
		configure(timezone, app);
		if (!all) {
			try {
				for (TreeNode node : dates) {
					result.add(new RecordingInterval(node));
				}
			} catch (Exception e) {
				return result;
			}
		} else {
			List<DateRecord> dateRecords = new ArrayList<DateRecord>();
			for (TreeNode node : dates) {
				DateRecord record = new DateRecord(node);
				dateRecords.add(record);
				// i tracks the record just added, so this reads the children of record itself.
				ArrayList<TreeNode> hours = dateRecords.get(i).findChildren("Interval");
				for (TreeNode n : hours) {
					RecordingInterval rec = new RecordingInterval(n); 
					rec.start = "" + parseTimestamp(record.getDate() + " " + rec.getStart());
					// An open interval keeps an empty end, which later makes it a single unsplit
					// piece.
					if (rec.getEnd() != null && !rec.getEnd().equals(""))
					rec.end = "" + parseTimestamp(record.getDate() + " " + rec.getEnd());
					else rec.end = "";
					result.add(rec);
				}
				i++;
			}
		}
		result = splitByHour(dateFormat.getTimeZone(), result);
		return result;
	}
	/**
	 * Cuts each interval into pieces that end on whole hours in the given zone. For example, 10:20
	 * to 12:05 gives 10:20 to 11:00, 11:00 to 12:00 and 12:00 to 12:05. An empty end gives end
	 * millis 0, so the loop is skipped and the interval stays one piece. An exception stops the
	 * work and returns the pieces made so far.
	 */
	private static ArrayList<RecordingInterval> splitByHour(TimeZone timezone, ArrayList<RecordingInterval> input) {
		ArrayList<RecordingInterval> result = new ArrayList<RecordingInterval>();
		int j = 0;
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeZone(timezone);
			Calendar cDate = Calendar.getInstance();
			cDate.setTimeZone(timezone);
			long firsttime;
			long lasttime;
			for (RecordingInterval rec : input) {
				firsttime = rec.getStartMillis();
				String lasttimes = rec.getEnd();
				String firsttimes = firsttime + "";
				
				// first boundary is the start of the next full hour
				c.setTimeInMillis(firsttime);
				// At hour 23, adding one rolls over to midnight of the next day, because Calendar
				// is lenient by default.
				c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY) +1, 0, 0);
				c.set(Calendar.MILLISECOND, 0);
				lasttime = c.getTimeInMillis();
				while (lasttime < rec.getEndMillis()) {
					
					cDate.setTimeInMillis(firsttime);
					cDate.set(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DAY_OF_MONTH), 0, 0,0);
					cDate.set(Calendar.MILLISECOND, 0);
					
					// Each piece copies the source node and then overrides its four fields.
					RecordingInterval toAdd = new RecordingInterval(rec);
					toAdd.setFields("" + firsttime, "" + lasttime, rec.getContentType(), rec.getServer());
					// j always equals the result size, so this appends.
					result.add(j, toAdd);
					j++;
					firsttime = lasttime;
					firsttimes = firsttime + "";
					// Later boundaries step by a fixed 3,600,000 ms.
					lasttime += 3600000;
				}
				
				cDate.setTimeInMillis(firsttime);
				cDate.set(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DAY_OF_MONTH), 0, 0,0);
				cDate.set(Calendar.MILLISECOND, 0);
				RecordingInterval toAdd = new RecordingInterval(rec);
				// The last piece keeps the original end string, so an empty end stays empty.
				toAdd.setFields(firsttimes, lasttimes, rec.getContentType(), rec.getServer());
				result.add(j, toAdd);
				j++;
			}
		} catch (Exception e){
			e.printStackTrace();
		}			
		return result;
	}
	/**
	 * Sets the shared parser's zone and replaces the display formats with the device's
	 * locale-dependent date and time formats in that same zone.
	 */
	public static void configure(String timezone, CameraManager app) {
		dateTimeFormat .setTimeZone(TimeZone.getTimeZone(timezone));
		dateFormat = android.text.format.DateFormat.getDateFormat(app.getApplicationContext());
		timeFormat = android.text.format.DateFormat.getTimeFormat(app.getApplicationContext());
		dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		timeFormat.setTimeZone(TimeZone.getTimeZone(timezone));		
	}
	private boolean isNumeric(String input)
	{
	    return input.matches("[+-]?\\d*(\\.\\d+)?");
	}
	private String getStart() {
		return start;
	}
	private String getEnd() {
		return end;
	}
	/**
	 * Records the view index and sets the stream timeout to the start millis plus i.
	 */
	public CameraStreamInfo buildStream(CameraManager app, Camera c, int i, boolean speak) {
		this.viewIndex = i;
		CameraStreamInfo result = c.buildStreamParams(app, speak);
		result.setTimeout(getStartMillis() + i);
		return result;
	}
	
	public String getServer() {
		// Both null and "-1" mean no server.
		if (server != null && !server.equals("-1"))
			return server;
		else
			return null;
	}	
	/**
	 * Formats start plus progress milliseconds as a time of day with seconds, or returns "" when
	 * the start is missing. timeFormat shows no seconds, so ":ss" is inserted three characters
	 * after its first colon; for example, "10:25 AM" becomes "10:25:42 AM".
	 */
	public String formatTimeOffset(long progress) {
		String result ="";
		if (getStart() == null || getStart().equals("")){
			return result;
		}
		Long offset = Long.valueOf(getStart()) + progress;
		Date d = new Date(offset);
		StringBuffer temp = new StringBuffer();
		temp = timeFormat.format(d, temp, fieldPosition );

		temp.insert(temp.indexOf(":") + 3 , new SimpleDateFormat(":ss").format(d));
		result = temp.toString();		
		return result;
	}
	
	public void setFields(String start, String end, String contentType, String server) {
		this.start = start;
		this.end = end;
		this.contentType = contentType;
		this.server = server;
	}
	/**
	 * Returns 0, after logging the error, when the start is missing or not a whole number.
	 */
	public long getStartMillis() {
		long result = 0;
		try {
			result = Long.parseLong(getStart());
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}		
	public String getStartTime() {
		String result ="";
		try {
		if (getStart() == null || getStart().equals("")){
			return result;
		}
	
			Long time = Long.valueOf(getStart());
			Date d = new Date(time);
			result = timeFormat.format(d);
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}
	/**
	 * Applies the same seconds insertion as formatTimeOffset to the start time, returning "" on
	 * any failure.
	 */
	public String getStartTimeFormatted() {
		String result ="";
		try {
		if (getStart() == null || getStart().equals("")){
			return result;
		}
			Long time = Long.valueOf(getStart());
			Date d = new Date(time);
			StringBuffer temp = new StringBuffer();
			temp = timeFormat.format(d, temp, fieldPosition );
			temp.insert(temp.indexOf(":") + 3 , new SimpleDateFormat(":ss").format(d));
			result = temp.toString();
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}	
	/**
	 * An empty or unparsable end gives 0, which splitByHour treats as having no end.
	 */
	public long getEndMillis() {
		long result = 0;
		try {
			if (getEnd() != null && !getEnd().equals("")) {
				result = Long.parseLong(getEnd());
			}
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}	
	@Override
	public boolean equals(Object interval){
		if (interval != null && interval instanceof RecordingInterval) {
			RecordingInterval i = (RecordingInterval) interval;
			if ((this.getStart() == null ? i.getStart() == null : this.getStart().equals(i.getStart())) && (this.getEnd() == null ? i.getEnd() == null : this.getEnd().equals(i.getEnd()))) {
				return true;
			}
		}
		return false;
	}
	public String getEndTime() {
		String result ="";
		try {			
			if (getEnd() == null || getEnd().equals(""))
				return result;
							
				Long time = Long.valueOf(getEnd());
				Date d = new Date(time);
				result = timeFormat.format(d);
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}	

	public String getEndTimeFormatted() {
		String result ="";
		try {
		if (getEnd() == null || getEnd().equals("")){
			return result;
		}
			Long time = Long.valueOf(getEnd());
			Date d = new Date(time);
			StringBuffer temp = new StringBuffer();
			temp = timeFormat.format(d, temp, fieldPosition );
			temp.insert(temp.indexOf(":") + 3 , new SimpleDateFormat(":ss").format(d));
			result = temp.toString();
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to get interval start timestamp", e);
		}
		return result;
	}
	/**
	 * Formats the start's calendar date with dateFormat, or returns "" on failure.
	 */
	public String getSeekTimeString() {
		String result = "";
		try {
			Long time = Long.valueOf(getStart());
			Date d = new Date(time);						
			result = dateFormat.format(d);
		} catch (Exception e) {
			LogUtils.errorWithCause("Failed to seek record", e);
		}
		return result;
	}
	public long getDuration() {
		long result = 0;
		// Both values must match the numeric pattern; otherwise the duration is 0.
		if (getEnd() != null && getStart() != null && !getEnd().equals("") && !getStart().equals("") && isNumeric(getEnd()) && isNumeric(getStart())) {
			result = Long.parseLong(getEnd()) - Long.parseLong(getStart());
		}
		return result;
	}
	public int getViewIndex() {
		return viewIndex;
	}
	public String getContentType() {
		return contentType;
	}
	public boolean isSnapshot() {
		// Reads the node's attribute rather than the contentType field, so setFields does not
		// change this result. A missing type counts as a snapshot.
		String type = getAttribute("content-type");
		return type == null || type.equals("jpeg") || type.equals("unknown");
	}
	public void closeInterval() {
		// An interval without an end is closed at the current time.
		if (getEndTime().length() == 0){
			setFields(String.valueOf(getStartMillis()), String.valueOf(System.currentTimeMillis()), getContentType(), getServer());
			ended = true;
		}
	}
	public boolean isComplete() {
		boolean result = true;
		// When this returns true it also sets ended, so later calls stay true.
		if (getEndTime().length() == 0 && !ended) {
			result = false;
		}
		else ended = true;
		return result;
	}
}
