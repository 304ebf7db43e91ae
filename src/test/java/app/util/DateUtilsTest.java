/*
 * Checks that DateUtils.parseCalendar reads a dotted day.month.year date with a time into a
 * Calendar that keeps the clock time, and returns null for text it cannot parse.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void parseCalendarKeepsTheTimeOfADottedDateTime() {
        Calendar calendar = DateUtils.parseCalendar("10.05.2020 15:29:00");

        assertEquals(2020, calendar.get(Calendar.YEAR));
        // Calendar months count from zero, so the input's "05" matches Calendar.MAY.
        assertEquals(Calendar.MAY, calendar.get(Calendar.MONTH));
        assertEquals(15, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(29, calendar.get(Calendar.MINUTE));
        assertNull(DateUtils.parseCalendar("not a date"));
    }
}
