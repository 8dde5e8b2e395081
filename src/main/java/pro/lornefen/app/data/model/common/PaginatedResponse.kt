package pro.lornefen.app.data.model.common

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedResponse<T>(
    val items: List<T> = emptyList(),
    val pagination: Pagination,
)
