package pro.lornefen.app.feature.cashflow

/**
 * Every flag defaults to false, so a default instance grants no cashflow access.
 */
data class CashflowPermissions(
    val canView: Boolean = false,
    val canCreate: Boolean = false,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val canViewBalances: Boolean = false,
    val canViewCounterparties: Boolean = false,
)
