package mobile.mancharter.charterflight;

import java.util.Calendar;

/**
 * One day held in both the Iranian (Jalali, solar hijri) and the Gregorian calendar. A new tool
 * holds today; setting either calendar's date moves both. Dates are kept as a day number counted
 * from 1970-01-01, from which both calendars' fields are worked out. Leap years of the Iranian
 * calendar follow the arithmetic 33-year cycle (eight leap years a cycle).
 */
public class CalendarTool {

    private static final String[] WEEK_DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] WEEK_DAYS_PERSIAN = {"یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنج شنبه", "جمعه", "شنبه"};
    private static final String[] MONTHS_PERSIAN = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /** Days in one 33-year cycle of the Iranian calendar. */
    private static final int CYCLE_DAYS = 33 * 365 + 8;
    /** Day number (from 1970-01-01) of 1 Farvardin of the Iranian year 1, found from 1 Farvardin 1403 = 2024-03-20. */
    private static final long IRANIAN_EPOCH = daysFromGregorian(2024, 3, 20) - daysBeforeIranianYear(1403);

    private long day;
    private int gYear, gMonth, gDay;
    private int irYear, irMonth, irDay;

    public CalendarTool() {
        Calendar now = Calendar.getInstance();
        setDay(daysFromGregorian(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)));
    }

    /** Takes a Gregorian date as year-month-day (or year/month/day). */
    public void setGregorianDate(String date) {
        String[] parts = date.trim().split("[-/]");
        setDay(daysFromGregorian(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())));
    }

    public void setIranianDate(int year, int month, int day) {
        setDay(IRANIAN_EPOCH + daysBeforeIranianYear(year) + (month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1);
    }

    /** The Gregorian date as yyyy/MM/dd. */
    public String getGregorianDate() {
        return String.format("%04d/%02d/%02d", gYear, gMonth, gDay);
    }

    /** The Iranian date as yyyy/MM/dd. */
    public String getIranianDate() {
        return String.format("%04d/%02d/%02d", irYear, irMonth, irDay);
    }

    public int getGregorianYear() {
        return gYear;
    }

    public int getGregorianMonth() {
        return gMonth;
    }

    public int getGregorianDay() {
        return gDay;
    }

    public int getIranianYear() {
        return irYear;
    }

    public int getIranianMonth() {
        return irMonth;
    }

    public int getIranianDay() {
        return irDay;
    }

    public String getWeekDayStr() {
        return WEEK_DAYS[weekDay()];
    }

    public String getWeekDayStrPersian() {
        return WEEK_DAYS_PERSIAN[weekDay()];
    }

    public String getMonthTitleStrPersian() {
        return MONTHS_PERSIAN[irMonth - 1];
    }

    public void nextDay() {
        setDay(day + 1);
    }

    public void previousDay() {
        setDay(day - 1);
    }

    /**
     * True while date is not before today; both are year, month and day joined by separator.
     */
    public static boolean isValidDate(String today, String date, String separator) {
        String[] t = today.trim().split(java.util.regex.Pattern.quote(separator));
        String[] d = date.trim().split(java.util.regex.Pattern.quote(separator));
        long todayDay = daysFromGregorian(Integer.parseInt(t[0].trim()), Integer.parseInt(t[1].trim()), Integer.parseInt(t[2].trim()));
        long dateDay = daysFromGregorian(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()), Integer.parseInt(d[2].trim()));
        return dateDay >= todayDay;
    }

    /** 0 for Sunday up to 6 for Saturday; 1970-01-01 was a Thursday. */
    private int weekDay() {
        return (int) floorMod(day + 4, 7);
    }

    private void setDay(long d) {
        day = d;

        // Gregorian fields: count in 400-year eras that start on 1 March, so the leap day ends a year.
        long z = d + 719468;
        long era = floorDiv(z, 146097L);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        gDay = (int) (doy - (153 * mp + 2) / 5 + 1);
        gMonth = (int) (mp < 10 ? mp + 3 : mp - 9);
        gYear = (int) (yoe + era * 400 + (gMonth <= 2 ? 1 : 0));

        // Iranian fields: whole 33-year cycles, then year by year, then month by month.
        long n = d - IRANIAN_EPOCH;
        long cycles = floorDiv(n, (long) CYCLE_DAYS);
        n -= cycles * CYCLE_DAYS;
        int y = (int) (1 + 33 * cycles);
        while (n >= iranianYearLength(y)) {
            n -= iranianYearLength(y);
            y++;
        }
        irYear = y;
        if (n < 186) {
            irMonth = (int) (n / 31) + 1;
            irDay = (int) (n % 31) + 1;
        } else {
            n -= 186;
            irMonth = (int) (n / 30) + 7;
            irDay = (int) (n % 30) + 1;
        }
    }

    /** Day number from 1970-01-01 of a Gregorian date. */
    private static long daysFromGregorian(int year, int month, int dayOfMonth) {
        long y = month <= 2 ? year - 1 : year;
        long era = floorDiv(y, 400L);
        long yoe = y - era * 400;
        long mp = month > 2 ? month - 3 : month + 9;
        long doy = (153 * mp + 2) / 5 + dayOfMonth - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    private static boolean isIranianLeapYear(int year) {
        return floorMod(25L * year + 11, 33L) < 8;
    }

    private static int iranianYearLength(int year) {
        return isIranianLeapYear(year) ? 366 : 365;
    }

    /** Days from 1 Farvardin of year 1 to 1 Farvardin of the given year. */
    private static long daysBeforeIranianYear(int year) {
        long cycles = floorDiv(year - 1, 33L);
        long days = cycles * CYCLE_DAYS;
        for (int y = (int) (1 + cycles * 33); y < year; y++) days += iranianYearLength(y);
        return days;
    }

    private static long floorDiv(long a, long b) {
        long q = a / b;
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }

    private static long floorMod(long a, long b) {
        return a - floorDiv(a, b) * b;
    }
}
