/*
 * Serializable per-day shift amount and type with an auto-closed flag; no date is stored.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ShiftDay(
    @Contextual val value: BigDecimal = BigDecimal.ZERO,
    val type: String? = null,
    val isAutoClosed: Boolean = false
)
