/*
 * OkHttp interceptor that sets a JSON Content-Type on every request. On any path other than login
 * and refresh, it also adds the bearer access token and the organization id, read from TokenStore
 * as each request is sent.
 */
package pro.lornefen.app.data.remote

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import pro.lornefen.app.data.auth.TokenStore

/**
 * 1. Content-Type: application/json ко всем запросам.
 * 2. Authorization: Bearer <access> и X-Organization-Id — на все, кроме
 *    логина/refresh.
 */
class HeaderInterceptor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
            .header("Content-Type", "application/json")

        val path = request.url.encodedPath
        val isAuthEndpoint = path.endsWith("/api/auth/mobile/login") ||
            path.endsWith("/api/auth/mobile/refresh")

        if (!isAuthEndpoint) {
            // A null token or organization id just leaves that header off. header() replaces any
            // value the request already carried.
            tokenStore.accessToken?.let { builder.header("Authorization", "Bearer $it") }
            tokenStore.organizationId?.let { builder.header("X-Organization-Id", it) }
        }

        return chain.proceed(builder.build())
    }
}
