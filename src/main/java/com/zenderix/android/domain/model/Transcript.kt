/*
 * Serializable transcript text, with language defaulting to empty and a low-confidence flag
 * defaulting to false.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val text: String,
    val language: String = "",
    val is_low_confidence: Boolean = false,
)
