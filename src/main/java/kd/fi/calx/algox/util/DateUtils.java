/*
 * Date helpers built on the default Calendar: shifting a date, cutting a date to midnight, and
 * splitting a date range into query filters of a whole number of months, with the width read from
 * a database parameter.
 */
package kd.fi.calx.algox.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

public class DateUtils {

	/**
	 * 日期加减，同 Calendar.add
	 */
	public static Date addDateTime(Date date, int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}

	/**
	 * 当天 00:00:00.000
	 */
	public static Date getDayStartTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 按日期分批：[startDate, endDate] 切成连续的时间段，每段 costprice_bookdate_split_size 个月，
	 * 前几段为 [段起, 段止)，最后一段为 [段起, endDate]。任一日期为空时无可查数据，返回空列表。
	 */
	public static List<QFilter> getDateSplitFilters(Date startDate, Date endDate, String field) {
		List<QFilter> filters = new ArrayList<>(16);
		if (startDate == null || endDate == null) {
			return filters;
		}
		Integer splitSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTPRICE_BOOKDATE_SPLIT_SIZE);
		// A missing or non-positive parameter falls back to one month.
		int months = splitSize == null || splitSize < 1 ? 1 : splitSize;
		Date curStart = startDate;
		Date curEnd = addDateTime(curStart, Calendar.MONTH, months);
		// Example: a range of two and a half months with size 1 gives two half-open one-month
		// segments, then a last half-month segment closed at endDate. If the first step already
		// reaches endDate, a single filter covers the whole range.
		while (curEnd.before(endDate)) {
			filters.add(new QFilter(field, ">=", curStart).and(field, "<", curEnd));
			curStart = curEnd;
			curEnd = addDateTime(curStart, Calendar.MONTH, months);
		}
		filters.add(new QFilter(field, ">=", curStart).and(field, "<=", endDate));
		return filters;
	}
}
