/*
 * Serializable holder for recognized text, carried as one text field.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OcrResult(val text: String)
