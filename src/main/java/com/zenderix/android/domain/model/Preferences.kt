/*
 * Serializable settings; every field has a default, used when its key is absent.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Preferences(
    val language: String = "pidgin",
    val tone: String = "humorous",
    val use_cultural_references: Boolean = true
)
