package com.dorvanor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Human-readable texts for epoch-millisecond times, in the device time zone.
 */
public class DateFormat {

	private static final long MINUTE = 60 * 1000L;

	private static final long HOUR = 60 * MINUTE;

	/**
	 * Chat-list style: "14:05" today, "昨天 14:05" yesterday, "3月8日 14:05" earlier this year and
	 * "2014年3月8日 14:05" before that.
	 */
	public static String getDateByChatSessionNew(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		if (isSameDay(now, then)) {
			pattern = "HH:mm";
		} else if (isYesterday(now, then)) {
			pattern = "昨天 HH:mm";
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = "M月d日 HH:mm";
		} else {
			pattern = "yyyy年M月d日 HH:mm";
		}
		return format(pattern, time);
	}

	/**
	 * Feed style: "刚刚" under a minute (or in the future), "5分钟前", "3小时前" within a day, then
	 * "昨天 14:05", "3月8日" this year and "2014年3月8日" before that.
	 */
	public static String long2desc(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			// Integer division rounds down: 119 seconds gives "1分钟前".
			return (diff / MINUTE) + "分钟前";
		}
		if (diff < 24 * HOUR) {
			// Example: 23.9 hours gives "23小时前"; 24 hours and more fall through to the calendar
			// checks.
			return (diff / HOUR) + "小时前";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// Example: at 20:00, a time from 10:00 yesterday (34 hours ago) gives "昨天 10:00".
		if (isYesterday(now, then)) {
			return format("昨天 HH:mm", time);
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format("M月d日", time);
		}
		return format("yyyy年M月d日", time);
	}

	private static String format(String pattern, long time) {
		// A new formatter on every call, since SimpleDateFormat is not thread-safe. Locale.CHINA
		// keeps the output the same on every device.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		// Comparing DAY_OF_YEAR alone would match the same date in different years.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean isYesterday(Calendar now, Calendar then) {
		Calendar yesterday = (Calendar) now.clone();
		// Calendar rolls back across the year: on 1 January, yesterday is 31 December of the year
		// before.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(yesterday, then);
	}
}
