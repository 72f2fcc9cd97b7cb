/*
 * Hosts the shared assistant web view in a black full-screen container and passes shared or
 * selected text into it. Each resume docks the view back here unless the assistant is floating and
 * no new intent has arrived, in which case the task moves to the back; returnToApp separates these
 * two cases.
 */
package com.zenderix.android.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout

class MobileAssistantActivity : Activity() {
    private lateinit var holder: FrameLayout
    private var returnToApp = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        holder = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Padding by the system window insets keeps the web view clear of the status and
        // navigation bars.
        holder.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
            insets
        }
        setContentView(holder)
        AssistantRuntime.initialize(this)
        receive(intent)
    }

    override fun onResume() {
        super.onResume()
        // returnToApp starts true and onNewIntent sets it back to true, so only a plain return
        // while floating sends the task back instead of taking the view.
        if (!returnToApp && FloatingAssistantService.instance?.isFloating() == true) {
            moveTaskToBack(true)
            return
        }
        returnToApp = false
        FloatingAssistantService.instance?.dock()
        AssistantRuntime.attach(this, holder)
        AssistantRuntime.js("window.esiFloating?.(false)")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        returnToApp = true
        receive(intent)
    }

    private fun receive(intent: Intent) {
        val text = when (intent.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_PROCESS_TEXT -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            else -> null
        }
        if (text != null) {
            if (AssistantRuntime.ready) AssistantRuntime.setInput(text) else AssistantRuntime.setIncomingText(text)
        }
    }

    override fun onDestroy() {
        // Detach only while the view still sits in this holder, so a view already moved elsewhere
        // is left attached there.
        if (AssistantRuntime.web.parent == holder) AssistantRuntime.detach()
        super.onDestroy()
    }
}
