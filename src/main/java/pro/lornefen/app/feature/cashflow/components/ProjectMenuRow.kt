package pro.lornefen.app.feature.cashflow.components

/** Строка плоского дерева проектов в пикере (заголовок-разделитель или опция). */
sealed class ProjectMenuRow {
    data class Header(val id: String, val name: String) : ProjectMenuRow()
    /**
     * buildProjectMenu sets depth 0 for None, 1 for directions and projects, 2 for subprojects.
     */
    data class Option(val selection: ProjectSelection, val depth: Int) : ProjectMenuRow()
}
