/*
 * Formats the current moment or an epoch-millisecond instant as device-local time in the form
 * yyyy-MM-ddTHH:mm:ss, with no zone offset or milliseconds. Both functions read their fields from
 * a default-zone Calendar and pad each one to two digits.
 */
package live.retrieve.android.sync

import java.util.Calendar

/** Текущее локальное время устройства в виде "yyyy-MM-ddTHH:mm:ss". */
fun isoNow(): String {
    val c = Calendar.getInstance()
    fun p(i: Int): String = i.toString().padStart(2, '0')
    // Calendar.MONTH counts from zero, so March, stored as 2, prints as 03.
    return "${c.get(Calendar.YEAR)}-${p(c.get(Calendar.MONTH) + 1)}-${p(c.get(Calendar.DAY_OF_MONTH))}" +
        "T${p(c.get(Calendar.HOUR_OF_DAY))}:${p(c.get(Calendar.MINUTE))}:${p(c.get(Calendar.SECOND))}"
}

/** Эпоха-миллисекунды в локальное время устройства в виде "yyyy-MM-ddTHH:mm:ss". */
fun millisToIso(ms: Long): String {
    val c = Calendar.getInstance()
    c.timeInMillis = ms
    fun p(i: Int): String = i.toString().padStart(2, '0')
    return "${c.get(Calendar.YEAR)}-${p(c.get(Calendar.MONTH) + 1)}-${p(c.get(Calendar.DAY_OF_MONTH))}" +
        "T${p(c.get(Calendar.HOUR_OF_DAY))}:${p(c.get(Calendar.MINUTE))}:${p(c.get(Calendar.SECOND))}"
}
