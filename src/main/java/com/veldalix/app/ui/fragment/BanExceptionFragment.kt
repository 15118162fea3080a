/*
 * A fragment that shows an account error message with a single button. The message and an optional
 * status code travel in the arguments bundle from newInstance. When the code is "412", the button
 * reads as continue: pressing it removes this fragment and asks a BaseMainActivity to add its main
 * fragment. For any other code, the button triggers logout on the base activity.
 */
package com.veldalix.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.veldalix.app.R
import com.veldalix.app.ui.activity.BaseMainActivity

/**
 * BanExceptionFragment implements Exception fragment layout and login out operation
 */

class BanExceptionFragment : BaseFragment() {
    lateinit var textViewBanException: TextView
    lateinit var buttonGoToLoginScreen: Button
    var suspendedStatusCode : String =""
    /**
     * Read on first access, which happens in onActivityCreated. The value is stored with
     * putSerializable and read back as a String.
     */
    val errorMessage by lazy {
        arguments.getString("errorMessage")
    }

    companion object {
        fun newInstance(errorMessage: String): BanExceptionFragment {
            val fragment = BanExceptionFragment()
            val args = Bundle()
            args.putSerializable("errorMessage", errorMessage)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(errorMessage: String,statusCode: String): BanExceptionFragment {
            val fragment = BanExceptionFragment()
            val args = Bundle()
            args.putSerializable("errorMessage", errorMessage)
            args.putSerializable("suspendedStatusCode",statusCode)
            // Overwritten from the arguments in onCreateView, so the bundle is what survives
            // fragment recreation.
            fragment.suspendedStatusCode = statusCode
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_ban_exception, null)
        textViewBanException = v.findViewById(R.id.textViewBanException) as TextView
        buttonGoToLoginScreen = v.findViewById(R.id.buttonGoToLoginScreen) as Button
        // A missing key, as with the one-argument newInstance, gives "" and so the login button.
        suspendedStatusCode = arguments.getString("suspendedStatusCode") ?: ""

        // Compared ignoring case. Any other value, including blank, shows the go-to-login text.
        if (suspendedStatusCode.isNotBlank() && suspendedStatusCode.equals("412",true)) {
            buttonGoToLoginScreen.text = getString(R.string.str_continue_button)
        } else {
            buttonGoToLoginScreen.text = getString(R.string.str_go_to_login_screen)
        }

        buttonGoToLoginScreen.setOnClickListener {
            // The branch is chosen by comparing the button's current text with the continue
            // string, not by checking the status code.
            if (buttonGoToLoginScreen.text.toString() == getString(R.string.str_continue_button)) {
                // Removal is committed before the replacement is added. If the activity is not a
                // BaseMainActivity, or makeMainFragment returns null, nothing takes its place.
                activity.fragmentManager.beginTransaction()
                        .remove(this@BanExceptionFragment)
                        .commit()
                (baseActivity as? BaseMainActivity)?.let {
                    mainActivity ->
                    mainActivity.makeMainFragment()?.let {
                        mainActivity.addFragment(it, true)
                    }
                }
            } else {
                // Does nothing if baseActivity is null.
                baseActivity?.handleLogout()
            }
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here, after onCreateView has assigned the lateinit view.
        textViewBanException.setText(errorMessage)
    }
}
