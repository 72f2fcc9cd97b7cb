/*
 * Serializable body for the transcribe call, holding the audio string and its format, which is m4a
 * unless given.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioRequest(val audio_base64: String, val format: String = "m4a")
