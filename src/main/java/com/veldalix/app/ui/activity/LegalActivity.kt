/*
 * Shows a LegalFragment chosen by the intent's "type" string extra, replacing the contents of the
 * main_activity layout, and treats the toolbar home button as back.
 */
package com.veldalix.app.ui.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import com.veldalix.app.R
import com.veldalix.app.ui.fragment.LegalFragment
import vc.rux.kotan.LazyView

class LegalActivity : BaseActivity() {
    private val TAG = LegalActivity::class.java.simpleName
    val container: FrameLayout by LazyView(R.id.mainContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        val type = intent.getStringExtra("type")
        addFragment(LegalFragment.newInstance(type), isReplace = true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home triggers back navigation, and the result is still taken from the superclass.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
