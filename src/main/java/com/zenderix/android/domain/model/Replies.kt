/*
 * Serializable wrapper whose only field is the list of Reply entries named suggestions.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Replies(
    val suggestions: List<Reply>
)
