package pro.lornefen.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса с действием и необязательным комментарием. */
@Serializable
data class ActionRequest(
    val action: String,
    val comment: String? = null
)
