/*
 * Date helpers for day and month windows. An offset counts back in time: 1 is the day or month
 * before date, and -1 the one after it.
 */
package kd.fi.fatvs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 前n天的开始时间 00:00:00.000
     */
    public static Date getFirstDayTime(Date date, int n) {
        return dayTime(date, Calendar.DAY_OF_MONTH, n, false, false);
    }

    /**
     * 前n天的结束时间 23:59:59.999
     */
    public static Date getLastDayTime(Date date, int n) {
        return dayTime(date, Calendar.DAY_OF_MONTH, n, false, true);
    }

    /**
     * 前n个月第一天的开始时间
     */
    public static Date getFirstMonthDay(Date date, int n) {
        return dayTime(date, Calendar.MONTH, n, false, false);
    }

    /**
     * 前n个月最后一天的结束时间
     */
    public static Date getLastMonthDay(Date date, int n) {
        return dayTime(date, Calendar.MONTH, n, true, true);
    }

    /**
     * 两个时间相差的整天数，(b - a) / 一天的毫秒数
     */
    public static int differentDaysByMillisecond(Date a, Date b) {
        return (int) ((b.getTime() - a.getTime()) / DAY_MILLIS);
    }

    /**
     * 是否同一天
     */
    public static boolean isSameDay(Date a, Date b) {
        return getFirstDayTime(a, 0).equals(getFirstDayTime(b, 0));
    }

    /**
     * Moves date back n units of field, then to the start or the end of that day; for a month,
     * to its first day, or to its last day when lastDay is set.
     */
    private static Date dayTime(Date date, int field, int n, boolean lastDay, boolean endOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (field == Calendar.MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.add(field, -n);
        if (lastDay) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        calendar.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        calendar.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        calendar.set(Calendar.SECOND, endOfDay ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, endOfDay ? 999 : 0);
        return calendar.getTime();
    }
}
