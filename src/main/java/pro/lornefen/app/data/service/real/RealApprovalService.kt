/*
 * Implements ApprovalService over ApprovalApi, passing each request through apiCall. List
 * responses are mapped to a pair of items and a has-more flag. fetchStats reuses fetchApprovals
 * and computes its summary locally.
 */
package pro.lornefen.app.data.service.real

import java.math.BigDecimal
import pro.lornefen.app.data.model.approval.Approval
import pro.lornefen.app.data.model.approval.ApprovalStats
import pro.lornefen.app.data.remote.ActionRequest
import pro.lornefen.app.data.remote.ApprovalApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.ApprovalService

class RealApprovalService(private val api: ApprovalApi) : ApprovalService {

    override suspend fun fetchApprovals(
        status: String?,
        search: String?,
        limit: Int,
        page: Int,
    ): Pair<List<Approval>, Boolean> {
        // orEmpty turns a null status or search into an empty string, so the API always receives a
        // value.
        val response = apiCall { api.list(status.orEmpty(), search.orEmpty(), limit, page) }
        // The Boolean tells callers whether a further page can be requested.
        return response.items to response.pagination.hasMore
    }

    override suspend fun fetchApproval(id: String): Approval =
        apiCall { api.detail(id) }

    override suspend fun performAction(approvalId: String, action: String, comment: String?): Approval =
        apiCall { api.action(approvalId, ActionRequest(action, comment)) }

    override suspend fun fetchStats(): ApprovalStats {
        // Stats are computed from the first page of pending approvals
        val all = fetchApprovals("pending", null, 50, 1).first
        // The fold starts at BigDecimal.ZERO, so an empty page gives count 0 and amount 0. The
        // today counts are fixed at 0.
        return ApprovalStats(
            pendingCount = all.size,
            pendingAmount = all.fold(BigDecimal.ZERO) { acc, approval -> acc.add(approval.getTotalAmount()) },
            approvedTodayCount = 0,
            rejectedTodayCount = 0,
        )
    }
}
