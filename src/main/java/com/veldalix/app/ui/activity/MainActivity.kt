/*
 * Has BaseMainActivity show a plain MainFragment; subclasses can override this.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.ui.fragment.MainFragment

open class MainActivity : BaseMainActivity() {
    override fun makeMainFragment(): MainFragment {
        return MainFragment()
    }
}
