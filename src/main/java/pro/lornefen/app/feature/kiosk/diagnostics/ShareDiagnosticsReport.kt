/*
 * Builds a diagnostics report from the device identity and the current UI state, writes it to a
 * file on the IO dispatcher, then launches a share intent for the resulting uri.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import android.content.Context
import androidx.compose.runtime.State
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.lornefen.app.data.di.AppContainer

suspend fun shareDiagnosticsReport(
    context: Context,
    container: AppContainer,
    displayZone: ZoneId,
    state: State<DiagnosticsUiState>,
) {
    // Identity lookups and the file write run on Dispatchers.IO; if they throw, no share intent is
    // launched.
    val uri = withContext(Dispatchers.IO) {
        val deviceIdentity = container.deviceIdentity
        writeDiagnosticsReportFile(
            context,
            buildDiagnosticsReportText(
                generatedAt = Instant.now(),
                deviceId = deviceIdentity.deviceId(),
                deviceName = deviceIdentity.deviceName(),
                period = state.value.period,
                summary = state.value.summary,
                queueSize = state.value.queueSize,
                attentionCount = state.value.attentionItems.size,
                offlineIntervalsZone = displayZone,
            ),
        )
    }
    // Runs back on the caller's dispatcher once the file write has completed.
    launchShareReportIntent(context, uri)
}
