/*
 * Serializable payroll payment: a date and an amount defaulting to zero, both via contextual
 * serializers.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PayrollPayment(
    @Contextual val date: LocalDate,
    @Contextual val amount: BigDecimal = BigDecimal.ZERO
)
