package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/** Узел проекта с вложенными подпроектами. */
@Serializable
data class ProjectNode(
    val id: String,
    val name: String,
    val code: String? = null,
    val isActive: Boolean? = null,
    val subprojects: List<SubprojectNode> = emptyList(),
)
