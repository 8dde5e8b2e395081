/*
 * Serializable record of one dated shift with an amount and optional type.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Contextual fields need serializers registered at runtime.
 */
@Serializable
data class Shift(
    @Contextual
    val date: LocalDate,
    
    @Contextual
    val value: BigDecimal = BigDecimal.ZERO,
    
    val type: String? = null
)
