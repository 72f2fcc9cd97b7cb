/*
 * Serializable holder of a username, email and password, each required with no default.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String
)
