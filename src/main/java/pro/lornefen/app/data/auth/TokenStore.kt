/*
 * Declares persisted session credentials: two tokens, an organization id, and a way to clear them.
 */
package pro.lornefen.app.data.auth

interface TokenStore {
    var accessToken: String?
    var refreshToken: String?
    var organizationId: String?
    fun clear()
}
