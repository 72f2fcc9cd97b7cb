package com.zenderix.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.zenderix.android.feature.assistant.AssistantScreen
import com.zenderix.android.feature.assistant.AssistantViewModel
import com.zenderix.android.ui.theme.EsiTheme
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    private val model: AssistantViewModel by viewModels()
    private var signingIn by mutableStateOf(false)
    private var recording by mutableStateOf(false)
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else model.message("Microphone permission is required to record audio.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EsiTheme {
                // The surface gives plain text the theme's colour on its background.
                Surface(color = MaterialTheme.colorScheme.background) {
                    val state by model.state.collectAsState()
                    AssistantScreen(
                        state = state,
                        model = model,
                        signingIn = signingIn,
                        recording = recording,
                        onRecord = { if (recording) stopRecording(transcribe = true) else record() },
                        onCancelRecording = { stopRecording(transcribe = false) },
                        onLogin = ::login,
                        onLogout = model::signOut,
                        onPaste = ::paste,
                        onCopy = ::copy,
                        onShare = ::share,
                    )
                }
            }
        }
        if (savedInstanceState == null) receiveImage(intent)
    }

    override fun onDestroy() {
        stopRecording(transcribe = false)
        super.onDestroy()
    }

    /**
     * signingIn stays true from the tap until that request ends (busy clears again).
     */
    private fun login(email: String, password: String, remember: Boolean, username: String?) {
        signingIn = true
        model.login(email, password, remember, username)
        lifecycleScope.launch {
            model.state.first { !it.busy }
            signingIn = false
        }
    }

    private fun record() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
        else microphone.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * AAC in MPEG-4 to the cache, for 60 seconds at most; at the limit it stops and transcribes.
     */
    private fun startRecording() {
        val file = File.createTempFile("voice", ".m4a", cacheDir)
        val started = runCatching {
            MediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setMaxDuration(60_000)
                setOutputFile(file.absolutePath)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording(transcribe = true)
                }
                prepare()
                start()
            }
        }
        started.onSuccess {
            recorder = it
            recordingFile = file
            recording = true
        }.onFailure {
            file.delete()
            model.message("The microphone couldn't be started.")
        }
    }

    private fun stopRecording(transcribe: Boolean) {
        val active = recorder ?: return
        recorder = null
        recording = false
        val stopped = runCatching { active.stop() }.isSuccess
        active.release()
        val file = recordingFile ?: return
        recordingFile = null
        if (transcribe && stopped) model.transcribe(Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        else if (transcribe) model.message("The recording was too short. Try again.")
        file.delete()
    }

    private fun paste() {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrEmpty()) model.message("The clipboard has no text.") else model.text(text)
    }

    private fun copy(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Èsì reply", text))
    }

    private fun share(text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    /**
     * An image shared to the app is read into a data: URL and recognized once start-up is over.
     */
    private fun receiveImage(intent: Intent) {
        val type = intent.type
        if (intent.action != Intent.ACTION_SEND || type == null || !type.startsWith("image/")) return
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return
        val bytes = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
        lifecycleScope.launch {
            model.state.first { !it.starting }
            if (bytes == null) model.message("The shared image couldn't be read.")
            else model.recognize("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }
}
