/*
 * Models an approval record read and written with kotlinx.serialization, pairing each reference ID
 * with an optional embedded object and carrying payment and status history lists. The payment and
 * history lists use custom serializers. The money helpers all read the same payments list, with
 * the unpaid amount derived as total minus paid.
 */
package pro.lornefen.app.data.model.approval

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import pro.lornefen.app.data.model.reference.Category
import pro.lornefen.app.data.model.reference.Direction
import pro.lornefen.app.data.model.reference.Project
import pro.lornefen.app.data.model.reference.Subcategory
import pro.lornefen.app.data.model.reference.Subproject
import pro.lornefen.app.serialization.TolerantPaymentListSerializer
import pro.lornefen.app.serialization.TolerantStatusHistoryListSerializer

@Serializable
data class Approval(
    val id: String,
    val projectId: String,
    val project: Project? = null,
    val categoryId: String? = null,
    val category: Category? = null,
    val directionId: String? = null,
    val direction: Direction? = null,
    val subprojectId: String? = null,
    val subproject: Subproject? = null,
    val subcategoryId: String? = null,
    val subcategory: Subcategory? = null,
    val description: String,
    val status: ApprovalStatus,
    val isPostApproval: Boolean = false,
    @Contextual val plannedDate: LocalDate? = null,
    val revisionComment: String? = null,
    @Contextual val serviceDate: LocalDate? = null,
    val createdById: String,
    val createdBy: ProfileSummary? = null,
    val assigneeId: String? = null,  // ID ответственного сотрудника
    val assignee: ProfileSummary? = null,  // Объект ответственного сотрудника
    @Contextual val approvedAt: Instant? = null,
    @Contextual val completedAt: Instant? = null,
    @Serializable(with = TolerantPaymentListSerializer::class) val payments: List<ApprovalPayment> = emptyList(),
    @Serializable(with = TolerantStatusHistoryListSerializer::class) val statusHistory: List<ApprovalStatusHistory> = emptyList(),
    @Contextual val createdAt: Instant,
    @Contextual val updatedAt: Instant
) {
    /** Общая сумма по всем платежам (валюта не учитывается). */
    fun getTotalAmount(): BigDecimal {
        // Folding from ZERO means an empty list gives 0, and amounts are added as plain numbers
        // across currencies, e.g. 100 and 50.5 give 150.5.
        return payments.fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
    }

    /** Оплаченная сумма (только оплаченные платежи). */
    fun getPaidAmount(): BigDecimal {
        // Only payments with isPaid set are summed, so a list with none paid gives 0.
        return payments.filter { it.isPaid }
            .fold(BigDecimal.ZERO) { acc, p -> acc.add(p.amount) }
    }

    /** Неоплаченная сумма. */
    fun getUnpaidAmount(): BigDecimal {
        // Each call walks the list twice, once per helper; for example, a total of 150.5 and 100
        // paid gives 50.5.
        return getTotalAmount().subtract(getPaidAmount())
    }

    /** true, если платежи есть и все они оплачены */
    fun isFullyPaid(): Boolean = payments.isNotEmpty() && payments.all { it.isPaid }

    /** Основная валюта — из первого платежа */
    fun getPrimaryCurrency(): String = payments.firstOrNull()?.currencyCode ?: "RUB"
}
