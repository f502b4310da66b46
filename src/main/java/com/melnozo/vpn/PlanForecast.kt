package com.melnozo.vpn

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * When a metered plan runs out, assuming usage continues at the average rate measured since the plan
 * reset. Returns null when the date falls on or after the next reset, i.e. projected to last the whole period.
 */
object PlanForecast {
    /** The start of the plan period containing [today], given the provider's monthly [renewDay]. */
    fun periodStart(today: LocalDate, renewDay: Int): LocalDate {
        // Capped at 28 so withDayOfMonth never throws in short months; a renew day of 31 resets on
        // the 28th.
        val day = renewDay.coerceIn(1, 28)
        val thisMonth = today.withDayOfMonth(day)
        // Before this month's renew day, the period began last month: on the 10th with renew day
        // 15, start is last month's 15th.
        return if (!thisMonth.isAfter(today)) thisMonth else thisMonth.minusMonths(1)
    }

    /** The next reset, i.e. the first day of the following period. */
    fun periodEnd(today: LocalDate, renewDay: Int): LocalDate =
        periodStart(today, renewDay).plusMonths(1)

    /** Projected date the plan runs out at the current average daily rate, or null when it won't
     *  run out before the reset (or there's no usage / plan data to project from). */
    fun runsOutOn(today: LocalDate, renewDay: Int, usedBytes: Long, planBytes: Long): LocalDate? {
        if (planBytes <= 0L || usedBytes <= 0L) return null
        val start = periodStart(today, renewDay)
        val daysElapsed = ChronoUnit.DAYS.between(start, today) + 1 // today counts, so never divide by zero
        val perDay = usedBytes.toDouble() / daysElapsed
        // Counted from start: 2 GB over 10 days is 0.2 GB/day, so 5 GB lasts 25 days.
        val daysLeft = (planBytes / perDay).toLong()
        val runsOut = start.plusDays(daysLeft)
        return if (runsOut.isBefore(periodEnd(today, renewDay))) runsOut else null
    }
}
