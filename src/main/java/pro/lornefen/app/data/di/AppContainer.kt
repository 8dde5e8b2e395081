/*
 * Builds and holds the app's shared dependencies: encrypted token storage, preferences, kiosk
 * files, device identity, clock offset, one HTTP stack and an image loader, most created lazily on
 * first access. Service factory methods return either a live implementation over the shared HTTP
 * stack or a mock, choosing by the mutable useLiveAPI flag at each call. Flipping the flag
 * therefore affects later calls but not services already handed out. The HTTP stack reports
 * unauthorized responses into authFailures and feeds server dates into clockSync, whose offset is
 * stored in preferences. Kiosk queue and logs are JSON-lines files in one private directory.
 */
package pro.lornefen.app.data.di

import android.content.Context
import android.os.Build
import coil.ImageLoader
import java.io.File
import java.time.Clock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import pro.lornefen.app.core.biometric.BiometricGate
import pro.lornefen.app.core.kiosk.ClockSync
import pro.lornefen.app.core.kiosk.DeviceIdentity
import pro.lornefen.app.core.kiosk.DeviceIdentityStore
import pro.lornefen.app.data.auth.EncryptedTokenStore
import pro.lornefen.app.data.auth.TokenStore
import pro.lornefen.app.data.kiosk.AttentionLog
import pro.lornefen.app.data.kiosk.JsonlAttentionLog
import pro.lornefen.app.data.kiosk.JsonlScanQueue
import pro.lornefen.app.data.kiosk.JsonlTelemetryLog
import pro.lornefen.app.data.kiosk.ScanQueue
import pro.lornefen.app.data.kiosk.TelemetryLog
import pro.lornefen.app.data.prefs.AppPreferences
import pro.lornefen.app.data.prefs.SharedPrefsAppPreferences
import pro.lornefen.app.data.remote.NetworkFactory
import pro.lornefen.app.data.service.ApprovalService
import pro.lornefen.app.data.service.AttachmentService
import pro.lornefen.app.data.service.AttachmentUploading
import pro.lornefen.app.data.service.AuthService
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.data.service.KioskService
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.data.service.PermissionsService
import pro.lornefen.app.data.service.UpdateService
import pro.lornefen.app.data.service.mock.MockApprovalService
import pro.lornefen.app.data.service.mock.MockAttachmentService
import pro.lornefen.app.data.service.mock.MockAttachmentUploader
import pro.lornefen.app.data.service.mock.MockAuthService
import pro.lornefen.app.data.service.mock.MockCashflowService
import pro.lornefen.app.data.service.mock.MockKioskService
import pro.lornefen.app.data.service.mock.MockPayrollService
import pro.lornefen.app.data.service.mock.MockPermissionsService
import pro.lornefen.app.data.service.mock.MockUpdateService
import pro.lornefen.app.data.service.real.RealApprovalService
import pro.lornefen.app.data.service.real.RealAttachmentService
import pro.lornefen.app.data.service.real.RealAttachmentUploader
import pro.lornefen.app.data.service.real.RealAuthService
import pro.lornefen.app.data.service.real.RealCashflowService
import pro.lornefen.app.data.service.real.RealKioskService
import pro.lornefen.app.data.service.real.RealPayrollService
import pro.lornefen.app.data.service.real.RealPermissionsService
import pro.lornefen.app.data.service.real.RealUpdateService

