package pro.lornefen.app.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.lornefen.app.data.auth.TokenStore
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.data.model.auth.OrgMembership
import pro.lornefen.app.data.model.auth.PermissionsResponse
import pro.lornefen.app.data.model.auth.availableViews
import pro.lornefen.app.data.model.auth.canCreateCashflow
import pro.lornefen.app.data.model.auth.canDeleteCashflow
import pro.lornefen.app.data.model.auth.canEditCashflow
import pro.lornefen.app.data.model.auth.canViewAccounts
import pro.lornefen.app.data.model.auth.canViewBalances
import pro.lornefen.app.data.model.auth.canViewCashflow
import pro.lornefen.app.data.model.auth.canViewCounterparties
import pro.lornefen.app.data.model.auth.defaultView
import pro.lornefen.app.data.prefs.AppPreferences
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.AuthService
import pro.lornefen.app.data.service.PermissionsService

/**
 * Drives the auth gate: restore session from [TokenStore], run login / org picking,
 * biometric lock + offer, view switching, kiosk presentation and forced logout on a
 * terminal auth failure.
 */
class SessionViewModel(
    private val authServiceProvider: () -> AuthService,
    private val permissionsProvider: () -> PermissionsService,
    private val tokenStore: TokenStore,
    private val prefs: AppPreferences,
    private val setLiveApi: (Boolean) -> Unit,
    authFailures: SharedFlow<Unit>,
    private val canUseBiometric: () -> Boolean,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val foregroundRecheckMs: Long = FOREGROUND_PERMISSIONS_RECHECK_MS,
) : ViewModel() {

    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    // Epoch-ms of the last onForeground() permissions refetch, null if none yet.
    // Lets a rapid re-launch coalesce instead of refetching permissions each time.
    private var lastForegroundFetchMs: Long? = null

    init {
        // Every terminal auth failure forces a logout (kiosk sessions are kept).
        viewModelScope.launch { authFailures.collect { forceLogout() } }
        restoreSession()
    }

    private fun restoreSession() {
        // Both an access token and an organization id are required to restore; with either missing
        // the user starts at the login screen without a network call.
        if (tokenStore.accessToken.isNullOrBlank()) {
            _state.value = AuthUiState.LoggedOut()
            return
        }
        if (tokenStore.organizationId.isNullOrBlank()) {
            _state.value = AuthUiState.LoggedOut()
            return
        }
        // Restoring: re-check permissions; any failure drops the session.
        viewModelScope.launch {
            try {
                val perms = permissionsProvider().fetchPermissions()
                enterLoggedIn(perms, lockable = true)
            } catch (e: Exception) {
                // Cancellation is no failure: the stored session stays for the next launch.
                if (e is CancellationException) throw e
                // A failed permissions fetch on restore wipes the stored session, so the next
                // launch starts logged out rather than retrying stale tokens.
                tokenStore.clear()
                prefs.clearSession()
                _state.value = AuthUiState.LoggedOut()
            }
        }
    }

    fun login(email: String, password: String) {
        _state.value = AuthUiState.LoggedOut(isSubmitting = true)
        viewModelScope.launch {
            try {
                val session = authServiceProvider().login(email.trim(), password)
                // Tokens are stored before memberships are inspected, because the permissions
                // fetch after org selection depends on them; the empty-memberships branch clears
                // them again.
                tokenStore.accessToken = session.accessToken
                tokenStore.refreshToken = session.refreshToken
                prefs.displayName = session.user.displayName
                prefs.email = session.user.email

                when {
                    session.memberships.isEmpty() -> {
                        tokenStore.clear()
                        prefs.clearSession()
                        _state.value = AuthUiState.LoggedOut(errorMessage = "Нет доступных организаций")
                    }
                    // With several memberships no organization id is stored yet; tokens stay in
                    // place until selectOrg picks one.
                    session.memberships.size > 1 -> {
                        _state.value = AuthUiState.ChoosingOrg(session.memberships)
                    }
                    else -> {
                        applyOrg(session.memberships.first())
                        proceedAfterOrg()
                    }
                }
            } catch (e: Exception) {
                _state.value = AuthUiState.LoggedOut(errorMessage = messageFor(e, isLogin = true))
            }
        }
    }

    fun selectOrg(membership: OrgMembership) {
        // Ignored unless the org picker is showing, so a stray or repeated tap after the state has
        // moved on does nothing.
        val choosing = _state.value as? AuthUiState.ChoosingOrg ?: return
        _state.value = choosing.copy(isSubmitting = true)
        applyOrg(membership)
        proceedAfterOrg()
    }

    private fun applyOrg(m: OrgMembership) {
        tokenStore.organizationId = m.organizationId
        prefs.organizationName = m.organizationName
        prefs.organizationTimezone = m.timezone
        prefs.organizationCurrency = m.currency
    }

    private fun proceedAfterOrg() {
        viewModelScope.launch {
            try {
                val perms = permissionsProvider().fetchPermissions()
                enterLoggedIn(perms, lockable = false)
            } catch (e: Exception) {
                tokenStore.clear()
                prefs.clearSession()
                _state.value = AuthUiState.LoggedOut(errorMessage = messageFor(e, isLogin = false))
            }
        }
    }

    /**
     * Transition into LoggedIn applying the gate order:
     *   1. isKiosk -> straight LoggedIn, never lock or offer biometrics
     *   2. [lockable] && biometricEnabled && available -> Locked(pending)
     *   3. !lockable && available && !biometricEnabled && !biometricOffered -> OfferBiometric(pending)
     *   4. else LoggedIn
     * [lockable] is true only on cold restore.
     */
    private fun enterLoggedIn(perms: PermissionsResponse, lockable: Boolean) {
        val biometricAvailable = canUseBiometric()
        val loggedIn = buildLoggedIn(perms, biometricAvailable)
        // Order matters: kiosk is checked first, so a kiosk session is never Locked or offered
        // biometrics even if biometricEnabled is set.
        _state.value = when {
            perms.isKiosk -> loggedIn
            // Only a cold restore (lockable) can lock; a fresh login has just proved credentials,
            // so it may only get the offer.
            lockable && prefs.biometricEnabled && biometricAvailable -> AuthUiState.Locked(loggedIn)
            !lockable && biometricAvailable && !prefs.biometricEnabled && !prefs.biometricOffered ->
                AuthUiState.OfferBiometric(loggedIn)
            else -> loggedIn
        }
    }

    private fun buildLoggedIn(perms: PermissionsResponse, biometricAvailable: Boolean): AuthUiState.LoggedIn {
        val views = availableViews(perms.permissions, perms.isKiosk)
        // The saved view is clamped to what the fetched permissions still allow.
        val saved = prefs.selectedView
        val selected = when {
            saved != null && saved in views -> saved
            else -> defaultView(views)
        }
        // The clamped value is written back, so a view the user lost access to is not restored on
        // the next launch.
        prefs.selectedView = selected
        return AuthUiState.LoggedIn(
            displayName = prefs.displayName,
            email = prefs.email,
            organizationName = prefs.organizationName,
            availableViews = views,
            selectedView = selected,
            useLiveAPI = prefs.useLiveAPI,
            biometricEnabled = prefs.biometricEnabled,
            biometricAvailable = biometricAvailable,
            isKiosk = perms.isKiosk,
            canViewCashflow = canViewCashflow(perms.permissions),
            canCreateCashflow = canCreateCashflow(perms.permissions),
            canViewAccounts = canViewAccounts(perms.permissions),
            canViewBalances = canViewBalances(perms.permissions),
            canEditCashflow = canEditCashflow(perms.permissions),
            canDeleteCashflow = canDeleteCashflow(perms.permissions),
            canViewCounterparties = canViewCounterparties(perms.permissions),
            isOwner = perms.isOwner,
        )
    }

    /**
     * Recheck permissions on foreground. Capability/views are re-derived against the
     * fetched response. Skipped for kiosk and coalesced via [foregroundRecheckMs].
     */
    fun onForeground() {
        val live = _state.value as? AuthUiState.LoggedIn ?: return
        if (live.isKiosk) return
        // Skip the round-trip if the last fetch is more recent than the recheck window.
        val last = lastForegroundFetchMs
        if (last != null && nowMs() - last < foregroundRecheckMs) return
        // The timestamp is taken before the fetch, so a failed fetch still suppresses retries for
        // the window. With a 30_000 ms window and a fetch at 100_000, a foreground at 120_000 is
        // skipped, while one at 130_000 refetches, because 30_000 is not below 30_000.
        lastForegroundFetchMs = nowMs()
        viewModelScope.launch {
            try {
                val perms = permissionsProvider().fetchPermissions()
                (_state.value as? AuthUiState.LoggedIn)?.let {
                    _state.value = buildLoggedIn(perms, canUseBiometric())
                }
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine ends when viewModelScope is
                // cancelled; other failures keep the current permissions.
                if (e is CancellationException) throw e
                // keep current permissions
            }
        }
    }

    /** Selects one of the available views and persists the choice. */
    fun switchView(view: AppView) {
        val live = _state.value as? AuthUiState.LoggedIn ?: return
        // Views outside availableViews are ignored, so neither prefs nor state can hold a view the
        // permissions do not allow.
        if (view !in live.availableViews) return
        prefs.selectedView = view
        _state.value = live.copy(selectedView = view)
    }

    /** Live & Demo: toggling the data source logs out so a fresh login happens. */
    fun setUseLiveApi(value: Boolean) {
        prefs.useLiveAPI = value
        // The data source is switched before logout, so the next login goes to the newly selected
        // backend.
        setLiveApi(value)
        logout()
    }

    fun setBiometricEnabled(value: Boolean) {
        prefs.biometricEnabled = value
        (_state.value as? AuthUiState.LoggedIn)?.let {
            _state.value = it.copy(biometricEnabled = value)
        }
    }

    /** Biometric unlock succeeded — drop the Locked state. */
    fun onBiometricSuccess() {
        (_state.value as? AuthUiState.Locked)?.let { _state.value = it.pending }
    }

    /** Biometric unlock failed. Keep the user Locked and bump the fail counter. */
    fun onBiometricError() {
        (_state.value as? AuthUiState.Locked)?.let {
            // failCount only grows here; the Locked state keeps its pending LoggedIn for a later
            // success.
            _state.value = it.copy(failCount = it.failCount + 1)
        }
    }

    /** User opted in on the offer sheet. */
    fun acceptBiometricOffer() {
        val offer = _state.value as? AuthUiState.OfferBiometric ?: return
        prefs.biometricEnabled = true
        prefs.biometricOffered = true
        // pending was built while biometrics were still off, so its flag is updated to match the
        // pref just written.
        _state.value = offer.pending.copy(biometricEnabled = true)
    }

    /** User declined on the offer sheet — remember so we don't re-ask. */
    fun declineBiometricOffer() {
        val offer = _state.value as? AuthUiState.OfferBiometric ?: return
        // Setting biometricOffered stops enterLoggedIn from offering again on later logins.
        prefs.biometricOffered = true
        _state.value = offer.pending
    }

    fun logout() {
        tokenStore.clear()
        prefs.clearSession()
        _state.value = AuthUiState.LoggedOut()
    }

    /** Terminal auth failure. Drops tokens and shows a notice; a kiosk session is
     *  left untouched. Internal so the kiosk early-return can be exercised directly. */
    internal fun forceLogout() {
        val loggedIn = _state.value as? AuthUiState.LoggedIn
        // Only a LoggedIn kiosk state is spared; any other state, including Locked or ChoosingOrg,
        // is cleared.
        if (loggedIn?.isKiosk == true) return
        tokenStore.clear()
        prefs.clearSession()
        _state.value = AuthUiState.LoggedOut(errorMessage = "Сессия истекла, войдите снова")
    }

    // Unauthorized means bad credentials during login but an expired session after org selection,
    // hence the isLogin flag.
    private fun messageFor(e: Exception, isLogin: Boolean): String = when (e) {
        is ApiError.ValidationError -> e.msg
        is ApiError.Unauthorized ->
            if (isLogin) "Неверный email или пароль" else "Сессия истекла, войдите снова"
        is ApiError.NetworkError -> "Нет соединения с сервером"
        is ApiError.RateLimited -> "Слишком много попыток, попробуйте позже"
        is ApiError.ServerError -> e.msg.ifBlank { "Ошибка сервера" }
        is ApiError.NotFound -> "Сервис недоступен"
        else -> "Что-то пошло не так"
    }

    companion object {
        /** How long a foreground permissions recheck suppresses a coalesced refetch. */
        const val FOREGROUND_PERMISSIONS_RECHECK_MS: Long = 30_000L

        /**
         * ViewModel factory for the app root. Wires the [AppContainer]'s services and
         * auth-failure bus into a [SessionViewModel]. Providers re-read the container's
         * services at call time.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The service lambdas call the container on each use, so a later live/demo
                    // switch is picked up without rebuilding this ViewModel.
                    SessionViewModel(
                        authServiceProvider = { container.authService() },
                        permissionsProvider = { container.permissionsService() },
                        tokenStore = container.tokenStore,
                        prefs = container.prefs,
                        setLiveApi = { container.useLiveAPI = it },
                        authFailures = container.authFailures,
                        canUseBiometric = { container.canUseBiometric() },
                    )
                }
            }
    }
}
