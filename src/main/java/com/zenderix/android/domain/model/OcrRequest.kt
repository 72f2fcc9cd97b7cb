/*
 * Serializable request body with a single image_data_url string, serialized under that exact key.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OcrRequest(
    val image_data_url: String
)
