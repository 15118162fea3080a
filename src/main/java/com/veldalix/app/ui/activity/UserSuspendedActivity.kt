/*
 * Tells the user why their account is restricted, using the message and exception_type extras from
 * the launching intent, and makes one button act on that type. UserBannedException signs out
 * through an AsyncRequest and then calls handleLogout. UserSuspendedException opens
 * ProfileActivity with the user's own profile. UserRejectedException restarts into
 * UserVerificationActivity on a fresh task. Types are compared ignoring case, and any other type
 * leaves the button label unchanged and the click without effect.
 */
package com.veldalix.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.veldalix.app.R
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.storage.MyProfile

class UserSuspendedActivity: BaseActivity() {
    private var buttonContinue: Button? = null
    private var textViewSuspendedException: TextView? = null

    /**
     * Kept in a field so the click listener can branch on the same type that onCreate read; it
     * stays null when the intent carries no extras.
     */
    private var exceptionType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_suspended)

        buttonContinue = findViewById<View>(R.id.buttonContinue) as Button
        textViewSuspendedException = findViewById<View>(R.id.textViewSuspendedException) as TextView

        if(intent != null) {
            if(intent.extras != null){

                val extras = intent.extras

                textViewSuspendedException!!.setText(extras.getString("message"))
                exceptionType = extras.getString("exception_type")

                // Only the button label is chosen here; what a click does is decided separately in
                // the listener from exceptionType, so the two branches must be kept in step.
                if(extras.getString("exception_type")!!.equals("UserBannedException", true)){
                    buttonContinue!!.setText(getString(R.string.str_go_to_login_screen))
                }else if(extras.getString("exception_type")!!.equals("UserSuspendedException", true)){
                    buttonContinue!!.setText(getString(R.string.str_continue_to_profile_button))
                }else if(extras.getString("exception_type")!!.equals("UserRejectedException", true)){
                    buttonContinue!!.setText(getString(R.string.str_continue_button))
                }
            }
        }

        buttonContinue!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if(exceptionType!!.equals("UserBannedException", true)){
                    logoutUser()
                }else if(exceptionType!!.equals("UserSuspendedException", true)){
                    val intent = Intent(this@UserSuspendedActivity, ProfileActivity::class.java)
                    // Passing false turns off the interests filter for the user's own profile.
                    intent.putExtra(ProfileActivity.EXTRA_PERSON, MyProfile.data)
                    intent.putExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, false)
                    this@UserSuspendedActivity.startActivity(intent)
                    finish()
                }else if(exceptionType!!.equals("UserRejectedException", true)){
                    val intent = Intent(this@UserSuspendedActivity, UserVerificationActivity::class.java)
                    // NEW_TASK combined with CLEAR_TASK discards every activity already in the
                    // task, so pressing back from verification cannot return here or to any
                    // earlier screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    this@UserSuspendedActivity.startActivity(intent)
                    finish()
                }
            }
        });
    }

    /**
     * handleLogout sits in onFinish, so a failed signout still leads to it; the response and error
     * handlers are deliberately left empty.
     */
    private fun logoutUser() {
        AsyncRequest<ResponseOk>()
                // Method to run in background
                .onExec {
                    API().signout()
                }
                // Method to execute after successful execution of $onExec method
                .onResponse { _ ->
                }
                // Method to execute when there is any error occurred
                .onError {
                }
                // Method to execute regardless of error/success before finishing
                .onFinish {
                    handleLogout()
                }
                // Execute the constructed request
                .query()
    }
}
