/*
 * Exercises MobileAssistantActivity's web bridge under Robolectric. Tests call the EsiAndroid
 * JavaScript interface as the page would, then follow the intents it starts by building
 * MobilePermissionActivity and FloatingAssistantService from them. Answers to the page are checked
 * as the last script run on the WebView that AssistantRuntime holds for the whole process. Because
 * that object outlives each test, start clears its WebView, ready flag and chooser before setting
 * up a new activity. A shadow supplies FileChooserParams.parseResult so the file picker's result
 * can be turned into URIs.
 */
package com.zenderix.android.mobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenderix.android.BuildConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The mobile web assistant's jobs, started as the page (its EsiAndroid bridge) or Android would. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [MobileAssistantTest.FileChooserParamsShadow::class])
class MobileAssistantTest {
    /** Robolectric has no WebView provider behind FileChooserParams.parseResult; this does its job. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class FileChooserParamsShadow {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var assistant: ActivityController<MobileAssistantActivity>

    @Before
    fun start() {
        // The runtime is a process-wide object; each test starts it as a new process would.
        AssistantRuntime::class.java.getDeclaredField("web").apply { isAccessible = true }.set(AssistantRuntime, null)
        // Clearing ready and chooser keeps one test's loaded page or pending file callback from
        // carrying into the next.
        AssistantRuntime.ready = false
        AssistantRuntime.chooser = null
        // setup takes the activity through create, start and resume, which creates a new WebView
        // in AssistantRuntime.
        assistant = Robolectric.buildActivity(MobileAssistantActivity::class.java).setup()
    }

    private val web get() = AssistantRuntime.web
    /**
     * Only the most recent script is kept, so each check comes right after the looper is idled.
     */
    private fun script(): String? = shadowOf(web).lastEvaluatedJavascript

