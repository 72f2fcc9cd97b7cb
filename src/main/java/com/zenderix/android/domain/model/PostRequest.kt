/*
 * Serializable body whose post_text property name is the serialized key.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PostRequest(val post_text: String)
