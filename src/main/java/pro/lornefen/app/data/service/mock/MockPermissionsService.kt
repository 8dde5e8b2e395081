/*
 * Supplies a constant list of permission strings through the PermissionsService interface, with no
 * backing store.
 */
package pro.lornefen.app.data.service.mock

import pro.lornefen.app.data.model.auth.PermissionsResponse
import pro.lornefen.app.data.service.PermissionsService

/**
 * Holds no state, so every instance gives equal responses. Unlike the other mock services, it
 * returns without a delay.
 */
class MockPermissionsService : PermissionsService {
    /**
     * Every call returns the same fixed permission set.
     */
    override suspend fun fetchPermissions(): PermissionsResponse = PermissionsResponse(
        permissions = listOf(
            "views:approvals",
            "views:employee",
            "cashflow:view",
            "cashflow:create",
            "cashflow:edit",
            "cashflow:delete",
            "accounts:view",
            "accounts:view_balances",
            "counterparties:view",
        ),
    )
}
