/*
 * Fixed set of removal deadlines, each stored as the first day of its month, that can be checked
 * against today's date.
 */
package com.beldetia.common.annotations;

import java.time.LocalDate;
import java.time.Month;

@PublicApi
public enum RemovalDate {
    JUL_01_2025(2025, Month.JULY),
    JAN_01_2026(2026, Month.JANUARY),
    JUL_01_2026(2026, Month.JULY),
    JAN_01_2027(2027, Month.JANUARY),
    JUL_01_2027(2027, Month.JULY);

    private final LocalDate date;

    RemovalDate(int year, Month month) {
        this.date = LocalDate.of(year, month, 1);
    }

    /**
     * True on the deadline day itself and after, since only a date strictly after today counts as
     * pending; uses the system clock and default time zone.
     */
    public boolean isPassed() {
        return !date.isAfter(LocalDate.now());
    }
}
