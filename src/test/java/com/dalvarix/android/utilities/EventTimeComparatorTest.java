package com.dalvarix.android.utilities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvarix.android.model.AlarmEventData;
import com.dalvarix.android.model.list.AlarmEventType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Events sorted newest first, as the recordings list and the dashboard sort them. */
public class EventTimeComparatorTest {

    @Test
    public void eventsWithoutStartTimeDoNotBreakSortingOfTheOthers() {
        List<AlarmEventData> events = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Long start = i % 6 == 0 ? null : 1700000000000L + (i * 7 % 32) * 60000L;
            events.add(new AlarmEventData(AlarmEventType.EXTRA_ALARM_PIR_MOTION, i, start));
        }

        Collections.sort(events, new EventTimeComparator());

        for (int i = 1; i < 26; i++) {
            assertTrue(events.get(i - 1).getStartTime() > events.get(i).getStartTime());
        }
        for (int i = 26; i < 32; i++) {
            assertNull(events.get(i).getStartTime());
        }
    }
}
