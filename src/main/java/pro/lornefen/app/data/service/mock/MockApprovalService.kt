/*
 * Serves ApprovalService from a mutable in-memory copy of MockData.approvals, with artificial
 * delays on the list and action calls. performAction rewrites an item's status in that list, so
 * later list, detail and stats calls all see the change. rawValue maps each stored status to the
 * string that the list filter compares against.
 */
package pro.lornefen.app.data.service.mock

import java.math.BigDecimal

import kotlinx.coroutines.delay

import pro.lornefen.app.data.model.approval.Approval
import pro.lornefen.app.data.model.approval.ApprovalStats
import pro.lornefen.app.data.model.approval.ApprovalStatus
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.ApprovalService

/** Мок ApprovalService на in-memory данных. */
class MockApprovalService : ApprovalService {
    // In-memory состояние под мутации performAction: изменённый статус
    // виден в последующих запросах списка.
    private val items = MockData.approvals.toMutableList()

    override suspend fun fetchApprovals(status: String?, search: String?, limit: Int, page: Int): Pair<List<Approval>, Boolean> {
        delay(400)
        // Status is matched by its rawValue string, so "in_progress" selects IN_PROGRESS items; a
        // null status returns every item.
        val filtered = if (status != null) items.filter { it.status.rawValue() == status } else items
        // toList returns a snapshot, so later performAction writes do not show up in a list
        // already returned. Search, limit and page are not applied, and the Boolean is always
        // false.
        return filtered.toList() to false
    }
    @Throws(ApiError.NotFound::class)
    override suspend fun fetchApproval(id: String): Approval =
        items.firstOrNull { it.id == id } ?: throw ApiError.NotFound
    override suspend fun performAction(approvalId: String, action: String, comment: String?): Approval {
        delay(300)
        val idx = items.indexOfFirst { it.id == approvalId }
        // Maps the action string to a status, for example "pay" becomes IN_PROGRESS; an
        // unrecognised action keeps the current status, but the item is still copied and stored.
        val newStatus = when (action) {
            "approve" -> ApprovalStatus.APPROVED
            "revision" -> ApprovalStatus.REVISION
            "reject" -> ApprovalStatus.REJECTED
            "pay" -> ApprovalStatus.IN_PROGRESS
            "complete" -> ApprovalStatus.COMPLETED
            "cancel" -> ApprovalStatus.CANCELLED
            "withdraw" -> ApprovalStatus.WITHDRAWN
            "archive" -> ApprovalStatus.ARCHIVED
            else -> items[idx].status
        }
        val updated = items[idx].copy(status = newStatus)
        items[idx] = updated
        return updated
    }
    override suspend fun fetchStats(): ApprovalStats {
        val pending = items.filter { it.status == ApprovalStatus.PENDING }
        // Counts PENDING items and sums their getTotalAmount starting from BigDecimal.ZERO; the
        // last two fields are fixed at 0.
        return ApprovalStats(pending.size, pending.fold(BigDecimal.ZERO) { acc, a -> acc + a.getTotalAmount() }, 0, 0)
    }
}

/** Stored status → backend status-string (для фильтра списка). */
internal fun ApprovalStatus.rawValue(): String = when (this) {
    // There is no else branch, so a new ApprovalStatus constant needs a string here before this
    // compiles.
    ApprovalStatus.DRAFT -> "draft"
    ApprovalStatus.PENDING -> "pending"
    ApprovalStatus.REVISION -> "revision"
    ApprovalStatus.REJECTED -> "rejected"
    ApprovalStatus.POST_APPROVAL -> "post_approval"
    ApprovalStatus.APPROVED -> "approved"
    ApprovalStatus.IN_PROGRESS -> "in_progress"
    ApprovalStatus.COMPLETED -> "completed"
    ApprovalStatus.CANCELLED -> "cancelled"
    ApprovalStatus.WITHDRAWN -> "withdrawn"
    ApprovalStatus.ARCHIVED -> "archived"
}
