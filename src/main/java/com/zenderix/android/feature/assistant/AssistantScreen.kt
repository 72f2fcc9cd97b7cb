/*
 * Draws one scrolling Compose screen that shows either a sign-in and registration form or the
 * signed-in assistant workspace, depending on state.user and state.starting. Display data comes
 * from AssistantState. Edits to the message, language, tone and target, and the translate,
 * generate, history and subscription actions, go straight to AssistantViewModel method references.
 * Login, recording, pasting, copying and sharing go through the caller's lambdas. Form fields, the
 * registration toggle and the panel open flags are local UI state, and a translation result
 * appears as a dialog drawn outside the scrolling column.
 */
package com.zenderix.android.feature.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.zenderix.android.R
import com.zenderix.android.domain.model.Choices
import com.zenderix.android.ui.components.SearchPicker

@Composable
fun AssistantScreen(
    state: AssistantState,
    model: AssistantViewModel,
    signingIn: Boolean,
    recording: Boolean,
    onRecord: () -> Unit,
    onCancelRecording: () -> Unit,
    onLogin: (String, String, Boolean, String?) -> Unit,
    onLogout: () -> Unit,
    onPaste: () -> Unit,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
) {
    // Email and username use rememberSaveable, so they survive configuration changes. The password
    // uses plain remember, so it is never put into saved instance state and is lost when the
    // activity is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var registering by rememberSaveable { mutableStateOf(false) }
    // Drop the typed password once a user is signed in.
    LaunchedEffect(state.user?.id) {
        // The effect is keyed on the user id, so it runs again whenever the id changes, including
        // a change to null. The password is cleared only when a user is present.
        if (state.user != null) password = ""
    }
    // This combines the view model's own flags with the caller's signingIn and recording flags.
    // Most controls are disabled whenever any one of the four is true.
    val busy = state.busy || signingIn || state.starting || recording
    // This starts checked and is passed to onLogin as the third argument.
    var remember by rememberSaveable { mutableStateOf(true) }
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    var billingOpen by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Image(
            painter = painterResource(R.drawable.esi_logo),
            contentDescription = "ÈSÌ",
            modifier = Modifier
                .width(120.dp)
                .height(56.dp)
        )
        Text("Your voice. A little more spark.")
        // Recording is left out of this check, so recording on its own shows no progress bar.
        if (state.busy || state.starting || signingIn) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The polite live region lets accessibility services announce a new message without
        // interrupting speech that is already in progress.
        if (state.message.isNotEmpty()) {
            Text(
                state.message,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The else branch also runs during start-up. While state.starting is true and no user
        // exists, state.user?.let renders nothing, so only the logo, tagline, progress bar,
        // message and footer show.
        if (!state.starting && state.user == null) {
            Text("Welcome to Èsì", style = MaterialTheme.typography.headlineSmall)
            Text(
                if (registering) "Create your account" else "Sign in with your email and password",
            )
            // The username field only appears in registration mode. Its value is kept when the
            // user switches back to sign-in, but it is not sent in that mode.
            if (registering) {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    enabled = !busy,
                    label = { Text("Username") },
                )
            }
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                enabled = !busy,
                label = { Text("Email") },
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                enabled = !busy,
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // The password rule is only displayed here. Nothing on this screen checks it.
            if (registering) {
                Text("Use at least 12 characters with uppercase, lowercase, a number and a symbol.")
            }
            Row {
                Checkbox(
                    checked = remember,
                    onCheckedChange = { remember = it },
                    enabled = !busy,
                )
                Text(
                    "Remember me",
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // A null fourth argument marks a sign-in, and a non-null one marks a registration.
            // Email and username are trimmed but the password is sent exactly as typed, so a
            // username typed as " ana " is sent as "ana".
            Button(
                onClick = {
                    onLogin(
                        email.trim(),
                        password,
                        remember,
                        if (registering) username.trim() else null,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && email.isNotBlank() && password.isNotBlank() &&
                    (!registering || username.isNotBlank()),
            ) {
                Text(if (registering) "Create account" else "Sign in")
            }
            // Switching modes keeps the email and password already typed.
            TextButton(
                onClick = { registering = !registering },
                enabled = !busy,
            ) {
                Text(
                    if (registering) "Already have an account? Sign in" else "Create account",
                )
            }
        } else {
            state.user?.let { user ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The weight lets the username fill the remaining width, which keeps the Sign
                    // out button at the right edge.
                    Text(user.username, modifier = Modifier.weight(1f).padding(top = 12.dp))
                    TextButton(
                        onClick = onLogout,
                        enabled = !busy,
                    ) {
                        Text("Sign out")
                    }
                }
                // This toggle is not tied to busy, so the panel can be opened or closed while work
                // is running.
                OutlinedButton(
                    onClick = { billingOpen = !billingOpen },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Subscription")
                }
                if (billingOpen) {
                    // If no subscription is loaded yet, only the refresh button shows inside the
                    // open panel.
                    state.subscription?.let { subscription ->
                        val planLabel = subscription.plan
                            .replaceFirstChar { it.titlecase() }
                        Text("$planLabel · ${subscription.status}")
                        // The expiry line is left out when expires_at is null, and it is otherwise
                        // shown as stored.
                        subscription.expires_at?.let {
                            Text(
                                "Expires: $it",
                            )
                        }
                        Text(
                            "Free generations remaining: " +
                                "${subscription.trial_generations_remaining}",
                        )
                    }
                    TextButton(
                        onClick = model::subscription,
                        enabled = !busy,
                    ) {
                        Text("Refresh subscription")
                    }
                }
                // Each change is handed to the view model at once through a method reference. The
                // picker shows whatever comes back in state.preferences.
                SearchPicker("Language", state.preferences.language, Choices.languages, !busy, model::language)
                SearchPicker("Tone", state.preferences.tone, Choices.tones, !busy, model::tone)
                Text(
                    "Language and tone are saved to your account when you generate.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // This button checks only state.busy, not the combined busy, because recording is
                // part of busy and this same button must stay enabled to stop a recording. Signing
                // in and starting do not disable it either.
                OutlinedButton(
                    onClick = onRecord,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { Text(if (recording) "Stop and transcribe" else "Record voice to text") }
                if (recording) {
                    Text("Microphone is recording · up to 60 seconds", color = MaterialTheme.colorScheme.error)
                    // Cancel has no enabled guard, so a recording can always be abandoned while it
                    // is showing.
                    TextButton(onClick = onCancelRecording) {
                        Text("Cancel")
                    }
                }
                // The recorded-text block is hidden while the transcript is blank. The transcript
                // is selectable, so it can be copied by hand.
                if (state.transcript.isNotBlank()) {
                    Text(
                        "Recorded text",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    SelectionContainer { Text(state.transcript) }
                    TextButton(
                        onClick = model::pasteTranscript,
                        enabled = !busy,
                    ) {
                        Text("Use recorded text")
                    }
                }
                // The field is controlled by state.text. Each keystroke goes to model::text, and
                // the field shows only what returns in state. It keeps a height of between 5 and
                // 10 lines.
                OutlinedTextField(
                    value = state.text,
                    onValueChange = model::text,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Your message") },
                    maxLines = 10,
                    minLines = 5,
                )
                // The screen never reads the clipboard itself. Pasting is left entirely to the
                // caller's onPaste.
                TextButton(
                    onClick = onPaste,
                    enabled = !busy,
                ) {
                    Text("Paste")
                }
                SearchPicker(
                    "Translate to",
                    state.target,
                    Choices.languages,
                    !busy,
                    model::target,
                    false,
                )
                // Translate and Generate share the same guard: neither works while anything is
                // busy or while the message is blank.
                OutlinedButton(
                    onClick = model::translate,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && state.text.isNotBlank(),
                ) {
                    Text("Translate")
                }
                Button(
                    onClick = model::generate,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && state.text.isNotBlank(),
                ) {
                    Text("Generate replies")
                }
                // Each card's copy and share lambdas capture that reply's own text. Only replies
                // flagged as recommended get the label.
                state.replies.forEach { reply ->
                    ReplyCard(
                        reply.text,
                        reply.recommended,
                        { onCopy(reply.text) },
                        { onShare(reply.text) },
                    )
                }
                OutlinedButton(
                    onClick = { historyOpen = !historyOpen },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("History")
                }
                if (historyOpen) {
                    TextButton(
                        onClick = model::history,
                        enabled = !busy,
                    ) {
                        Text("Refresh history")
                    }
                    // Language codes are looked up in Choices.languages. When a code has no entry,
                    // the raw code is shown instead.
                    state.history.forEach { item ->
                        val languageLabel = Choices.languages[item.language] ?: item.language
                        Text(
                            "$languageLabel · ${item.created_at}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // History entries are never marked as recommended.
                        ReplyCard(item.text, false, { onCopy(item.text) }, { onShare(item.text) })
                    }
                }
            }
        }
        // The footer sits outside the if/else, so it shows in both the signed-out and signed-in
        // layouts.
        Text("Made for the way you talk.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // The dialog is drawn outside the Column, so the scrolling layout does not affect it. It stays
    // up for as long as state.translation is non-null. Tapping outside and pressing Close both
    // call dismissTranslation.
    state.translation?.let { translation ->
        AlertDialog(
            onDismissRequest = model::dismissTranslation,
            confirmButton = {
                TextButton(onClick = model::dismissTranslation) {
                    Text("Close")
                }
            },
            title = { Text("Translation") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This uses the same lookup with a raw-code fallback as the history labels.
                    Text(Choices.languages[translation.target_language] ?: translation.target_language)
                    SelectionContainer { Text(translation.translation) }
                }
            },
        )
    }
}

/**
 * A stateless card shared by the current replies and the history entries. The caller binds the
 * copy and share callbacks to the text before passing them in, so the card never passes the text
 * back itself.
 */
@Composable
private fun ReplyCard(
    text: String,
    recommended: Boolean,
    onCopy: () -> Unit,
    onShare: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (recommended) {
                Text(
                    "Recommended",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The text is selectable as well as having the Copy and Share buttons, so part of a
            // reply can be copied.
            SelectionContainer { Text(text) }
            Row {
                TextButton(onClick = onCopy) { Text("Copy") }
                TextButton(onClick = onShare) { Text("Share") }
            }
        }
    }
}
