package com.dalvarix.android.utilities;

import com.dalvarix.android.model.AlarmEventData;

import java.util.Comparator;

/**
 * Orders newest first; a null event or null timestamp sorts last, equal to other nulls.
 */
public class EventTimeComparator implements Comparator {
	public int compareEvents(AlarmEventData e1, AlarmEventData e2) {
		boolean n1 = e1 == null || e1.getStartTime() == null;
		boolean n2 = e2 == null || e2.getStartTime() == null;
		if (n1 || n2) {
			return Boolean.compare(n1, n2);
		}

		return -e1.getStartTime().compareTo(e2.getStartTime());
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareEvents((AlarmEventData) obj1, (AlarmEventData) obj2);
	}
}
