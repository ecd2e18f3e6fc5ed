/*
 * Compares dates by calendar day in the default time zone, using a fresh Calendar per date: two
 * instants match when their era, year and day of year all agree.
 */
package com.valrerex.pictureshow

import java.util.Calendar
import java.util.Date

object DateUtils {
    fun isToday(date: Date): Boolean {
        return isSameDay(date, Date())
    }

    fun isSameDay(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance().apply { time = date1 }
        val cal2 = Calendar.getInstance().apply { time = date2 }
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
}
