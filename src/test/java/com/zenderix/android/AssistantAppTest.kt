/*
 * Drives the app end to end under Robolectric: each test launches MainActivity, and a
 * MockWebServer answers its HTTP calls. Answers come from a route map keyed by method and path,
 * and each test fills it through answer before the app makes the calls. start hands the server's
 * address to the app through the esi.backend system property, so it must run before launch.
 * Helpers wrap Compose lookups, take recorded requests in arrival order to check their bodies and
 * headers, and read the stored session from the "session" shared preferences. Seeding that store
 * before launch starts the app already signed in.
 */
package com.zenderix.android

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenderix.android.feature.assistant.AssistantViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The native app's jobs, through MainActivity as the app starts it, against MockWebServer. */
@RunWith(AndroidJUnit4::class)
class AssistantAppTest {
    /**
     * The rule launches no activity itself; it attaches to whatever ActivityScenario the test
     * starts through launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * Keys look like "POST /api/suggest/". A later answer for the same key replaces the earlier
     * one, which tests use to change a reply mid-test.
     */
    private val answers = mutableMapOf<String, MockResponse>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Only set once a test calls launch, so stop checks isInitialized before closing.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Any route a test has not answered gets a 404 rather than no reply.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers["${request.method} ${request.path}"] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("esi.backend", server.url("/").toString())
    }

    @After
    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
        // Clearing the property keeps this test's server address from reaching later tests in the
        // same JVM.
        System.clearProperty("esi.backend")
    }

    private fun answer(route: String, body: String, code: Int = 200) {
        answers[route] = MockResponse().setResponseCode(code).setBody(body)
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * waitUntil throws once 5 seconds pass without a match. With substring false, the text must
     * match a node's whole text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).tap()

    /** Scrolls the node into view first where it sits in a scrolling list, as a person would. */
    private fun SemanticsNodeInteraction.tap() {
        // performScrollTo fails on a node with no scrollable ancestor, so scrolling happens only
        // when one exists.
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
        performClick()
    }
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    /**
     * Requests are taken in the order they arrived. takeRequest gives null after 5 seconds, and
     * the !! turns that into a test failure.
     */
    private fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!
    /**
     * Gives the raw JSON stored at sign-in, or null once the session is forgotten.
     */
    private fun stored() = app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("session", null)

    /** Starts with a remembered session, as a restart after "Remember me" would. */
    private fun signedIn() {
        // commit writes synchronously, so the session is in place before the activity starts and
        // reads it.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session", SESSION).commit()
        answer("GET /api/user/preferences", """{"language":"yoruba","tone":"formal"}""")
        launch()
        waitFor("Language: Yoruba")
        // The first request is the preferences GET, carrying the access_token from SESSION
        // ("t0ken") as a bearer token.
        assertEquals("Bearer t0ken", request().getHeader("Authorization"))
    }

    /** Generates replies and gives the preferences and suggestion requests' bodies. */
    private fun generated(): Pair<String, String> {
        answer("POST /api/user/preferences", """{"language":"yoruba","tone":"formal"}""")
        answer("POST /api/suggest/", """{"suggestions":[{"text":"First reply","tone":"formal","language":"yoruba"},{"text":"Best reply","tone":"formal","language":"yoruba","recommended":true}]}""")
        type("Your message", "Big match tonight")
        click("Generate replies")
        waitFor("Best reply")
        // The pair's two request() calls run left to right, so the first body is the preferences
        // POST and the second is the suggestion POST. This relies on the app saving preferences
        // before asking for replies.
        return request().body.readUtf8() to request().body.readUtf8()
    }

    @Test
    fun startWithoutSessionShowsSignIn() {
        launch()
        waitFor("Sign in with your email and password")
        // Without a stored session, the app must not call the server at start.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun startRestoresRememberedSessionAndItsPreferences() {
        signedIn()
        // SESSION stores english and bold, but the preferences GET returns yoruba and formal.
        // Seeing "Tone: Formal" shows that the server's preferences win over the stored ones.
        compose.onNodeWithText("adaeze").assertExists()
        compose.onNodeWithText("Tone: Formal").assertExists()
    }

    @Test
    fun signInShowsUserAndRemembersSession() {
        answer("POST /api/auth/login", SESSION)
        launch()
        waitFor("Sign in")
        // The spaces around the email are expected to be trimmed away, as the body asserted below
        // shows.
        type("Email", " ada@esi.ng ")
        type("Password", "Secret-pass1!")
        click("Sign in")
        waitFor("adaeze")
        waitFor("You're signed in.")
        assertEquals("""{"email":"ada@esi.ng","password":"Secret-pass1!","remember_me":true}""", request().body.readUtf8())
        // The stored session is exactly the login response body.
        assertEquals(SESSION, stored())
    }

    private fun createAccount() {
        launch()
        waitFor("Create account")
        click("Create account")
        type("Username", "adaeze")
        type("Email", "ada@esi.ng")
        type("Password", "Secret-pass1!")
        // After the form opens, "Create account" appears on more than one node, so the first match
        // in node order is tapped.
        compose.onAllNodesWithText("Create account")[0].tap()
    }

    @Test
    fun createAccountRegistersThenSignsIn() {
        answer("POST /api/auth/register", """{"id":1,"email":"ada@esi.ng","username":"adaeze"}""")
        answer("POST /api/auth/login", SESSION)
        createAccount()
        waitFor("You're signed in.")
        val register = request()
        assertEquals("/api/auth/register", register.path)
        assertEquals("""{"username":"adaeze","email":"ada@esi.ng","password":"Secret-pass1!"}""", register.body.readUtf8())
        // Sign-in follows a successful registration as a second request.
        assertEquals("/api/auth/login", request().path)
    }

    @Test
    fun failedRegistrationShowsDetailAndNeverSignsIn() {
        answer("POST /api/auth/register", """{"detail":"That email is already registered."}""", 400)
        createAccount()
        waitFor("That email is already registered.")
        assertEquals("/api/auth/register", request().path)
        // Exactly one request was made, so a rejected registration never goes on to log in.
        assertEquals(1, server.requestCount)
        assertNull(stored())
    }

    @Test
    fun signOutForgetsSession() {
        signedIn()
        click("Sign out")
        waitFor("You're signed out.")
        waitFor("Sign in with your email and password")
        assertNull(stored())
    }

    @Test
    fun unauthorizedSignsOutWithServerMessage() {
        // Like signedIn, except that the preferences call is answered with 401 and its detail
        // text.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session", SESSION).commit()
        answer("GET /api/user/preferences", """{"detail":"Token expired."}""", 401)
        launch()
        waitFor("Token expired.")
        waitFor("Sign in with your email and password")
        assertNull(stored())
    }

    @Test
    fun errorsWithoutDetailOrServerGivePlainSentences() {
        // An HTML body with no detail field and a 500 status must give the generic server
        // sentence.
        answer("POST /api/auth/login", "<html>oops</html>", 500)
        launch()
        waitFor("Sign in")
        type("Email", "ada@esi.ng")
        type("Password", "Secret-pass1!")
        click("Sign in")
        waitFor("The server had a problem. Try again shortly.")
        // With the server gone, the same tap fails to connect and gives the connection sentence
        // instead.
        server.shutdown()
        click("Sign in")
        waitFor("Couldn't reach Èsì. Check your connection and try again.")
    }

    @Test
    fun pickedLanguageAndToneAreSavedOnGenerate() {
        signedIn()
        click("Language: Yoruba")
        // Searching "pidg" leaves Nigerian Pidgin and hides Igbo. Tapping that entry selects the
        // key "pidgin", which then appears in the saved preferences body.
        type("Search", "pidg")
        compose.onNodeWithText("Igbo").assertDoesNotExist()
        click("Nigerian Pidgin")
        click("Tone: Formal")
        click("Bold")
        assertEquals("""{"language":"pidgin","tone":"bold","use_cultural_references":true}""", generated().first)
    }

    @Test
    fun generateSavesPreferencesThenShowsReplies() {
        signedIn()
        // The suggestion request carries only the message text.
        assertEquals("""{"post_text":"Big match tonight"}""", generated().second)
        // The reply with "recommended":true is marked Recommended, and the other reply is still
        // listed.
        compose.onNodeWithText("Recommended").assertExists()
        compose.onNodeWithText("First reply").assertExists()
        waitFor("Your replies are ready.")
    }

    @Test
    fun failedGenerateLeavesNoStaleReplies() {
        signedIn()
        generated()
        // Replacing the route makes the next generation fail with 402 and a detail. The replies
        // from the first run must then disappear.
        answer("POST /api/suggest/", """{"detail":"Your free trial is used up."}""", 402)
        click("Generate replies")
        waitFor("Your free trial is used up.")
        compose.onNodeWithText("Best reply").assertDoesNotExist()
    }

    @Test
    fun copyAndShareReply() {
        signedIn()
        generated()
        // Index 1 is the second reply's button, which belongs to "Best reply" in the order the
        // server listed them.
        compose.onAllNodesWithText("Copy")[1].tap()
        assertEquals("Best reply", clipboard.primaryClip!!.getItemAt(0).text)
        compose.onAllNodesWithText("Share")[1].tap()
        // Sharing goes through a chooser intent that wraps the ACTION_SEND intent holding the
        // reply text.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs but still reads the wrapped
        // intent.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Best reply", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun translateShowsDialogUntilClosed() {
        signedIn()
        answer("POST /api/suggest/translate", """{"translation":"Bonsoir","target_language":"french"}""")
        // The translation target starts at English, and the picker switches it to French.
        click("Translate to: English")
        click("French")
        type("Your message", "Good evening")
        click("Translate")
        waitFor("Bonsoir")
        assertEquals("""{"text":"Good evening","target_language":"french"}""", request().body.readUtf8())
        compose.onNodeWithText("French").assertExists()
        click("Close")
        // The translation disappears only after Close, so this waits for it to be gone rather than
        // checking at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Bonsoir").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun historyListsRepliesWithLanguageAndDate() {
        signedIn()
        answer("GET /api/suggest/history", """[{"id":3,"text":"Old reply","language":"hausa","tone":"bold","created_at":"2026-12-16T10:00:00Z"}]""")
        click("History")
        click("Refresh history")
        // The history line joins the language's display name with created_at, shown as received.
        waitFor("Hausa · 2026-12-16T10:00:00Z")
        compose.onNodeWithText("Old reply").assertExists()
        // An empty list on the next refresh replaces the rows with the empty-history sentence.
        answer("GET /api/suggest/history", "[]")
        click("Refresh history")
        waitFor("No replies in the last seven days.")
    }

    @Test
    fun subscriptionShowsPlan() {
        signedIn()
        answer("GET /api/payment/subscription", """{"plan":"free","status":"trial","expires_at":"2027-01-01","trial_generations_remaining":3}""")
        click("Subscription")
        click("Refresh subscription")
        // Plan and status are shown by display name, joined by " · ".
        waitFor("Free · trial")
        compose.onNodeWithText("Expires: 2027-01-01").assertExists()
        compose.onNodeWithText("Free generations remaining: 3").assertExists()
    }

    @Test
    fun recordAsksForMicrophoneThenTranscribes() {
        signedIn()
        click("Record voice to text")
        // onActivity runs on the main thread. The test reads the permission request Robolectric
        // recorded, grants it, and delivers the result as the system would.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Microphone is recording · up to 60 seconds")
        val audio = byteArrayOf(0, 1, 2, 3)
        // The app's recording file lives in cacheDir, named from "voice", and single fails unless
        // exactly one exists. Writing known bytes lets the upload be predicted: 0,1,2,3 encode as
        // "AAECAw==".
        app.cacheDir.listFiles()!!.single { it.name.startsWith("voice") }.writeBytes(audio)
        answer("POST /api/audio/transcribe", """{"text":"Na so e be"}""")
        click("Stop and transcribe")
        waitFor("Transcript ready. Tap Paste transcript, then Generate replies.")
        assertEquals("""{"audio_base64":"${Base64.encodeToString(audio, Base64.NO_WRAP)}","format":"m4a"}""", request().body.readUtf8())
        click("Use recorded text")
        // The transcript now shows both where it was reported and in the message field.
        compose.onAllNodesWithText("Na so e be").assertCountEquals(2)
        // The recording file is deleted once the transcript arrives.
        assertFalse(app.cacheDir.listFiles()!!.any { it.name.startsWith("voice") })
    }

    @Test
    fun cancelledRecordingSendsNothing() {
        // Granting first skips the permission prompt, so recording starts at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signedIn()
        click("Record voice to text")
        click("Cancel")
        waitFor("Record voice to text")
        // The one request is the preferences GET from sign-in; cancelling uploads nothing.
        assertEquals(1, server.requestCount)
        assertFalse(app.cacheDir.listFiles()!!.any { it.name.startsWith("voice") })
    }

    @Test
    fun emptyTranscriptSaysNoSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signedIn()
        // An empty transcript gives the no-speech sentence, and no button to use the text.
        answer("POST /api/audio/transcribe", """{"text":""}""")
        click("Record voice to text")
        click("Stop and transcribe")
        waitFor("No speech was detected. Check your microphone and try again.")
        compose.onNodeWithText("Use recorded text").assertDoesNotExist()
    }

    @Test
    fun pastePutsClipboardIntoMessage() {
        signedIn()
        clipboard.setPrimaryClip(ClipData.newPlainText("post", "Check this post"))
        click("Paste")
        compose.onNodeWithText("Check this post").assertExists()
    }

    @Test
    fun sharedImageIsReadIntoMessage() {
        val image = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        answer("POST /api/ocr/", """{"text":"Text from the picture"}""")
        signedInWith(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)))
        waitFor("Text is ready. Review it before generating.")
        compose.onNodeWithText("Text from the picture").assertExists()
        // Requests are skipped until the OCR one arrives, since the preferences GET is also in the
        // queue. A 1-second timeout gives null, which ends the sequence, and first then throws.
        val ocr = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.first { it.path == "/api/ocr/" }
        // The bytes 9,8,7 encode as "CQgH". The data URL's type follows the shared intent's
        // image/png.
        assertEquals("""{"image_data_url":"data:image/png;base64,${Base64.encodeToString(byteArrayOf(9, 8, 7), Base64.NO_WRAP)}"}""", ocr.body.readUtf8())
    }

    @Test
    fun emptyImageTextAndBusyActionsAreHandled() {
        val image = File(app.cacheDir, "blank.png").apply { writeBytes(byteArrayOf(1)) }
        // The 500ms body delay keeps the image read in progress long enough to try another action
        // meanwhile.
        answers["POST /api/ocr/"] = MockResponse().setBody("""{"text":""}""").setBodyDelay(500, TimeUnit.MILLISECONDS)
        signedInWith(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)))
        waitFor("Reading the image…")
        // Asks the shared ViewModel for history directly while the image is still being read.
        scenario.onActivity { ViewModelProvider(it)[AssistantViewModel::class.java].history() }
        waitFor("No readable text found.")
        // takeRequest with a zero timeout gives null as soon as the queue is empty, ending the
        // sequence. This checks that no history request was sent while the app was busy.
        assertFalse(generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.any { it.path == "/api/suggest/history" })
    }

    private fun signedInWith(intent: Intent) {
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session", SESSION).commit()
        answer("GET /api/user/preferences", """{"language":"yoruba","tone":"formal"}""")
        launch(intent)
    }

    private companion object {
        /**
         * The stored preferences here (english, bold) differ from those the preferences GET
         * returns, so tests can tell which source the screen shows.
         */
        const val SESSION = """{"access_token":"t0ken","user":{"id":7,"email":"ada@esi.ng","username":"adaeze","preferences":{"language":"english","tone":"bold","use_cultural_references":true}}}"""
    }
}
