package pro.lornefen.app.feature.cashflow.components

/**
 * Результат [PickerRowsBuilder.build]: строки с уникальными ключами и соответствие
 * их ключам значений выбора. Заголовки групп в [byKey] отсутствуют.
 */
internal data class PickerRows<T>(
    val rows: List<PickerRow>,
    val byKey: Map<String, T>,
)
