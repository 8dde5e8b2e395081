package pro.lornefen.app.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.feature.auth.BiometricLockScreen
import pro.lornefen.app.feature.auth.BiometricOfferScreen
import pro.lornefen.app.feature.auth.LoginScreen
import pro.lornefen.app.feature.auth.OrgPickerScreen
import pro.lornefen.app.feature.auth.SplashScreen
import pro.lornefen.app.feature.home.HomeScaffold
import pro.lornefen.app.feature.update.UpdateOverlay
import pro.lornefen.app.feature.update.UpdateViewModel
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.app.session.SessionViewModel

/**
 * Корневой экран приложения — переключается по [AuthUiState].
 */
@Composable
fun RootApp(vm: SessionViewModel, updateVm: UpdateViewModel) {
    // Collection runs only while the lifecycle is at least STARTED. Each new state recomposes this
    // tree.
    val state by vm.state.collectAsStateWithLifecycle()
    val updateState by updateVm.state.collectAsStateWithLifecycle()

    // Box children draw in declaration order, so UpdateOverlay must stay after the when to sit on
    // top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Binding to s allows the smart cast to each subtype, which the delegated state property
        // does not permit.
        when (val s = state) {
            AuthUiState.Loading ->
                SplashScreen()

            is AuthUiState.LoggedOut ->
                LoginScreen(
                    state = s,
                    onLogin = vm::login,
                )

            is AuthUiState.ChoosingOrg ->
                OrgPickerScreen(
                    state = s,
                    onPick = vm::selectOrg,
                )

            is AuthUiState.Locked ->
                BiometricLockScreen(
                    state = s,
                    onSuccess = vm::onBiometricSuccess,
                    onError = vm::onBiometricError,
                    onLogout = vm::logout,
                )

            is AuthUiState.OfferBiometric ->
                BiometricOfferScreen(
                    onAccept = vm::acceptBiometricOffer,
                    onDecline = vm::declineBiometricOffer,
                )

            is AuthUiState.LoggedIn ->
                HomeScaffold(
                    state = s,
                    onSwitchView = vm::switchView,
                    onSetBiometricEnabled = vm::setBiometricEnabled,
                    onLogout = vm::logout,
                    onCheckUpdateNow = updateVm::checkNow,
                    updateLine = when {
                        // Branch order matters. A running check hides any earlier result, and an
                        // error outranks a known update, so the line can read as a failure while
                        // updateAvailable is still true.
                        updateState.checking -> "Проверка…"
                        updateState.error != null -> "Не удалось проверить"
                        updateState.updateInfo != null ->
                            "Доступна версия ${updateState.updateInfo!!.versionName}"
                        else -> "Версия 0.6.1 — актуальная"
                    },
                    updateAvailable = updateState.updateInfo != null,
                )
        }

        // Update-оверлей — поверх любого экрана, включая логин.
        UpdateOverlay(
            state = updateState,
            isLoggedIn = state is AuthUiState.LoggedIn,
            isKiosk = (state as? AuthUiState.LoggedIn)?.isKiosk == true,
            onDownload = updateVm::download,
            onDismissOptional = updateVm::dismissOptional,
        )
    }
}
