package pro.lornefen.app.feature.cashflow.feed

import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.feature.cashflow.CashflowPermissions

/**
 * Чистая функция: какие действия доступны транзакции под effective permissions.
 * Транзакции-переводы нельзя редактировать/удалять/конвертировать здесь — пусто.
 * Конверсия требует и `canEdit`, и `canCreate`.
 */
fun availableActions(tx: Transaction, perms: CashflowPermissions): Set<TransactionAction> {
    // Transfers return before any permission check, so even full permissions give an empty set.
    if (tx.isTransfer) return emptySet()
    val set = mutableSetOf<TransactionAction>()
    if (perms.canEdit) set.add(TransactionAction.EDIT)
    // Example: canEdit true with canCreate false gives EDIT but no conversion.
    if (perms.canEdit && perms.canCreate) set.add(TransactionAction.CONVERT_TO_TRANSFER)
    if (perms.canDelete) set.add(TransactionAction.DELETE)
    return set
}
