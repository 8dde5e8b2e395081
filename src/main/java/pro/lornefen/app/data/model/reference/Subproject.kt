package pro.lornefen.app.data.model.reference

import kotlinx.serialization.Serializable

/** Подпроект в рамках проекта. */
@Serializable
data class Subproject(
    val id: String,
    val projectId: String? = null,
    val code: String,
    val name: String,
    val isActive: Boolean? = null,
)
