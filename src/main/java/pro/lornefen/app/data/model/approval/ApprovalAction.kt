/*
 * Defines the fixed set of approval actions, each serialized by kotlinx.serialization under the
 * lowercase name in its SerialName annotation rather than the constant name.
 */
package pro.lornefen.app.data.model.approval

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Allowed approval actions. */
@Serializable
enum class ApprovalAction {
    @SerialName("submit") SUBMIT,
    @SerialName("approve") APPROVE,
    @SerialName("revision") REVISION,
    @SerialName("reject") REJECT,
    @SerialName("resubmit") RESUBMIT,
    @SerialName("withdraw") WITHDRAW,
    @SerialName("cancel") CANCEL,
    @SerialName("pay") PAY,
    /**
     * The only multi-word action; its wire name keeps the underscore.
     */
    @SerialName("link_transaction") LINK_TRANSACTION,
    @SerialName("complete") COMPLETE,
    @SerialName("archive") ARCHIVE,
}
