/*
 * Turns the screens' requests into EsiApi calls and keeps the login session in SessionStore, with
 * one shared instance injected. Login saves the returned session together with the remember flag.
 * signOut only clears the store and makes no server call. Most other methods forward a single
 * request and unwrap one field of the reply.
 */
package com.zenderix.android.data.repository

import com.zenderix.android.core.security.SessionStore
import com.zenderix.android.data.remote.EsiApi
import com.zenderix.android.domain.model.AudioRequest
import com.zenderix.android.domain.model.LoginRequest
import com.zenderix.android.domain.model.OcrRequest
import com.zenderix.android.domain.model.PostRequest
import com.zenderix.android.domain.model.Preferences
import com.zenderix.android.domain.model.RegisterRequest
import com.zenderix.android.domain.model.Reply
import com.zenderix.android.domain.model.Session
import com.zenderix.android.domain.model.TranslateRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AssistantRepository @Inject constructor(private val api: EsiApi, private val sessions: SessionStore) {
    suspend fun restore() = sessions.restore()

    /**
     * A non-null username makes this a sign-up. It registers first and drops the returned User,
     * then logs in with the same email and password. If register throws, login is never tried.
     */
    suspend fun login(email: String, password: String, remember: Boolean, username: String? = null): Session {
        if (username != null) api.register(RegisterRequest(username, email, password))
        // The session is saved only after login returns, so a failed login leaves the store
        // unchanged.
        return api.login(LoginRequest(email, password, remember)).also { sessions.save(it, remember) }
    }

    suspend fun signOut() {
        sessions.clear()
    }
    suspend fun preferences() = api.preferences()

    /**
     * Preferences are posted before suggestions are requested. If saving throws, generate is never
     * called.
     */
    suspend fun generate(text: String, preferences: Preferences): List<Reply> {
        api.savePreferences(preferences)
        return api.generate(PostRequest(text)).suggestions
    }

    suspend fun translate(text: String, target: String) = api.translate(TranslateRequest(text, target))
    suspend fun history() = api.history()
    /**
     * Only the text field of the OCR reply reaches callers.
     */
    suspend fun ocr(image: String) = api.ocr(OcrRequest(image)).text
    suspend fun transcribe(audio: String) = api.transcribe(AudioRequest(audio))
    suspend fun subscription() = api.subscription()
}
