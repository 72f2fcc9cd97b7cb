package com.zenderix.android.mobile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenderix.android.BuildConfig
import org.json.JSONObject

/**
 * The one WebView of the mobile web assistant, shared by MobileAssistantActivity and the floating
 * window, and the EsiAndroid bridge that its page calls.
 */
@SuppressLint("StaticFieldLeak", "SetJavaScriptEnabled")
object AssistantRuntime {
    lateinit var web: WebView
    var ready = false
    var chooser: ValueCallback<Array<Uri>>? = null
    private var incoming: String? = null
    /** What holds the WebView now; the page's requests start their activities from it. */
    private var host: Context? = null
    private val main = Handler(Looper.getMainLooper())

    fun initialize(context: Context) {
        if (::web.isInitialized) return
        web = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(Bridge(), "EsiAndroid")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    ready = true
                    incoming?.let { setInput(it) }
                    incoming = null
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                    chooser?.onReceiveValue(null)
                    chooser = callback
                    open("file", "", JSONObject().put("accept", params.acceptTypes.joinToString(",")).toString())
                    return true
                }
            }
            loadUrl(System.getProperty("esi.backend") ?: BuildConfig.BACKEND_URL)
        }
    }

    fun setIncomingText(text: String) {
        incoming = text
    }

    fun setInput(text: String) = js("window.esiSetInput?.(${JSONObject.quote(text)})")

    /** Runs on the main thread, whichever thread asks (the bridge is called off it). */
    fun js(script: String) {
        main.post { web.evaluateJavascript(script, null) }
    }

    fun attach(context: Context, holder: ViewGroup) {
        detach()
        host = context
        holder.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun detach() {
        host = null
        (web.parent as? ViewGroup)?.removeView(web)
    }

    fun result(id: String, value: String?, error: String?) =
        js("window.esiResult?.(${JSONObject.quote(id)}, ${quote(value)}, ${quote(error)})")

    private fun quote(value: String?) = value?.let(JSONObject::quote) ?: "null"

    private fun open(action: String, id: String, payload: String) {
        val context = host ?: web.context
        val intent = Intent(context, MobilePermissionActivity::class.java)
            .putExtra("action", action).putExtra("id", id).putExtra("payload", payload)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    class Bridge {
        @JavascriptInterface
        fun request(action: String, id: String, payload: String) {
            main.post { handle(action, id, payload) }
        }

        private fun handle(action: String, id: String, payload: String) {
            val context = web.context
            when (action) {
                "float", "file", "capture", "recordStart" -> open(action, id, payload)
                "recordStop" -> context.startService(
                    Intent(context, FloatingAssistantService::class.java).putExtra("action", "stop").putExtra("id", id)
                )
                "dock" -> context.startActivity(
                    Intent(context, MobileAssistantActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                else -> result(id, null, "Unknown request: $action")
            }
        }
    }
}
