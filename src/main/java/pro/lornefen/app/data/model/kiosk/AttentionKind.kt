/*
 * Two serializable attention kinds, encoded as the lowercase strings given by SerialName rather
 * than by their constant names.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttentionKind {
    @SerialName("undelivered")
    UNDELIVERED,

    @SerialName("reported")
    REPORTED
}
