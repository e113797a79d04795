/*
 * Tests CalendarTool by converting fixed dates in both directions, stepping across month, year and
 * leap-year boundaries, and checking isValidDate. The helpers g and ir build a tool from one
 * calendar, and step walks it and reports both calendars in one string, so a single assert checks
 * both sides of each step.
 */
package mobile.mancharter.charterflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Iranian/Gregorian conversions the search, results, reservation and alarm screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarToolTest {

    static CalendarTool g(String date) {
        CalendarTool c = new CalendarTool();
        c.setGregorianDate(date);
        return c;
    }

    static CalendarTool ir(int y, int m, int d) {
        CalendarTool c = new CalendarTool();
        c.setIranianDate(y, m, d);
        return c;
    }

    /**
     * Walks forward for a positive count and backward for a negative one, zero leaves the date as
     * it is, and the result is the Iranian date, a space, then the Gregorian date, each in slash
     * form.
     */
    static String step(CalendarTool c, int days) {
        for (int i = 0; i < Math.abs(days); i++) if (days > 0) c.nextDay(); else c.previousDay();
        return c.getIranianDate() + " " + c.getGregorianDate();
    }

    @Test
    public void convertsBothWaysOnKnownDates() {
        CalendarTool c = g("2024-03-20");
        assertEquals("1403/01/01", c.getIranianDate());
        assertEquals("Wednesday چهارشنبه فروردین", c.getWeekDayStr() + " " + c.getWeekDayStrPersian() + " " + c.getMonthTitleStrPersian());
        c = g("1979-02-11");
        // Packs year, month and day into one number so one assert checks all three: 1357/11/22
        // gives 13571122.
        assertEquals(1357 * 10000 + 11 * 100 + 22, c.getIranianYear() * 10000 + c.getIranianMonth() * 100 + c.getIranianDay());
        assertEquals("بهمن", c.getMonthTitleStrPersian());
        assertEquals("1378/10/11 Saturday شنبه", g("2000-01-01").getIranianDate() + " " + g("2000-01-01").getWeekDayStr() + " " + g("2000-01-01").getWeekDayStrPersian());
        c = ir(1404, 1, 1);
        assertEquals(2025 * 10000 + 3 * 100 + 21, c.getGregorianYear() * 10000 + c.getGregorianMonth() * 100 + c.getGregorianDay());
        // setGregorianDate also takes the slash form that getGregorianDate writes.
        assertEquals("1405/09/27", g("2026/12/18").getIranianDate());
        CalendarTool today = new CalendarTool();
        // A round trip on today: the Gregorian text of a tool built for now must read back to the
        // same Iranian date.
        assertEquals(today.getIranianDate(), g(today.getGregorianDate()).getIranianDate());
    }

    @Test
    public void leapYearsAndMonthAndYearEnds() {
        // Esfand has 30 days in the Iranian leap years 1399 and 1403, not in 1404
        assertEquals("2021/03/20", ir(1399, 12, 30).getGregorianDate());
        assertEquals("1404/01/01 2025/03/21", step(ir(1403, 12, 30), 1));
        // Stepping back from the first day of 1405 lands on Esfand 29.
        assertEquals("1404/12/29 2026/03/20", step(ir(1405, 1, 1), -1));
        // Gregorian 2024 is a leap year, 2023 and 1900 not
        assertEquals("1402/12/10 2024/02/29", step(g("2024-02-28"), 1));
        assertEquals("1401/12/10 2023/03/01", step(g("2023-02-28"), 1));
        assertEquals("1278/12/10 1900/03/01", step(g("1900-02-28"), 1));
        assertEquals("1403/10/12 2025/01/01", step(g("2024-12-31"), 1));
        assertEquals("1403/10/10 2024/12/30", step(g("2025-01-01"), -2));
        // Shahrivar, month 6, has 31 days, so the step after its 31st opens month 7.
        assertEquals("1403/07/01 2024/09/22", step(ir(1403, 6, 31), 1));
    }

    @Test
    public void isValidDateHoldsUntilTheDateIsBeforeToday() {
        // The first date is today and the second the one checked; it holds when the second is on
        // or after the first, across a year end too, and unpadded parts compare equal to padded
        // ones.
        assertTrue(CalendarTool.isValidDate("2026-12-31", "2027-01-01", "-"));
        assertTrue(CalendarTool.isValidDate("2026-1-5", "2026-01-05", "-"));
        assertFalse(CalendarTool.isValidDate("2026-12-18", "2026-12-17", "-"));
        assertFalse(CalendarTool.isValidDate("2027-01-01", "2026-12-31", "-"));
        // Slash dates are split with "/" given as the third argument.
        assertFalse(CalendarTool.isValidDate("2026/03/01", "2026/02/28", "/"));
        // as the price alarm calls it, with today from getGregorianDate
        String today = new CalendarTool().getGregorianDate().replace("/", "-");
        // previousDay moves this tool back one day, giving yesterday in slash form, turned to
        // dashes to match the separator.
        CalendarTool yesterday = new CalendarTool();
        yesterday.previousDay();
        assertTrue(CalendarTool.isValidDate(today, today, "-"));
        assertFalse(CalendarTool.isValidDate(today, yesterday.getGregorianDate().replace("/", "-"), "-"));
    }
}
