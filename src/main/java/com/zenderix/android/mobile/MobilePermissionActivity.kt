/*
 * Carries out one permission or system-picker step named by the action extra, then closes.
 * Successful float, capture and audio steps start FloatingAssistantService with a command, the
 * request id and any projection consent. File steps answer the web page's pending file chooser,
 * and denials go to fail, which reports the message to AssistantRuntime under that id. Request
 * codes route each system screen to its handler: 10 overlay settings, 11 microphone permission, 12
 * screen sharing, 13 document picker.
 */
package com.zenderix.android.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebChromeClient
import org.json.JSONObject

class MobilePermissionActivity : Activity() {
    private lateinit var action: String
    private lateinit var id: String
    private lateinit var data: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        action = intent.getStringExtra("action").orEmpty()
        id = intent.getStringExtra("id").orEmpty()
        data = JSONObject(intent.getStringExtra("payload") ?: "{}")
        // After recreation the earlier request is still outstanding, so it is not started again;
        // its answer arrives through the result callbacks.
        if (savedInstanceState != null) return
        when (action) {
            "float" -> if (Settings.canDrawOverlays(this)) completeFloat() else startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), 10)
            "file" -> {
                val accept = data.optString("accept")
                // Only a pure image accept list narrows the picker; anything else opens all types
                val type = if ("audio" !in accept && "video" !in accept && "image" in accept) "image/*" else "*/*"
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), 13)
            }
            "capture" -> requestProjection()
            "recordStart" -> if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startAudio() else requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 11)
            else -> finish()
        }
    }

    private fun requestProjection() {
        // The Android 10 check applies only on the recordStart path, where projection is used for
        // other apps' audio; capture goes straight to the consent prompt.
        if (action == "recordStart" && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            fail("Other-app audio requires Android 10 or newer. Choose Microphone or upload a recording.")
            return
        }
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(manager.createScreenCaptureIntent(), 12)
    }

    private fun completeFloat() {
        // The settings screen returns no useful result code, so the overlay permission is checked
        // again when this runs for request 10.
        if (!Settings.canDrawOverlays(this)) {
            fail("Allow Display over other apps to float Èsì.")
            return
        }
        sendService("float")
        finish()
    }

    private fun startAudio() {
        if (data.optString("source") == "microphone") {
            sendService("microphone")
            finish()
        } else {
            requestProjection()
        }
    }

    private fun sendService(command: String, code: Int = 0, result: Intent? = null) {
        // float and microphone use the default code 0 and no result Intent; capture and playback
        // forward the projection consent.
        startForegroundService(
            Intent(this, FloatingAssistantService::class.java)
                .putExtra("action", command)
                .putExtra("id", id)
                .putExtra("resultCode", code)
                .putExtra("result", result)
        )
    }

    private fun fail(message: String) {
        AssistantRuntime.result(id, null, message)
        finish()
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10 -> completeFloat()
            // capture keeps its name, while recordStart, the only other action that reaches
            // request 12, becomes playback.
            12 -> if (resultCode == RESULT_OK && data != null) {
                sendService(if (action == "capture") "capture" else "playback", resultCode, data)
                finish()
            } else fail("Screen or audio sharing was cancelled.")
            13 -> {
                // parseResult yields null on cancellation, so the page's chooser is still
                // answered, and clearing it keeps a later result from reusing a spent callback.
                AssistantRuntime.chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                AssistantRuntime.chooser = null
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 11) {
            // An empty grant array, as with an interrupted request, counts as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startAudio() else fail("Microphone permission is required to record audio.")
        }
    }
}
