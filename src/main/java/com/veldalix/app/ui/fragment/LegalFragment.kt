/*
 * Shows either the terms and conditions or the privacy policy by loading a fixed URL into a
 * WebView. The choice comes from the "type" argument stored by newInstance and read in
 * onViewCreated, which also sets the matching action-bar title.
 */
package com.veldalix.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veldalix.app.R
import vc.rux.kotan.onLongClick

class LegalFragment : BaseFragment () {

    val URL_TERMS_AND_CONDITIONS = "https://app.example/tc.html"
    val URL_PRIVACY_POLICY = "https://app.example/privacy.html"

    companion object {

        /**
         * Stores legalType under "type"; only "tc" selects the terms, and any other value shows
         * the privacy policy.
         */
        public fun newInstance(legalType: String): LegalFragment {
            val args = Bundle()
            args.putString("type", legalType)
            val fragment = LegalFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enables the up arrow as soon as the fragment is created, before its view exists.
        baseActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.legal_fragment, null)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        val webView =   layout.findViewById<WebView>(R.id.legalDialogFragmentWebview)
        // A plain WebViewClient keeps links followed inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(WebViewClient())
        // A missing "type" reads as an empty string, so it falls through to the privacy policy.
        if ("tc" == arguments.getString("type", "")) {
            baseActivity?.supportActionBar?.setTitle(getString(R.string.terms_and_conditions))
            webView.loadUrl(URL_TERMS_AND_CONDITIONS)
        } else {
            baseActivity?.supportActionBar?.setTitle(getString(R.string.privacy_policy))
            webView.loadUrl(URL_PRIVACY_POLICY)
        }
        with (webView.getSettings()) {
            javaScriptEnabled = false
            defaultTextEncodingName = "utf-8"
        }
        // The listener returns true, consuming long presses so the page's text cannot be selected.
        webView.onLongClick { true }
        webView.setLongClickable(false)
    }
}
