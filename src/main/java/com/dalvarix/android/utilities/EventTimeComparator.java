package com.dalvarix.android.utilities;

import com.dalvarix.android.model.AlarmEventData;

import java.util.Comparator;

/**
 * Orders newest first; a null event or null timestamp compares as equal.
 */
public class EventTimeComparator implements Comparator {
	public int compareEvents(AlarmEventData e1, AlarmEventData e2) {
		if (e1 == null || e2 == null || e1.getStartTime() == null || e2.getStartTime() == null) {
			return 0;
		}

		return -e1.getStartTime().compareTo(e2.getStartTime());
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareEvents((AlarmEventData) obj1, (AlarmEventData) obj2);
	}
}
