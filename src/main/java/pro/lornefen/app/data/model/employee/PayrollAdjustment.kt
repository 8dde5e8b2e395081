/*
 * Describes one dated payroll adjustment. Date and amount need contextual serializers registered
 * in the serializer module, and the amount defaults to zero.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PayrollAdjustment(
    @Contextual val date: LocalDate,
    val type: String? = null,
    @Contextual val amount: BigDecimal = BigDecimal.ZERO,
    val comment: String? = null
)
