@file:JvmName("MockApprovalServiceKt")

package pro.lornefen.app.data.service.mock

import pro.lornefen.app.data.model.approval.ApprovalStatus

/** Stored status → backend status-string (для фильтра списка). */
internal fun ApprovalStatus.rawValue(): String = when (this) {
    // fetchApprovals compares these strings exactly with the status filter, so spelling and case
    // must match what callers pass.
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
