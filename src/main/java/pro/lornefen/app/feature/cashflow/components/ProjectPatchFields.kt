package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.Field

/** Patch-семантика для directionId/projectId/subprojectId. */
data class ProjectPatchFields(
    val directionId: Field<String>,
    val projectId: Field<String>,
    val subprojectId: Field<String>,
)
