package mobile.mancharter.charterflight;

/**
 * Today's date in the Persian (Iranian) calendar: year, month (1 to 12) and day of the month in
 * date, as CalendarTool gives them.
 */
public class PersianCalendar {
    public int year, month, date;

    public PersianCalendar() {
        CalendarTool calendarTool = new CalendarTool();
        year = calendarTool.getIranianYear();
        month = calendarTool.getIranianMonth();
        date = calendarTool.getIranianDay();
    }
}
