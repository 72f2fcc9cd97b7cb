/*
 * Serializable login body with email, password and remember-me flag; property names become JSON
 * keys.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val remember_me: Boolean
)
