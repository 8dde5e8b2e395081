package pro.lornefen.app.feature.cashflow.feed

import pro.lornefen.app.data.model.cashflow.Transaction

/** Состояние действий над транзакцией: подтверждение удаления, прогресс, ошибка. */
data class TransactionActionsUiState(
    val tx: Transaction,
    val confirmDelete: Boolean = false,
    val isDeleting: Boolean = false,
    val error: String? = null,
    /** Удаление прошло успешно. */
    val deleted: Boolean = false,
    /** Ленту нужно перезагрузить. */
    val needsRefresh: Boolean = false,
)
