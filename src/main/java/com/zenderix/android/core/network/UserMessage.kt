package com.zenderix.android.core.network

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * The sentence to show for a failed request: the server's detail when its error body has one,
 * else a plain sentence by status.
 */
fun Exception.userMessage(): String = when (this) {
    is HttpException -> detail() ?: when (code()) {
        400, 422 -> "That request wasn't accepted. Check what you entered and try again."
        401 -> "Your session has ended. Please sign in again."
        402 -> "Your free generations are used up. Upgrade your plan to continue."
        403 -> "You don't have access to that."
        404 -> "That service isn't available right now."
        429 -> "Too many requests. Wait a moment and try again."
        in 500..599 -> "The server had a problem. Try again shortly."
        else -> "The request failed (${code()})."
    }
    is IOException -> "Couldn't reach Èsì. Check your connection and try again."
    else -> "Something went wrong. Please try again."
}

private fun HttpException.detail(): String? = runCatching {
    Json.parseToJsonElement(response()?.errorBody()?.string().orEmpty()).jsonObject["detail"]?.jsonPrimitive?.content
}.getOrNull()?.takeIf { it.isNotBlank() }
