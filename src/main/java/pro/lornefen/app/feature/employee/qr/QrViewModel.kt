package pro.lornefen.app.feature.employee.qr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Fetches the employee QR and refreshes it every [REFRESH_MS].
 */
class QrViewModel(private val payroll: PayrollService) : ViewModel() {

    private val _state = MutableStateFlow(QrUiState())
    val state: StateFlow<QrUiState> = _state.asStateFlow()

    private var job: Job? = null

    /** Begin the refresh loop; idempotent if already running. */
    fun start() {
        // Prevents a second loop polling in parallel.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            while (isActive) {
                try {
                    // A cancellation thrown here is also caught; the delay below then rethrows it
                    // and ends the loop.
                    val qr = payroll.fetchQr()
                    _state.update { it.copy(payload = qr.payload, error = null) }
                } catch (e: Exception) {
                    // Keep showing the last code on a transient failure; only surface
                    // an error when we never managed to load one.
                    if (_state.value.payload == null) {
                        _state.update { it.copy(error = employeeErrorMessage(e)) }
                    }
                }
                // Attempts start REFRESH_MS plus the fetch time apart, after failures as well.
                delay(REFRESH_MS)
            }
        }
    }

    /** Stop the refresh loop. */
    fun stop() {
        job?.cancel()
        // Clearing the reference lets start() launch a fresh loop.
        job = null
    }

    override fun onCleared() = stop()

    companion object {
        // 8 seconds between the end of one fetch and the next.
        const val REFRESH_MS = 8_000L

        fun factory(container: AppContainer): ViewModelProvider.Factory =
            viewModelFactory { initializer { QrViewModel(container.payrollService()) } }
    }
}
