package pro.lornefen.app.feature.cashflow.components

/**
 * Скомбинированные id привязок — направление, проект, подпроект.
 */
data class ProjectIds(val directionId: String?, val projectId: String?, val subprojectId: String?)
