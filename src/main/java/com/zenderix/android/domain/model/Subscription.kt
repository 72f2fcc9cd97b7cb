/*
 * Serializable subscription state holding plan and status text, with optional expiry and trial
 * count.
 */
package com.zenderix.android.domain.model

import kotlinx.serialization.Serializable

/**
 * If expires_at is absent when decoding, it becomes null, and a missing trial count becomes 0.
 */
@Serializable
data class Subscription(
    val plan: String,
    val status: String,
    val expires_at: String? = null,
    val trial_generations_remaining: Int = 0,
)
