package pro.lornefen.app.session

import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.data.model.auth.OrgMembership

/**
 * Sealed, so a `when` over these states can be exhaustive without an else branch, and adding a
 * state makes every such `when` need a new branch.
 */
sealed interface AuthUiState {
    data object Loading : AuthUiState

    /**
     * Defaults describe an idle form with no error shown.
     */
    data class LoggedOut(
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null
    ) : AuthUiState

    /** User has to pick one of the organization memberships. */
    data class ChoosingOrg(
        val memberships: List<OrgMembership>,
        val isSubmitting: Boolean = false
    ) : AuthUiState

    /**
     * Every capability flag defaults to false, so a flag that is not passed denies that
     * capability. Locked and OfferBiometric carry this state as pending.
     */
    data class LoggedIn(
        val displayName: String?,
        val email: String?,
        val organizationName: String?,
        val availableViews: List<AppView>,
        val selectedView: AppView,
        val useLiveAPI: Boolean,
        val biometricEnabled: Boolean = false,
        val biometricAvailable: Boolean = false,
        val isKiosk: Boolean = false,
        // Capability flags of the current user.
        val canViewCashflow: Boolean = false,
        val canCreateCashflow: Boolean = false,
        val canViewAccounts: Boolean = false,
        val canViewBalances: Boolean = false,
        // Finer-grained capability flags.
        val canEditCashflow: Boolean = false,
        val canDeleteCashflow: Boolean = false,
        val canViewCounterparties: Boolean = false,
        val isOwner: Boolean = false
    ) : AuthUiState

    /** Locked session holding the pending logged-in state and the failed unlock count. */
    data class Locked(
        val pending: LoggedIn,
        val failCount: Int = 0
    ) : AuthUiState

    /** Offer biometric login for the pending logged-in state. */
    data class OfferBiometric(val pending: LoggedIn) : AuthUiState
}
