/*
 * Turns a directions tree into a flat list of picker rows and maps stored ids back to one of those
 * rows. buildProjectMenu walks the active directions and then the unassigned projects, and hands
 * each project list to projectRows for its project and subproject rows. resolveProjectSelection
 * rebuilds the same list and searches it, so an entry hidden from the menu can never be resolved.
 * menuText gives the label shown for an Option row.
 */
package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.ProjectNode

/** Человеко-читаемый текст опции для строк меню. */
fun ProjectMenuRow.Option.menuText(): String = when (val s = selection) {
    ProjectSelection.None -> "— не выбрано —"
    is ProjectSelection.Direction -> "Всё направление"
    is ProjectSelection.Project -> s.name
    is ProjectSelection.Subproject -> "• ${s.name}"
}

/**
 * Строит плоское дерево меню из дерева направлений:
 * — None наверху;
 * — для каждого направления: заголовок-разделитель, "Всё направление", его проекты и подпроекты;
 * — отдельная группа «Без направления» (непривязанные проекты).
 */
fun buildProjectMenu(tree: DirectionsTreeResponse): List<ProjectMenuRow> {
    val rows = mutableListOf<ProjectMenuRow>()
    rows += ProjectMenuRow.Option(ProjectSelection.None, depth = 0)

    // Only an explicit false hides a direction; a null isActive keeps it.
    tree.directions.filter { it.isActive != false }.forEach { dir ->
        rows += ProjectMenuRow.Header(dir.id, dir.name)
        rows += ProjectMenuRow.Option(ProjectSelection.Direction(dir.id, dir.name), depth = 1)
        // Project rows share depth 1 with the "whole direction" row, and subprojects sit under
        // them at depth 2.
        rows += projectRows(dir.projects, directionName = dir.name)
    }

    // The "no direction" group and its header are added only when at least one active unassigned
    // project remains.
    val unassigned = tree.unassignedProjects.filter { it.isActive != false }
    if (unassigned.isNotEmpty()) {
        // The group has no direction, so its header uses a fixed id and its projects carry a null
        // directionName.
        rows += ProjectMenuRow.Header("__unassigned__", "Без направления")
        rows += projectRows(unassigned, directionName = null)
    }
    return rows
}

private fun projectRows(
    projects: List<ProjectNode>,
    directionName: String?,
): List<ProjectMenuRow> {
    val rows = mutableListOf<ProjectMenuRow>()
    projects.filter { it.isActive != false }.forEach { p ->
        rows += ProjectMenuRow.Option(
            ProjectSelection.Project(p.id, p.name, directionName),
            depth = 1,
        )
        // Subprojects of an inactive project are never reached, because the project is filtered
        // out before its children are walked.
        p.subprojects.filter { it.isActive != false }.forEach { sub ->
            rows += ProjectMenuRow.Option(
                ProjectSelection.Subproject(sub.id, sub.name, p.id, p.name),
                depth = 2,
            )
        }
    }
    return rows
}

/** Обратное отображение id → ProjectSelection на самую узкую непустую привязку. */
fun resolveProjectSelection(
    tree: DirectionsTreeResponse,
    directionId: String?,
    projectId: String?,
    subprojectId: String?,
): ProjectSelection {
    // Because the menu is rebuilt here, an inactive entry falls back to a broader level or to
    // None.
    val options = buildProjectMenu(tree)
        .filterIsInstance<ProjectMenuRow.Option>()
        .map { it.selection }
    // The narrowest level is tried first. For example, if subprojectId "s1" is not in the menu,
    // projectId is checked next, then directionId, then None. If ids repeat, the first match in
    // menu order wins.
    if (subprojectId != null) {
        options.filterIsInstance<ProjectSelection.Subproject>()
            .firstOrNull { it.id == subprojectId }?.let { return it }
    }
    if (projectId != null) {
        options.filterIsInstance<ProjectSelection.Project>()
            .firstOrNull { it.id == projectId }?.let { return it }
    }
    if (directionId != null) {
        options.filterIsInstance<ProjectSelection.Direction>()
            .firstOrNull { it.id == directionId }?.let { return it }
    }
    return ProjectSelection.None
}
