/*
 * Turns timestamp strings in the fixed form yyyy-MM-dd HH:mm:ss into Chinese display labels. Each
 * public format method parses the string with its own SimpleDateFormat in the device's default
 * zone. It then compares the result with the current clock, either by elapsed milliseconds or by
 * the calendar-day difference from getDayDiff, and picks a label through cascading if/else ranges.
 * The get* helpers each read one Calendar field from a Date. No state is kept between calls, and
 * no formatter is shared between threads.
 */
package com.lorvofen.wemeet.im.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    /**
     * Buckets the elapsed time with truncating integer division. For example, 9.9 s gives 刚刚, 45 s
     * gives "45秒前", and 3,700,000 ms is 61 minutes, so it falls to the hour step as "1小时前". Months
     * are counted as 30-day blocks, and anything past 365 days gets the fixed label 1年前.
     */
    public static String formatRelativeTime(String dateString) {
        String timeForRowShow = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // When the text does not match the pattern, this overload returns null instead of
        // throwing, and currTime.getTime() then throws NullPointerException. Only the matching
        // prefix is read, so trailing text is ignored.
        Date currTime = format.parse(dateString, new ParsePosition(0));

        long timeMillis = new Date().getTime() - currTime.getTime();

        // A timestamp in the future gives a negative difference, which also lands in this branch.
        if (timeMillis / 1000 < 10) { // 10秒内
            timeForRowShow = "刚刚";
        } else if (timeMillis / 1000 < 60) { // 60秒
            int timeInt = (int) (timeMillis / 1000);
            timeForRowShow = timeInt + "秒前";
        } else if (timeMillis / 60000 < 60) {
            int timeInt = (int) (timeMillis / 60000);
            timeForRowShow = timeInt + "分钟前";
        } else if (timeMillis / (3600 * 1000) < 24) {
            int timeInt = (int) (timeMillis / (3600 * 1000));

            timeForRowShow = timeInt + "小时前";
        } else if (timeMillis / (3600 * 1000) / 24 <= 30) {

            int timeInt = (int) (timeMillis / (3600 * 1000) / 24);

            timeForRowShow = timeInt + "天前";
        }
        else if (timeMillis / (3600 * 1000) / 24 / 30 >= 1
                && timeMillis / (3600 * 1000) / 24 <= 365) {
            int timeInt = (int) (timeMillis / (3600 * 1000) / 24 / 30);
            timeForRowShow = timeInt + "月前";
        }
        else {
            timeForRowShow = "1年前";
        }

        return timeForRowShow;
    }

    /**
     * Compares calendar days, not elapsed time, so a stamp at 23:50 viewed at 00:10 is already 昨天.
     * The hour keeps its 24-hour value next to the period word, so 14:05 today gives "下午 14 : 05".
     * Stamps two or more days back, and future days (negative dayDiff), use the full date form.
     */
    public static String formatDateWithPeriod (String dateString) {
        String timeForRowShow = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date currTime = format.parse(dateString, new ParsePosition(0));

        long curDayOfMonth = getDayOfMonth(new Date());
        long dayOfMonth = getDayOfMonth(currTime);

        long dayDiff = getDayDiff(currTime, new Date());

        long hourOfDay = getHourOfDay(currTime);
        long minuteOfHour = getMinuteOfHour(currTime);

        String timePeriod = "";

        // The first range includes 12, so noon counts as 上午. HOUR_OF_DAY is always 0–23, so one of
        // the four branches always matches.
        if (hourOfDay >= 6 && hourOfDay <= 12) {
            timePeriod = "上午";
        } else if (hourOfDay > 12 && hourOfDay < 18) {
            timePeriod = "下午";
        } else if (hourOfDay >= 18 && hourOfDay < 24) {
            timePeriod = "晚上";
        } else if (hourOfDay >= 0 && hourOfDay < 6) {
            timePeriod = "凌晨";
        }

        if (dayDiff == 0) { // today
            // Only the minute gets padding, so 7:05 prints "7 : 05".
            if (minuteOfHour < 10) {
                timeForRowShow = timePeriod + " " + hourOfDay + " : 0" + minuteOfHour;
            } else {
                timeForRowShow = timePeriod + " " + hourOfDay + " : " + minuteOfHour;
            }
        } else if (dayDiff == 1) { // 昨天
            if (minuteOfHour < 10) {
                timeForRowShow = "昨天 " + timePeriod + " " + hourOfDay + " : 0" + minuteOfHour;
            } else {
                timeForRowShow = "昨天 " + timePeriod + " " + hourOfDay + " : " + minuteOfHour;
            }

        } else if (dayDiff == 2) { // 前天
            if (minuteOfHour < 10) {
                timeForRowShow = "前天 " + timePeriod + " " + hourOfDay + " : 0" + minuteOfHour;
            } else {
                timeForRowShow = "前天 " + timePeriod + " " + hourOfDay + " : " + minuteOfHour;
            }

        } else {
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 HH : mm");
            timeForRowShow = displayFormat.format(currTime);
        }

        return timeForRowShow;
    }

    /**
     * Under one minute, including future stamps, the label is always 1分钟前. Under an hour it shows
     * whole minutes. Beyond that it switches to calendar days.
     */
    public static String formatChatTime(String dateString) {
        String timeForRowShow = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date currTime = format.parse(dateString, new ParsePosition(0));

        long curYear = getYear(new Date());
        long updateYear = getYear(currTime);

        long yearDiff = curYear - updateYear;

        long curDayOfMonth = getDayOfMonth(new Date());
        long dayOfMonth = getDayOfMonth(currTime);

        long dayDiff = getDayDiff(currTime, new Date());

        long hourOfDay = getHourOfDay(currTime);
        long minuteOfHour = getMinuteOfHour(currTime);

        long timeMillis = new Date().getTime() - currTime.getTime();

        if (timeMillis / 1000 < 60) { // 60秒
            timeForRowShow = "1分钟前";

        } else if (timeMillis / 60000 < 60) {
            int timeInt = (int) (timeMillis / 60000);
            timeForRowShow = timeInt + "分钟前";
        } else {
            if (dayDiff == 0) { // today
                // At hour 0, the number 0 plus the literal "0" prints 00, so 00:07 gives "00 :
                // 07". Other hours get no padding, so 09:30 gives "9 : 30".
                if (hourOfDay == 0) {
                    if (minuteOfHour < 10) {
                        timeForRowShow = hourOfDay + "0 : 0" + minuteOfHour;
                    } else {
                        timeForRowShow = hourOfDay + "0 : " + minuteOfHour;
                    }
                } else {
                    if (minuteOfHour < 10) {
                        timeForRowShow = hourOfDay + " : 0" + minuteOfHour;
                    } else {
                        timeForRowShow = hourOfDay + " : " + minuteOfHour;
                    }

                }

            } else if (dayDiff == 1) { // 昨天
                if (hourOfDay == 0) {
                    if (minuteOfHour < 10) {
                        timeForRowShow = "昨天  " + hourOfDay + "0 : 0" + minuteOfHour;
                    } else {
                        timeForRowShow = "昨天  " + hourOfDay + "0 : " + minuteOfHour;
                    }
                } else {
                    if (minuteOfHour < 10) {
                        timeForRowShow = "昨天  " + hourOfDay + " : 0" + minuteOfHour;
                    } else {
                        timeForRowShow = "昨天  " + hourOfDay + " : " + minuteOfHour;
                    }
                }

            } else {

                // yearDiff is the difference in calendar years, not elapsed time. A stamp from
                // last December viewed in January therefore omits the year, while one from two
                // calendar years back shows it.
                if (yearDiff <= 1) {
                    SimpleDateFormat displayFormat = new SimpleDateFormat("MM月dd日 HH : mm");
                    timeForRowShow = displayFormat.format(currTime);
                } else {
                    SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 HH : mm");
                    timeForRowShow = displayFormat.format(currTime);
                }
            }
        }

        return timeForRowShow;
    }

    public static int getYear(Date date) {

        // Calendar.getInstance uses the same default zone as the parser, so the fields match the
        // parsed wall-clock time.
        Calendar c = Calendar.getInstance();

        c.setTime(date);

        int year = c.get(Calendar.YEAR);

        return year;

    }

    public static int getMonth(Date date) {

        Calendar c = Calendar.getInstance();

        c.setTime(date);

        // Calendar.MONTH is 0-based, so 1 is added to give 1–12.
        int moth = c.get(Calendar.MONTH) + 1;

        return moth;

    }


    public static int getDayOfMonth (Date date) {

        Calendar c = Calendar.getInstance();

        c.setTime(date);

        int day = c.get(Calendar.DAY_OF_MONTH);

        return day;
    }

    public static int getHourOfDay (Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int hour = c.get(Calendar.HOUR_OF_DAY);

        return hour;
    }


    public static int getMinuteOfHour (Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int minute = c.get(Calendar.MINUTE);

        return minute;
    }

    /**
     * Truncates both dates to local midnight and divides the gap by a 24-hour day. Math.round
     * absorbs a 23- or 25-hour day around a daylight-saving change: 23 h gives 0.958, which rounds
     * to 1. The result is positive when date is before now, and 0 for any time earlier or later on
     * the same day.
     */
    private static long getDayDiff(Date date, Date now) {
        Calendar[] cals = {Calendar.getInstance(), Calendar.getInstance()};
        cals[0].setTime(date);
        cals[1].setTime(now);
        for (Calendar c : cals) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return Math.round((cals[1].getTimeInMillis() - cals[0].getTimeInMillis()) / (24 * 3600 * 1000.0));
    }

    public static String formatTodayOrYesterday(String dateString) {
        String timeForRowShow = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date currTime = format.parse(dateString, new ParsePosition(0));

        long curYear = getYear(new Date());
        long updateYear = getYear(currTime);

        long yearDiff = curYear - updateYear;

        long curDayOfMonth = getDayOfMonth(new Date());
        long dayOfMonth = getDayOfMonth(currTime);

        long dayDiff = getDayDiff(currTime, new Date());

        long curMonthOfYear = getMonth(new Date());
        long monthOfYear = getMonth(currTime);

        // Counts calendar months between the two stamps. For example, yearDiff 1, current month 1
        // and stamp month 12 give 12 + 1 − 12 = 1.
        long monthDif = yearDiff * 12 + curMonthOfYear - monthOfYear;

        long hourOfDay = getHourOfDay(currTime);
        long minuteOfHour = getMinuteOfHour(currTime);

        long timeMillis = new Date().getTime() - currTime.getTime();

        // Within the current month the labels match formatChatTime, except that under a minute
        // gives 刚刚. A stamp two or more days back in this month leaves the label null.
        if (monthDif == 0) { // current month
            if (timeMillis / 1000 < 60) { // 60秒
                timeForRowShow = "刚刚";
            } else if (timeMillis / 60000 < 60) {
                int timeInt = (int) (timeMillis / 60000);
                timeForRowShow = timeInt + "分钟前";
            } else {
                if (dayDiff == 0) { // today
                    if (hourOfDay == 0) {
                        if (minuteOfHour < 10) {
                            timeForRowShow = hourOfDay + "0 : 0" + minuteOfHour;
                        } else {
                            timeForRowShow = hourOfDay + "0 : " + minuteOfHour;
                        }
                    } else {
                        if (minuteOfHour < 10) {
                            timeForRowShow = hourOfDay + " : 0" + minuteOfHour;
                        } else {
                            timeForRowShow = hourOfDay + " : " + minuteOfHour;
                        }
                    }

                } else if (dayDiff == 1) { // yesterday
                    if (hourOfDay == 0) {
                        if (minuteOfHour < 10) {
                            timeForRowShow = "昨天  " + hourOfDay + "0 : 0" + minuteOfHour;
                        } else {
                            timeForRowShow = "昨天  " + hourOfDay + "0 : " + minuteOfHour;
                        }
                    } else {
                        if (minuteOfHour < 10) {
                            timeForRowShow = "昨天  " + hourOfDay + " : 0" + minuteOfHour;
                        } else {
                            timeForRowShow = "昨天  " + hourOfDay + " : " + minuteOfHour;
                        }

                    }
                }
            }
        } else if (monthDif == 1 && dayDiff == 1) {
            if (hourOfDay == 0) {
                if (minuteOfHour < 10) {
                    timeForRowShow = "昨天  " + hourOfDay + "0 : 0" + minuteOfHour;
                } else {
                    timeForRowShow = "昨天  " + hourOfDay + "0 : " + minuteOfHour;
                }
            } else {
                if (minuteOfHour < 10) {
                    timeForRowShow = "昨天  " + hourOfDay + " : 0" + minuteOfHour;
                } else {
                    timeForRowShow = "昨天  " + hourOfDay + " : " + minuteOfHour;
                }
            }

        }

        return timeForRowShow;
    }


}
