/*
 * Serializable organization record with required id, name and slug, plus optional timezone and
 * currency.
 */
package pro.lornefen.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when timezone or currency is absent.
 */
@Serializable
data class Organization(
    val id: String,
    val name: String,
    val slug: String,
    val timezone: String? = null,
    val currency: String? = null,
)
