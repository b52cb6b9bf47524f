/*
 * Shows the privacy policy page in a full-screen WebView with JavaScript on.
 */
package jp.co.fenbenia.healthconnectunitybridge

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity

class PrivacyPolicyActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
        }

        // The default WebViewClient keeps link navigation inside this WebView instead of handing
        // it to a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl("https://app.example/view/docs/privacy-policy.html")
    }
}
