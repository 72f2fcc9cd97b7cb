/*
 * Launches MainActivity under Robolectric with native graphics, waits for the welcome screen, and
 * saves the window as a PNG. When an email property is given, it also signs in and saves a second
 * PNG. Each screen gets up to ten seconds to appear.
 */
package com.zenderix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts the app under Robolectric against the backend in
 * -Desi.backend (stubs/backend.py), and writes the first screen to target/esi-start.png; with
 * -Desi.email and -Desi.password it also signs in and writes target/esi-signed-in.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shown("Welcome to Èsì")
            picture(scenario, "esi-start.png")
            // Without esi.email the run ends after the first picture. A missing password becomes
            // an empty string.
            val email = System.getProperty("esi.email") ?: return
            compose.onNodeWithText("Email").performTextInput(email)
            compose.onNodeWithText("Password").performTextInput(System.getProperty("esi.password").orEmpty())
            compose.onNodeWithText("Sign in").performClick()
            shown("You're signed in.")
            picture(scenario, "esi-signed-in.png")
        }
    }

    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity {
        val view = it.window.decorView
        // The bitmap takes the decor view's current size. NATIVE graphics mode is what makes draw
        // produce real pixels here.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative "target" path resolves against the working directory, which must already
        // exist or outputStream throws.
        val file = File("target", name)
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        println("Wrote ${file.absolutePath}")
    }
}
