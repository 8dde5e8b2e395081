/*
 * Bundles six cashflow access flags into one value, built one-to-one from a logged-in session
 * state by the extension function below.
 */
package pro.lornefen.app.feature.cashflow

import pro.lornefen.app.session.AuthUiState

/**
 * Every flag defaults to false, so a default-constructed instance grants no cashflow access at
 * all.
 */
data class CashflowPermissions(
    val canView: Boolean = false,
    val canCreate: Boolean = false,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val canViewBalances: Boolean = false,
    val canViewCounterparties: Boolean = false,
)

fun AuthUiState.LoggedIn.cashflowPermissions(): CashflowPermissions =
    CashflowPermissions(
        canView = canViewCashflow,
        canCreate = canCreateCashflow,
        canEdit = canEditCashflow,
        canDelete = canDeleteCashflow,
        canViewBalances = canViewBalances,
        canViewCounterparties = canViewCounterparties,
    )
