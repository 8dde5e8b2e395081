/*
 * Loads the employee profile into a single state flow when the view model is created, and again on
 * each call to load. Each call sets the loading flag, clears the error and launches a fetch. A
 * success stores the profile. A failure stores only a message.
 */
package pro.lornefen.app.feature.employee.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.feature.employee.employeeErrorMessage

class ProfileViewModel(private val payroll: PayrollService) : ViewModel() {

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The loading flag and the cleared error are set before the launch, so the screen shows
        // loading before the fetch begins.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            try {
                val profile = payroll.fetchProfile()
                _state.update { it.copy(isLoading = false, profile = profile, error = null) }
            } catch (e: Exception) {
                // The copy leaves the profile untouched, so a profile loaded earlier stays visible
                // next to the error.
                _state.update { it.copy(isLoading = false, error = employeeErrorMessage(e)) }
            }
        }
    }

    companion object {
        /**
         * This builds the view model from the container's payroll service for use with
         * ViewModelProvider.
         */
        fun factory(container: AppContainer) = viewModelFactory {
            initializer { ProfileViewModel(container.payrollService()) }
        }
    }
}
