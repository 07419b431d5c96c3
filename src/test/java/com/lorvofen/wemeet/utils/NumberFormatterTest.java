package com.lorvofen.wemeet.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Event times are written "yyyy-M-d HH:mm" and read back with DateUtils: hours and minutes take
 * two digits, and the next-hour default of 23:xx (hour 24) rolls into the next day.
 */
public class NumberFormatterTest {

    @Test
    public void clockFieldsTakeTwoDigits() {
        assertEquals("07", NumberFormatter.twoDigits(7));
        assertEquals("00", NumberFormatter.format(0));
        // A value that already has two digits is kept as is.
        assertEquals("24", NumberFormatter.pad(24));
    }

    @Test
    public void defaultStartTimeParses() {
        // The pattern's MM and dd still accept "3" and "5", and hour 24 rolls to 00:07 on the next
        // day.
        long start = DateUtils.parseMillis("2024-3-5 24:07", "yyyy-MM-dd HH:mm");
        assertEquals("2024-03-06 00:07", DateUtils.format(start, "yyyy-MM-dd HH:mm"));
        assertEquals(0, DateUtils.parse("", "yyyy-MM-dd HH:mm"));
    }
}
