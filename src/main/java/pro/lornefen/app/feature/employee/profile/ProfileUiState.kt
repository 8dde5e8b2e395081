/*
 * Profile screen state: the loading flag, the loaded profile and the error text.
 */
package pro.lornefen.app.feature.employee.profile

import pro.lornefen.app.data.model.employee.EmployeeProfile

data class ProfileUiState(
    val isLoading: Boolean = false,
    val profile: EmployeeProfile? = null,
    val error: String? = null,
)
