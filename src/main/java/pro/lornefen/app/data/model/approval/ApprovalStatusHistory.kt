/*
 * Records one approval status change. Because createdAt is Contextual, the Json instance must
 * register an Instant serializer.
 */
package pro.lornefen.app.data.model.approval

import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ApprovalStatusHistory(
    val id: String,
    val approvalId: String,
    val status: ApprovalStatus,
    val comment: String? = null,
    val changedById: String,
    @Contextual val createdAt: Instant,
)
