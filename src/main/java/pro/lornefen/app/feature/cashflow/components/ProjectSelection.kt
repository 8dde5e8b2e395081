package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.Field

/**
 * Sealed-выбор варианта для пикера проекта:
 * направление, проект, подпроект или ничего.
 */
sealed class ProjectSelection {

    /** Никакой направление/проект/подпроект не выбраны */
    data object None : ProjectSelection()

    /** Только направление */
    data class Direction(
        val id: String,
        val name: String,
    ) : ProjectSelection()

    /** Проект, с необязательным названием направления */
    data class Project(
        val id: String,
        val name: String,
        val directionName: String?,
    ) : ProjectSelection()

    /** Подпроект, с его проектом */
    data class Subproject(
        val id: String,
        val name: String,
        val projectId: String,
        val projectName: String,
    ) : ProjectSelection()

    /**
     * Text shown in the picker. A subproject is shown with its project, so project "Alpha" and
     * subproject "Beta" give "Alpha · Beta". A project shows only its own name, even when
     * directionName is set. matches checks the chosen id and that no deeper level is set, and
     * ignores the levels above it.
     */
    fun label(): String = when (this) {
        is None      -> "— не выбрано —"
        is Direction -> name
        is Project   -> name
        is Subproject -> "$projectName · $name"
    }

    /** Create-формат: три id (направление, проект, подпроект), невыбранные — null */
    fun createIds(): ProjectIds = when (this) {
        is None      -> ProjectIds(null, null, null)
        is Direction -> ProjectIds(id, null, null)
        is Project   -> ProjectIds(null, id, null)
        is Subproject -> ProjectIds(null, projectId, id)
    }

    /** Patch-формат: каждое поле независимо — Set(value) или Clear */
    fun patchFields(): ProjectPatchFields = when (this) {
        is None      -> ProjectPatchFields(Field.Clear, Field.Clear, Field.Clear)
        is Direction -> ProjectPatchFields(Field.Set(id), Field.Clear, Field.Clear)
        is Project   -> ProjectPatchFields(Field.Clear, Field.Set(id), Field.Clear)
        is Subproject -> ProjectPatchFields(
            Field.Clear,
            Field.Set(projectId),
            Field.Set(id),
        )
    }

    /** Сравнить с существующими id транзакции */
    fun matches(directionId: String?, projectId: String?, subprojectId: String?): Boolean = when (this) {
        is None      -> directionId == null && projectId == null && subprojectId == null
        is Direction -> subprojectId == null && projectId == null && directionId == id
        is Project   -> subprojectId == null && projectId == id
        is Subproject -> subprojectId == id
    }
}
