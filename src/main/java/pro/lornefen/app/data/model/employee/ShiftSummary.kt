package pro.lornefen.app.data.model.employee

import kotlinx.serialization.Serializable

// ───────────────────────────────── Shifts ─────────────────────────────────────

@Serializable
data class ShiftSummary(
    /** Количество смен */
    val totalShifts: Double? = null,
    /** Всего часов */
    val totalHours: Double? = null,
    /** Отработано дней */
    val workedDays: Double? = null,
    /** Норма дней */
    val normDays: Int? = null
)