/// Simple service container with a live/mock environment toggle. `useLiveAPI`
/// is read each time a service factory is called.
///
/// Also exposes a SharedFlow<Unit> that the NetworkFactory emits on when a
/// request is unauthorized.
class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    val tokenStore: TokenStore = EncryptedTokenStore(appContext)
    val prefs: AppPreferences = SharedPrefsAppPreferences(appContext)

    /**
     * Read from preferences once at construction; assigning it here does not write back to prefs,
     * and this class never re-reads prefs.useLiveAPI.
     */
    var useLiveAPI: Boolean = prefs.useLiveAPI

    /**
     * tryEmit never suspends. With no collectors the signal is simply dropped. While one
     * unconsumed signal fills the single buffer slot, further ones are dropped too, so a burst of
     * unauthorized responses reaches collectors as at most one pending signal.
     */
    private val _authFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val authFailures: SharedFlow<Unit> = _authFailures

    // ── Kiosk store: one directory under the app's private files dir ──
    private val kioskDir: File by lazy { File(appContext.filesDir, "kiosk").apply { mkdirs() } }

    /**
     * Touching any of these three logs first forces kioskDir, which creates the kiosk directory
     * under filesDir if needed.
     */
    val scanQueue: ScanQueue by lazy { JsonlScanQueue(File(kioskDir, "queue.jsonl")) }
    val attentionLog: AttentionLog by lazy { JsonlAttentionLog(File(kioskDir, "attention.jsonl")) }
    val telemetryLog: TelemetryLog by lazy {
        // Timestamps come from the plain UTC system clock, not corrected by the clockSync offset.
        JsonlTelemetryLog(File(kioskDir, "events.jsonl"), { Clock.systemUTC() })
    }

    /// Device id and name are persisted in the app preferences.
    val deviceIdentity: DeviceIdentity by lazy {
        // Id and name are kept in app preferences, so they survive restarts. Build.MODEL is passed
        // in as defaultName.
        DeviceIdentity(object : DeviceIdentityStore {
            // Reads and writes go straight through to prefs on every access; nothing is cached in
            // this object.
            override var id: String?
                get() = prefs.kioskDeviceId
                set(v) { prefs.kioskDeviceId = v }
            override var name: String?
                get() = prefs.kioskDeviceName
                set(v) { prefs.kioskDeviceName = v }
        }, defaultName = { Build.MODEL })
    }

    /// Fed from the server's HTTP date reported by the NetworkFactory (see onServerDate).
    val clockSync: ClockSync by lazy {
        // The offset lives only in prefs, so a value learned in one run is read back after a
        // restart.
        ClockSync(
            readOffsetMs = { prefs.kioskClockOffsetMs },
            writeOffsetMs = { prefs.kioskClockOffsetMs = it },
        )
    }

    // The HTTP stack is built once and shared between the API-backed services
    // and the Coil ImageLoader.
    private val network by lazy {
        // Built on first use by a live service factory or by imageLoader. While useLiveAPI is
        // false and no image is loaded, no HTTP stack is created.
        NetworkFactory(
            tokenStore = tokenStore,
            onUnauthorized = { _authFailures.tryEmit(Unit) },
            onServerDate = { serverDate ->
                // Unparseable dates are ignored.
                ClockSync.parseHttpDate(serverDate)?.let { clockSync.observeServerTime(it) }
            },
        )
    }

    // Mock instances are created once and reused.
    private val mockCashflow: CashflowService by lazy { MockCashflowService() }
    /**
     * These two mocks are single instances, so repeated factory calls return the same object,
     * unlike the other mocks, which are constructed anew on each call.
     */
    private val mockAttachments: AttachmentService by lazy { MockAttachmentService(appContext.cacheDir) }

    /// Coil ImageLoader that uses the authorized HTTP client.
    val imageLoader: ImageLoader by lazy {
        // Uses the authorized client even when useLiveAPI is false, which builds the HTTP stack
        // the first time an image loads.
        ImageLoader.Builder(appContext)
            .okHttpClient(network.authorizedClient)
            .crossfade(true)
            .build()
    }

    /**
     * Each call constructs a fresh service: with the flag true, a new RealAuthService wrapping the
     * shared authApi; otherwise a new MockAuthService.
     */
    fun authService(): AuthService =
        if (useLiveAPI) RealAuthService(network.authApi) else MockAuthService()

    fun approvalService(): ApprovalService =
        if (useLiveAPI) RealApprovalService(network.approvalApi) else MockApprovalService()

    fun permissionsService(): PermissionsService =
        if (useLiveAPI) RealPermissionsService(network.permissionsApi) else MockPermissionsService()

    fun payrollService(): PayrollService =
        if (useLiveAPI) RealPayrollService(network.payrollApi) else MockPayrollService()

    fun cashflowService(): CashflowService =
        if (useLiveAPI) RealCashflowService(network.cashflowApi) else mockCashflow

    /**
     * The live kiosk service needs two API objects from the same HTTP stack, a general one and one
     * for scans.
     */
    fun kioskService(): KioskService =
        if (useLiveAPI) RealKioskService(network.kioskApi, network.kioskScanApi) else MockKioskService()

    /**
     * Besides the attachment API, the live uploader gets rawUploadClient, a separate client from
     * the HTTP stack.
     */
    fun attachmentUploader(): AttachmentUploading =
        if (useLiveAPI) RealAttachmentUploader(network.attachmentApi, network.rawUploadClient)
        else MockAttachmentUploader()

    /**
     * The live attachment service is given the app cache directory; the mock gets the same
     * directory when it is first built.
     */
    fun attachmentService(): AttachmentService =
        if (useLiveAPI) RealAttachmentService(
            network.attachmentApi,
            appContext.cacheDir,
        ) else mockAttachments

    /**
     * Like the other factories, the choice follows useLiveAPI as it stands at the moment of the
     * call.
     */
    fun updateService(): UpdateService =
        if (useLiveAPI) RealUpdateService(network.versionApi) else MockUpdateService()

    /// Whether to offer the biometric login button.
    fun canUseBiometric(): Boolean = BiometricGate.canAuthenticate(appContext)
}
