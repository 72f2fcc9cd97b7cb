/*
 * Serializable pairing of an access token with its User, decoded together as one session.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Session(val access_token: String, val user: User)
