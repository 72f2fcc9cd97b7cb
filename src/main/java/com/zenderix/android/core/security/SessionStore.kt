package com.zenderix.android.core.security

import android.content.Context
import com.zenderix.android.domain.model.Session
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Holds the signed-in session. A remembered one is also kept as JSON in private preferences, so
 * restore finds it after a restart; an unremembered one lives only in memory.
 */
@Singleton
class SessionStore @Inject constructor(@ApplicationContext context: Context, private val json: Json) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private var session: Session? = null

    val token: String? get() = session?.access_token

    fun restore(): Session? {
        if (session == null) session = preferences.getString(KEY, null)?.let { json.decodeFromString<Session>(it) }
        return session
    }

    fun save(session: Session, remember: Boolean) {
        this.session = session
        preferences.edit().apply { if (remember) putString(KEY, json.encodeToString(session)) else remove(KEY) }.apply()
    }

    fun clear() {
        session = null
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "session"
    }
}
