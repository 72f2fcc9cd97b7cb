/*
 * Serializable reply with its text, tone and language, plus a recommended flag.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Reply(
    val text: String,
    val tone: String,
    val language: String,
    val recommended: Boolean = false
)
