/*
 * Bundles everything the assistant feature shows into one immutable value; a fresh instance has
 * starting set to true, busy false, empty texts and lists, no user, translation or subscription,
 * and target set to english.
 */
package com.zenderix.android.feature.assistant

import com.zenderix.android.domain.model.HistoryItem
import com.zenderix.android.domain.model.Preferences
import com.zenderix.android.domain.model.Reply
import com.zenderix.android.domain.model.Subscription
import com.zenderix.android.domain.model.Translation
import com.zenderix.android.domain.model.User

data class AssistantState(
    val starting: Boolean = true,
    val user: User? = null,
    val busy: Boolean = false,
    val message: String = "",
    val text: String = "",
    val preferences: Preferences = Preferences(),
    val target: String = "english",
    val replies: List<Reply> = emptyList(),
    val translation: Translation? = null,
    val history: List<HistoryItem> = emptyList(),
    val transcript: String = "",
    val subscription: Subscription? = null
)
