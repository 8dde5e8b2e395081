/*
 * Serializable per-employee totals: a shift count, optional total hours, and accrued, balance and
 * paid money amounts that default to zero.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeStats(
    val shiftsCount: Double = 0.0,
    val hoursTotal: Double? = null,
    @Contextual val accrued: BigDecimal = BigDecimal.ZERO,
    @Contextual val balance: BigDecimal = BigDecimal.ZERO,
    @Contextual val paid: BigDecimal = BigDecimal.ZERO,
)
