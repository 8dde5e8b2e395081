/*
 * Checks that AccountsViewModel loads account groups when created, and that a failed reload keeps
 * the previous data while setting an error message.
 */
package pro.lornefen.app.feature.cashflow.accounts

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.data.service.mock.MockCashflowService
import pro.lornefen.app.data.service.mock.MockData

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsViewModelTest {

    @Test
    fun loadsOnCreationAndAFailedReloadKeepsTheOldData() {
        var down = false
        // Delegates everything to MockCashflowService except the groups call, which the down flag
        // turns into a NetworkError.
        val service = object : CashflowService by MockCashflowService() {
            override suspend fun fetchAccountGroups(): AccountGroupsResponse =
                if (down) throw ApiError.NetworkError else MockData.cashflowAccountGroups
        }
        val vm = AccountsViewModel(service)
        // The first load runs on the main looper without an explicit call, so the looper is
        // advanced before state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(AccountsUiState(data = MockData.cashflowAccountGroups), vm.state.value)

        down = true
        vm.load()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // NetworkError appears as the connection message, and the earlier groups stay in data.
        assertEquals(AccountsUiState(data = MockData.cashflowAccountGroups, error = "Нет соединения с сервером"), vm.state.value)
    }
}
