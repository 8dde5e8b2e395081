package pro.lornefen.app.core.util

/**
 * Two-letter initials for an avatar: first letter of the first two words,
 * uppercased (two words → two letters, one word → one letter). Returns "?"
 * when the name is null/blank. Pure (no Android deps) so it is unit-testable on the JVM.
 */
fun initials(name: String?): String {
    // Splitting on whitespace runs keeps repeated spaces or tabs from producing empty words ("анна
    // петрова" → "АП").
    val parts = name?.trim()?.split("\\s+".toRegex())?.filter { it.isNotBlank() } ?: emptyList()
    if (parts.isEmpty()) return "?"
    return parts.take(2).joinToString("") { it.first().uppercase() }
}
