package pro.lornefen.app.core.util

import java.time.Clock
import java.time.YearMonth

object EmployeeMonth {
    /**
     * Shared UTC default for current and canGoNext. Pass a fixed Clock in tests to pin the month
     * boundary.
     */
    private val utc: Clock = Clock.systemUTC()

    /**
     * The current month as `YearMonth`. Defaults to UTC so the month
     * boundary does not shift when the device timezone does.
     */
    fun current(clock: Clock = utc): YearMonth = YearMonth.now(clock)

    /** `YearMonth` as a `"2026-07"` string. */
    fun format(ym: YearMonth): String = ym.toString()

    /** True when the stepper may advance one month (only months strictly before the current one). */
    fun canGoNext(ym: YearMonth, clock: Clock = utc): Boolean =
        ym.isBefore(current(clock))
}
