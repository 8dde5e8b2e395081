package pro.lornefen.app.feature.cashflow.components

/** Строка списка пикера: заголовок группы или выбираемый вариант. */
internal sealed class PickerRow {
    /**
     * Unique within one build. Header keys get an "h:" prefix, so they do not rename option keys
     * with the same id.
     */
    abstract val key: String

    /** Заголовок группы. Никогда не выбирается. */
    data class Header(override val key: String, val text: String) : PickerRow()

    /** Выбираемая строка; [depth] — вложенность (отступ). */
    data class Option(
        override val key: String,
        val text: String,
        val depth: Int,
        val selected: Boolean,
    ) : PickerRow()
}
