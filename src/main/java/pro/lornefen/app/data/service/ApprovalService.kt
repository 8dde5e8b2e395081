/*
 * Declares the suspend contract for approvals: a filtered, paged list, a single record, an action
 * on one record that returns its updated state, and summary stats; MockApprovalService implements
 * it in memory.
 */
package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.approval.Approval
import pro.lornefen.app.data.model.approval.ApprovalStats
import pro.lornefen.app.data.remote.ApiError

/**
 * Загрузка списков/статистики согласований.
 */
interface ApprovalService {
    suspend fun fetchApprovals(
        status: String? = null,
        search: String? = null,
        limit: Int = 20,
        page: Int = 1,
    ): Pair<List<Approval>, Boolean>

    @Throws(ApiError.NotFound::class)
    suspend fun fetchApproval(id: String): Approval

    suspend fun performAction(approvalId: String, action: String, comment: String? = null): Approval

    suspend fun fetchStats(): ApprovalStats
}
