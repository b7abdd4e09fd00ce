/*
 * Checks DateFormatUtils with an explicit pattern, and its fallback to the locale's default date
 * style when the pattern is empty.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.icu.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateFormatUtilsTest {

    /**
     * Built from fields in the default time zone, so formatting in that zone gives back the same
     * day.
     */
    private final long time = new Calendar.Builder().setDate(2024, Calendar.MARCH, 5).build().getTimeInMillis();

    @Test
    public void givenPatternIsUsed() {
        assertEquals("2024/03/05", DateFormatUtils.formatDate(time, "yyyy/MM/dd"));
    }

    @Test
    public void emptyPatternFallsBackToTheLocaleDefaultDate() {
        // The expected value comes from the style overload, so the check holds in any locale.
        assertEquals(DateFormatUtils.formatDate(DateFormat.DEFAULT, time), DateFormatUtils.formatDate(time, ""));
    }
}
