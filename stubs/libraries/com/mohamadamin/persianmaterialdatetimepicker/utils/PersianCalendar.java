/*
 * Stand-in for com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar of the Persian
 * Material DateTimePicker library: a moment (now, when made) with its date in the Persian (Jalali)
 * calendar, converted by the persian-date-time package.
 */
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import com.github.mfathi91.time.PersianDate;

import java.time.LocalDate;
import java.util.GregorianCalendar;

public class PersianCalendar extends GregorianCalendar {

    public int getPersianYear() {
        return persianDate().getYear();
    }

    /** The month, 1 (Farvardin) to 12 (Esfand). */
    public int getPersianMonth() {
        return persianDate().getMonthValue();
    }

    public int getPersianDay() {
        return persianDate().getDayOfMonth();
    }

    private PersianDate persianDate() {
        return PersianDate.fromGregorian(LocalDate.of(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH)));
    }
}
