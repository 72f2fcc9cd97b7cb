/*
 * Holds text plus a target language; serialization uses the property names, such as
 * target_language, as keys.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TranslateRequest(
    val text: String,
    val target_language: String
)
