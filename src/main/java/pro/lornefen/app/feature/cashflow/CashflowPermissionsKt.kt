package pro.lornefen.app.feature.cashflow

import pro.lornefen.app.session.AuthUiState

/**
 * Only defined for LoggedIn sessions; each session flag is copied one to one onto the matching
 * permission field.
 */
fun AuthUiState.LoggedIn.cashflowPermissions(): CashflowPermissions =
    CashflowPermissions(
        canView = canViewCashflow,
        canCreate = canCreateCashflow,
        canEdit = canEditCashflow,
        canDelete = canDeleteCashflow,
        canViewBalances = canViewBalances,
        canViewCounterparties = canViewCounterparties,
    )
