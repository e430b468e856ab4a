/*
 * Checks that Week drops repeated and out-of-range day numbers and orders the rest: from 7, 2, 2,
 * 9, 0 only 2 and 7 are kept, once each and ascending, and asking about 9 gives false.
 */
package lorvavel.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class WeekTest {

    @Test
    public void daysComeBackSundayFirstAndOutOfRangeIsIgnored() {
        Week week = new Week(Arrays.asList(7, 2, 2, 9, 0));
        assertEquals(Arrays.asList(2, 7), week.getDaysOn());
        assertTrue(week.isTodayOn(Week.DayWeek.monday.getValue()));
        assertFalse(week.isTodayOn(Week.DayWeek.sunday.getValue()));
        assertFalse(week.isTodayOn(9));
    }
}
