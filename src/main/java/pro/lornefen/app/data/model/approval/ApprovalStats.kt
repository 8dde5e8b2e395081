/*
 * Summarizes approvals: pending count and amount, plus today's approved and rejected counts.
 */
package pro.lornefen.app.data.model.approval

import java.math.BigDecimal

data class ApprovalStats(
    val pendingCount: Int,
    val pendingAmount: BigDecimal,
    val approvedTodayCount: Int,
    val rejectedTodayCount: Int,
)
