package pro.lornefen.app.feature.kiosk.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.kiosk.AttentionLog
import pro.lornefen.app.data.kiosk.ScanQueue
import pro.lornefen.app.data.kiosk.TelemetryLog

/** Сколько последних событий показывает экран. */
private const val RECENT_EVENTS_LIMIT = 50

/**
 * Диагностика киоска: сводка телеметрии за период, очередь, записи «требуют внимания» и
 * последние события. Всё читается с диска на [io]; загрузка — при создании и на каждую смену
 * периода или разбор записи.
 */
class DiagnosticsViewModel(
    private val telemetry: TelemetryLog,
    private val queue: ScanQueue,
    private val attention: AttentionLog,
    private val uptimeMs: () -> Long,
    private val clock: Clock = Clock.systemUTC(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val _state = MutableStateFlow(DiagnosticsUiState())
    val state: StateFlow<DiagnosticsUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        load()
    }

    fun setPeriod(period: DiagnosticsPeriod) {
        _state.update { it.copy(period = period) }
        load()
    }

    /** Отметить запись «требует внимания» разобранной. */
    fun resolve(id: String) {
        viewModelScope.launch {
            withContext(io) { attention.resolve(id) }
            load()
        }
    }

    private fun load() {
        // A newer load replaces an older one, so a slow read for the previous period cannot win.
        loadJob?.cancel()
        val period = _state.value.period
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            try {
                withContext(io) {
                    val events = telemetry.all()
                    val (from, to) = diagnosticsWindow(period, clock)
                    val summary = aggregate(events, from, to)
                    val queueSize = queue.size()
                    val attentionItems = attention.all()
                    _state.update {
                        it.copy(
                            loading = false,
                            summary = summary,
                            queueSize = queueSize,
                            attentionItems = attentionItems,
                            // The log is appended in time order, so its tail holds the newest.
                            recentEvents = events.takeLast(RECENT_EVENTS_LIMIT).asReversed(),
                            uptimeMs = uptimeMs(),
                        )
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = e.message ?: "Не удалось загрузить диагностику")
                }
            }
        }
    }

    companion object {
        /** [uptimeMs] — время работы приложения на момент загрузки. */
        fun factory(container: AppContainer, uptimeMs: () -> Long): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                DiagnosticsViewModel(
                    telemetry = container.telemetryLog,
                    queue = container.scanQueue,
                    attention = container.attentionLog,
                    uptimeMs = uptimeMs,
                )
            }
        }
    }
}
