/*
 * Serializable history record holding an id, text, language, tone and a creation timestamp string.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val id: Int,
    val text: String,
    val language: String,
    val tone: String,
    val created_at: String
)
