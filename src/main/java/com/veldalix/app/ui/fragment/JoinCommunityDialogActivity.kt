/*
 * Shows a community's join prompt as HTML in a WebView with JavaScript off, and reports the user's
 * choice to the caller through the activity result. The caller supplies the community, the HTML
 * and an optional button label as intent extras. The result starts as cancelled and becomes OK
 * only when the accept button is pressed; the incoming intent is returned in both cases.
 */
package com.veldalix.app.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Button
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.misc.HtmlAssets
import com.veldalix.app.misc.loadHTML
import com.veldalix.app.ui.activity.BaseActivity
import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick

class JoinCommunityDialogActivity : BaseActivity() {

    companion object {
        const val KEY_COMMUNITY = "community"
        const val KEY_HTML = "htmlText"
        const val KEY_BUTTON_NAME = "buttonName"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.join_community_dialog_fragment)
        // The cast throws if the extra is missing or is not a DbCommunity.
        val community = intent.getSerializableExtra(KEY_COMMUNITY) as DbCommunity
        val html = intent.getStringExtra(KEY_HTML)
        title = community.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val webView = findViewById<WebView>(R.id.joinCommunityDialogFragmentWebview)
        with(webView.settings) {
            javaScriptEnabled = false
            defaultTextEncodingName = "utf-8"
        }
        // The listener returns true, consuming long presses so no selection menu opens on the
        // page.
        webView.onLongClick { true }
        webView.isLongClickable = false
        webView.loadHTML(HtmlAssets.joinCommunity(this@JoinCommunityDialogActivity, html))
        // Set before any interaction so that back, up or any other finish reports cancelled.
        this@JoinCommunityDialogActivity.setResult(Activity.RESULT_CANCELED, intent)
        val acceptButton = findViewById<Button>(R.id.joinCommunityDialogFragmentAccept)
        acceptButton.setText(intent.getStringExtra(KEY_BUTTON_NAME) ?: "Join Community")
        acceptButton.onClick {
            this@JoinCommunityDialogActivity.setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Up behaves like back, so the result stays cancelled.
                this.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
