package pro.lornefen.app.data.model.employee

import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeProfile(
    val name: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val jobTitle: String? = null,
    val phone: String? = null,
    @Contextual
    val hireDate: LocalDate? = null,
    val status: String? = null,
    val roles: List<EmployeeRole> = emptyList(),
)
