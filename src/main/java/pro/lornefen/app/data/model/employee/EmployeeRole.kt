/*
 * Holds one employee role with its payment type and rate; omitted fields take their defaults, so
 * rate becomes zero.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeRole(
    val name: String,
    val paymentType: String? = null,
    @Contextual
    val rate: BigDecimal = BigDecimal.ZERO,
    val rateFormatted: String? = null,
    val isRateCustom: Boolean = false,
    val isPrimary: Boolean = false,
)
