package pro.lornefen.app.feature.cashflow.components

/**
 * Builder пикера: делает ключи строк уникальными (повторный ключ получает суффикс «#n»),
 * держит карту «ключ → значение» и список строк.
 */
internal class PickerRowsBuilder<T : Any> {
    private val rows = mutableListOf<PickerRow>()
    private val byKey = mutableMapOf<String, T>()
    private val used = mutableSetOf<String>()

    private fun unique(raw: String): String {
        var key = raw
        var i = 1
        // Suffixes are built from raw: a third "x" becomes "x#2". An already taken candidate such
        // as "x#1" is skipped.
        while (!used.add(key)) key = "$raw#${i++}"
        return key
    }

    fun header(id: String, text: String) {
        rows += PickerRow.Header(unique("h:$id"), text)
    }

    fun option(key: String, text: String, depth: Int, selection: T, selected: Boolean) {
        val k = unique(key)
        byKey[k] = selection
        rows += PickerRow.Option(k, text, depth, selected)
    }

    /**
     * Copies, so later header/option calls do not change an already built result.
     */
    fun build() = PickerRows(rows.toList(), byKey.toMap())
}
