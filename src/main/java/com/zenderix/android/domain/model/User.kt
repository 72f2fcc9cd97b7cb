/*
 * Describes a user account; preferences may be absent and then decode to null.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val email: String,
    val username: String,
    val preferences: Preferences? = null
)
