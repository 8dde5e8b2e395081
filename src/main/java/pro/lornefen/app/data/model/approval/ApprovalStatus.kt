/*
 * Enumerates the states of an approval, each with a Russian label and a terminal flag. kotlinx
 * serialization reads and writes each state by its lowercase SerialName instead of the constant
 * name.
 */
package pro.lornefen.app.data.model.approval

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalStatus(val label: String, val isTerminal: Boolean) {
    @SerialName("draft") DRAFT("Черновик", false),
    @SerialName("pending") PENDING("На согласовании", false),
    @SerialName("revision") REVISION("На доработке", false),
    @SerialName("rejected") REJECTED("Отклонено", true),
    @SerialName("post_approval") POST_APPROVAL("Пост-согласование", false),
    /**
     * APPROVED is not terminal. Only REJECTED, COMPLETED, CANCELLED, WITHDRAWN and ARCHIVED set
     * isTerminal to true.
     */
    @SerialName("approved") APPROVED("Одобрено", false),
    @SerialName("in_progress") IN_PROGRESS("На оплату", false),
    @SerialName("completed") COMPLETED("Оплачено", true),
    @SerialName("cancelled") CANCELLED("Отменено", true),
    @SerialName("withdrawn") WITHDRAWN("Отозвано", true),
    @SerialName("archived") ARCHIVED("В архиве", true),
}
