package pro.lornefen.app.feature.kiosk

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.core.kiosk.kioskDisplayZone
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.stubs.StubServer

/** Signs [email] in on the container's own auth service and keeps the tokens, as the session does. */
internal fun AppContainer.signIn(email: String) = runBlocking {
    val session = authService().login(email, "secret123")
    tokenStore.accessToken = session.accessToken
    tokenStore.refreshToken = session.refreshToken
    tokenStore.organizationId = session.memberships.first().organizationId
}

/** The employee's pass as the employee app shows it; the kiosk is signed in afterwards. */
internal fun AppContainer.employeePass(): String {
    signIn("employee@lornefen.test")
    return runBlocking { payrollService().fetchQr().payload }.also { signIn("kiosk@lornefen.test") }
}

internal fun kioskViewModel(c: AppContainer, clock: () -> Clock = { Clock.systemUTC() }) = KioskViewModel(
    c.kioskService(), c.scanQueue, c.attentionLog, c.telemetryLog, c.deviceIdentity, c.clockSync, clock,
    { kioskDisplayZone(c.prefs) },
)

internal fun <T> KioskViewModel.await(pick: (KioskUiState) -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        pick(state.value)?.let { return it }
        Thread.sleep(10)
    }
    error("still ${state.value}")
}

@RunWith(RobolectricTestRunner::class)
class KioskViewModelTest {
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<LorneFenApp>().container

    @After fun tearDown() = server.close()

    @Test
    fun passOpensThenCoolsDownThenCloses() {
        val pass = container.employeePass()
        var now = Instant.now()
        val vm = kioskViewModel(container) { Clock.fixed(now, ZoneOffset.UTC) }

        vm.onScanned(pass)
        val opened = vm.await { it.outcome as? KioskOutcome.Opened }
        assertTrue(opened.name!!.isNotBlank() && opened.time.matches(Regex("\\d\\d:\\d\\d")))
        vm.reportError()
        vm.await { it.attentionCount.takeIf { n -> n == 1 } }
        assertEquals(AttentionKind.REPORTED, container.attentionLog.all().single().kind)

        vm.clearOutcome()
        vm.onScanned(pass)
        assertEquals(true, vm.await { it.outcome as? KioskOutcome.Cooldown }.wasOpen)

        vm.clearOutcome()
        now = now.plusSeconds(61)
        vm.onScanned(pass)
        val closed = vm.await { it.outcome as? KioskOutcome.Closed }
        assertEquals(opened.attendanceId to 0, closed.attendanceId to closed.workedMinutes)
    }

    @Test
    fun unauthorizedScanForcesLogout() {
        val pass = container.employeePass()
        container.tokenStore.accessToken = "expired"
        container.tokenStore.refreshToken = "revoked"
        val vm = kioskViewModel(container)

        vm.onScanned(pass)
        vm.await { it.forcedLogout.takeIf { f -> f } }
        assertEquals(0, container.scanQueue.size())
    }

    @Test
    fun mockKioskRejectsOtherCodesAndOpensAPass() {
        container.useLiveAPI = false
        val vm = kioskViewModel(container)

        vm.onScanned("https://example.com/menu")
        assertEquals("Это не код LorneFen", vm.await { it.outcome as? KioskOutcome.Rejected }.title)
        vm.onScanned(runBlocking { container.payrollService().fetchQr().payload })
        assertEquals("Иван Петров", vm.await { it.outcome as? KioskOutcome.Opened }.name)
    }
}
