/*
 * Keeps the screen's state in one AssistantState held by a StateFlow. Each user action that needs
 * the repository goes through run, which sets busy and a progress message, launches the work in
 * viewModelScope, shows the returned text as the message and then clears busy. On creation it
 * restores any saved session and loads preferences, with starting staying true until that ends;
 * run ignores calls while starting or busy. Errors go to handle, which on an HTTP 401 signs out
 * and resets the state.
 */
package com.zenderix.android.feature.assistant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenderix.android.core.network.userMessage
import com.zenderix.android.data.repository.AssistantRepository
import com.zenderix.android.domain.model.Preferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AssistantViewModel @Inject constructor(private val repository: AssistantRepository) : ViewModel() {
    private val mutable = MutableStateFlow(AssistantState())
    val state: StateFlow<AssistantState> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                val session = repository.restore()
                if (session != null) {
                    // The user's stored preferences are applied first, or defaults when they are
                    // null. The repository's preferences then replace them; if that second call
                    // throws, the first values stay and handle reports the error.
                    mutable.update { it.copy(user = session.user, preferences = session.user.preferences ?: Preferences()) }
                    mutable.update { it.copy(preferences = repository.preferences()) }
                }
            } catch (e: CancellationException) {
                // Cancellation must keep propagating.
                throw e
            } catch (e: Exception) {
                handle(e)
            } finally {
                // Cleared in finally, so a failed restore still lets run accept work.
                mutable.update { it.copy(starting = false) }
            }
        }
    }

    fun text(value: String) {
        // Edits are ignored while a request runs. Input is capped at 12,000 characters, so a
        // 15,000-character paste keeps only its first 12,000.
        if (!state.value.busy) mutable.update { it.copy(text = value.take(12_000)) }
    }
    fun language(value: String) = mutable.update { it.copy(preferences = it.preferences.copy(language = value)) }
    fun tone(value: String) = mutable.update { it.copy(preferences = it.preferences.copy(tone = value)) }
    fun target(value: String) = mutable.update { it.copy(target = value) }
    fun message(value: String) = mutable.update { it.copy(message = value) }
    fun dismissTranslation() = mutable.update { it.copy(translation = null) }

    fun login(email: String, password: String, remember: Boolean, username: String? = null) = run("Signing in…") {
        val session = repository.login(email, password, remember, username)
        mutable.update { it.copy(user = session.user, preferences = session.user.preferences ?: Preferences()) }
        "You're signed in."
    }

    fun signOut() = run("") {
        repository.signOut()
        // The whole state is replaced by a fresh one with busy set to true. The finally block in
        // run then clears busy, which leaves a clean state showing the sign-out message.
        mutable.value = AssistantState(starting = false, busy = true)
        "You're signed out."
    }

    fun generate() {
        // The snapshot is taken before run, so the request uses the text and preferences from the
        // moment of the tap.
        val current = state.value
        if (current.text.isBlank()) return message("Enter a post or message first.")
        run("Finding the right words…") {
            // Old replies are cleared before the call, so a failed generation shows no stale
            // results.
            mutable.update { it.copy(replies = emptyList()) }
            val replies = repository.generate(current.text.trim(), current.preferences)
            mutable.update { it.copy(replies = replies) }
            "Your replies are ready."
        }
    }

    fun translate() {
        val current = state.value
        if (current.text.isBlank()) return message("Enter text to translate first.")
        run("Translating…") {
            val result = repository.translate(current.text.trim(), current.target)
            mutable.update { it.copy(translation = result) }
            "Translation ready."
        }
    }
    fun history() = run("Loading recent replies…") {
        val result = repository.history(); mutable.update { it.copy(history = result) }
        if (result.isEmpty()) "No replies in the last seven days." else "History refreshed."
    }
    fun subscription() = run("Checking your plan…") {
        val plan = repository.subscription()
        mutable.update { it.copy(subscription = plan) }
        "Plan refreshed."
    }
    fun transcribe(audio: String) = run("Transcribing your recording…") {
        val result = repository.transcribe(audio)
        mutable.update { it.copy(transcript = result.text) }
        if (result.text.isBlank()) "No speech was detected. Check your microphone and try again." else "Transcript ready. Tap Paste transcript, then Generate replies."
    }
    fun pasteTranscript() {
        if (state.value.transcript.isNotBlank()) { text(state.value.transcript); message("Text pasted. Review it, then generate your comment.") }
    }

    fun recognize(image: String) = run("Reading the image…") {
        val result = repository.ocr(image)
        mutable.update { it.copy(text = result) }
        if (result.isBlank()) "No readable text found." else "Text is ready. Review it before generating."
    }

    private fun run(initial: String, block: suspend () -> String) {
        // A tap made while a request or the startup restore is running is dropped without any
        // message.
        if (state.value.busy || state.value.starting) return
        // signOut passes an empty string, so no progress text shows while it runs.
        mutable.update { it.copy(busy = true, message = initial) }
        viewModelScope.launch {
            try {
                // The block returns the success text, which replaces the progress message. On an
                // exception, handle sets the message instead.
                message(block())
            } catch (e: CancellationException) {
                // Cancellation must keep propagating.
                throw e
            } catch (e: Exception) {
                handle(e)
            } finally {
                // Runs after success, failure or cancellation, so busy never stays set.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun handle(error: Exception) {
        // On a 401 the repository session is ended first. The state is then rebuilt with starting
        // false, so run accepts new work. Any other error only sets the message from userMessage.
        if (error is HttpException && error.code() == 401) repository.signOut()
        if (error is HttpException && error.code() == 401) {
            mutable.value = AssistantState(starting = false)
            message(error.userMessage())
        } else message(error.userMessage())
    }
}
