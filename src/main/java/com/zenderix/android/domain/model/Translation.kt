/*
 * Pairs a translated string with its target language; fields map by property name.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Translation(
    val translation: String,
    val target_language: String
)