    private fun page(action: String, id: String, payload: String = "{}") {
        (shadowOf(web).getJavascriptInterface("EsiAndroid") as AssistantRuntime.Bridge).request(action, id, payload)
        // Idling the main looper runs the work the bridge posted, including any answer sent to the
        // page.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The MobilePermissionActivity that the page's request opened, started as Android would. */
    private fun permission(action: String, id: String): ActivityController<MobilePermissionActivity> {
        // Skips unrelated started activities until the permission one appears; first throws if
        // none was started.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == MobilePermissionActivity::class.java.name }
        assertEquals(action, intent.getStringExtra("action"))
        assertEquals(id, intent.getStringExtra("id"))
        return Robolectric.buildActivity(MobilePermissionActivity::class.java, intent).setup()
    }

    private fun service(expected: String): Intent {
        // Pops the next started service intent; the !! below fails the test when none was started.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingAssistantService::class.java.name, intent.component!!.className)
        assertEquals(expected, intent.getStringExtra("action"))
        return intent
    }

    @Test
    fun sharedTextReachesPageInputOnceLoaded() {
        // The WebView loads BuildConfig.BACKEND_URL as soon as the activity is set up.
        assertEquals(BuildConfig.BACKEND_URL, shadowOf(web).lastLoadedUrl)
        assistant.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared \"post\""))
        shadowOf(Looper.getMainLooper()).idle()
        // Until the page reports it has finished loading, shared text is not pushed into it.
        assertFalse(script().orEmpty().contains("esiSetInput"))
        shadowOf(web).webViewClient.onPageFinished(web, BuildConfig.BACKEND_URL)
        shadowOf(Looper.getMainLooper()).idle()
        // Quotes in the shared text are escaped into a JavaScript string literal. The optional
        // call skips the call when the page defines no esiSetInput.
        assertEquals("window.esiSetInput?.(\"Shared \\\"post\\\"\")", script())
        // Text selected in another app arrives as PROCESS_TEXT and takes the same path as shared
        // text.
        assistant.newIntent(Intent("android.intent.action.PROCESS_TEXT").putExtra("android.intent.extra.PROCESS_TEXT", "Selected"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiSetInput?.(\"Selected\")", script())
    }

    @Test
    fun floatPutsPageInOverlayAndDockBringsItBack() {
        ShadowSettings.setCanDrawOverlays(true)
        page("float", "f1")
        permission("float", "f1")
        val float = service("float")
        // The float intent starts the service, which moves the WebView into an overlay window.
        val controller = Robolectric.buildService(FloatingAssistantService::class.java, float).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The WebView's parent is the overlay view added to the window manager.
        val overlay = web.parent as View
        assertTrue(overlay in windows.views)
        assertTrue(FloatingAssistantService.instance!!.isFloating())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiFloating?.(true)", script())

        page("dock", "d1")
        val dock = shadowOf(app).nextStartedActivity
        assertEquals(MobileAssistantActivity::class.java.name, dock.component!!.className)
        // The dock intent is delivered to the existing activity, then a pause and resume follow as
        // when Android brings it forward.
        assistant.newIntent(dock).pause().resume()
        assertFalse(overlay in windows.views)
        assertFalse(controller.get().isFloating())
        // The WebView is back inside the activity's content root.
        assertSame(assistant.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0), web.parent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiFloating?.(false)", script())
    }

    @Test
    fun floatWithoutOverlayPermissionAnswersError() {
        ShadowSettings.setCanDrawOverlays(false)
        page("float", "f2")
        val activity = permission("float", "f2")
        // Without overlay permission, the permission activity opens the overlay settings screen
        // for a result.
        val settings = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        // Cancelling while overlay permission is still off sends an error back to the page for the
        // same id.
        shadowOf(activity.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiResult?.(\"f2\", null, \"Allow Display over other apps to float Èsì.\")", script())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun fileInputOpensPickerAndReturnsChoice() {
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/png", "image/jpeg")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, params))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("file", intent.getStringExtra("action"))
        // The accept types are joined with commas, and the payload JSON writes each slash as \/.
        assertEquals("""{"accept":"image\/png,image\/jpeg"}""", intent.getStringExtra("payload"))
        val activity = Robolectric.buildActivity(MobilePermissionActivity::class.java, intent).setup()
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        val uri = Uri.parse("content://docs/photo.png")
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), chosen!!.toList())
        // The chooser callback is cleared once the choice is delivered.
        assertNull(AssistantRuntime.chooser)
    }

    /** Robolectric gives no real MediaProjection frame, so this stops at the hand-over to the service. */
    @Test
    fun captureConsentGoesToServiceAndRefusalAnswersError() {
        page("capture", "c1")
        val activity = permission("capture", "c1")
        val consent = shadowOf(activity.get()).nextStartedActivityForResult
        // The action "granted" marks this intent so the test can see it passed to the service
        // unchanged under "result".
        val granted = Intent("granted")
        shadowOf(activity.get()).receiveResult(consent.intent, Activity.RESULT_OK, granted)
        val capture = service("capture")
        assertEquals(Activity.RESULT_OK, capture.getIntExtra("resultCode", 0))
        assertEquals("c1", capture.getStringExtra("id"))
        assertEquals("granted", capture.getParcelableExtra<Intent>("result")!!.action)

        page("capture", "c2")
        val refused = permission("capture", "c2")
        shadowOf(refused.get()).receiveResult(shadowOf(refused.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiResult?.(\"c2\", null, \"Screen or audio sharing was cancelled.\")", script())
    }

    @Test
    fun microphoneRecordingIsDeliveredOnStop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page("recordStart", "r1", """{"source":"microphone"}""")
        permission("recordStart", "r1")
        val controller = Robolectric.buildService(FloatingAssistantService::class.java, service("microphone")).create().startCommand(0, 1)
        // The service records into a cacheDir file whose name starts with "page". Writing "AAC"
        // makes the result predictable: those three bytes encode as "QUFD".
        app.cacheDir.listFiles()!!.single { it.name.startsWith("page") }.writeText("AAC")
        page("recordStop", "r1")
        // The stop intent reaches the same service as its second start command.
        controller.withIntent(service("stop")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiResult?.(\"r1\", \"data:audio\\/mp4;base64,QUFD\", null)", script())
        // The recording file is removed once its data is sent to the page.
        assertFalse(File(app.cacheDir.path).listFiles()!!.any { it.name.startsWith("page") })
    }

    @Test
    fun recordingAsksForMicrophoneAndOtherAppsAudioNeedsProjection() {
        page("recordStart", "r2", """{"source":"microphone"}""")
        val activity = permission("recordStart", "r2")
        val asked = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        // -1 is PackageManager.PERMISSION_DENIED, and a denial answers the page with the
        // microphone error.
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.esiResult?.(\"r2\", null, \"Microphone permission is required to record audio.\")", script())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the microphone granted, recording another app's audio still needs screen-sharing
        // consent, and that consent result is forwarded to the service.
        page("recordStart", "r3", """{"source":"playback"}""")
        val playback = permission("recordStart", "r3")
        val consent = shadowOf(playback.get()).nextStartedActivityForResult
        shadowOf(playback.get()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        assertEquals(Activity.RESULT_OK, service("playback").getIntExtra("resultCode", 0))
    }
}
