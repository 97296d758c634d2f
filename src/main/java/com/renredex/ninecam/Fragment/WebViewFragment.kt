/*
 * Shows a web page as a full-screen dialog. newInstance stores the address in the arguments under
 * URL. onCreate picks an untitled full-screen theme, and onCreateView builds the WebView and loads
 * that address.
 */
package com.renredex.ninecam.Fragment

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page full screen inside the app.
 */
class WebViewFragment : DialogFragment() {

    fun newInstance(url: String): WebViewFragment {
        val fragment = WebViewFragment()
        // The address is kept in the arguments bundle, so it survives the fragment being
        // recreated.
        fragment.arguments = Bundle().apply { putString(URL, url) }
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, so it belongs in onCreate and not in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(activity)
        // Links open in this view instead of leaving the app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // The fragment needs arguments that hold URL, which only newInstance supplies.
        webView.loadUrl(arguments.getString(URL))
        return webView
    }

    companion object {
        const val URL = "url"
    }
}
