/*
 * Picks and shows the first screen of the main activity. On creation it initializes the Facebook
 * SDK, inflates the main layout and runs fragmentChooser, which by default asks the server to
 * verify the current user. Errors from that request can send the user to UserSuspendedActivity,
 * restart MainActivity or log out. A successful response stores the community id and, depending on
 * admin status, community status and profile interests, adds the subclass's main fragment or
 * FriendshipConfirmationFragment, or restarts into UserVerificationActivity. Without auth, a
 * LoginFragment is added at once.
 */
package com.veldalix.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.app.R
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.ServerException
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.fragment.BaseFragment
import com.veldalix.app.ui.fragment.FriendshipConfirmationFragment
import com.veldalix.app.ui.fragment.LoginFragment
import com.facebook.FacebookSdk
import vc.rux.kotan.LazyView
import vc.rux.kotan.toastLong

abstract class BaseMainActivity : BaseActivity() {
  
  private val TAG = BaseMainActivity::class.java.simpleName
  
  val container by LazyView<FrameLayout>(R.id.mainContainer)
  
  /**
   * Holds a plain BaseFragment until a branch replaces it; because the request is asynchronous,
   * the authenticated path returns this earlier value, not the fragment that onResponse adds
   * later.
   */
  var fragment = BaseFragment()
  
  /**
   * onCreate ignores the returned fragment; subclasses may override this to choose the screen
   * another way.
   */
  open fun fragmentChooser() = sendUserVerificationRequest()
  
  abstract fun makeMainFragment(): BaseFragment
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    FacebookSdk.sdkInitialize(applicationContext)
  
    setContentView(R.layout.main_activity)
    // Runs after setContentView, so the main layout is inflated before any fragment is added.
    fragmentChooser()
  }
  
  fun sendUserVerificationRequest(): BaseFragment {
    
    // With no auth nothing is sent and the else branch adds the login screen synchronously.
    if (AppBase.config.haveAuth) {
      AsyncRequest<ResponseUserVerification>().apply {
        onExec {
          API().userVerification()
        }
        onError {
          when (it) {
            is ServerException -> {
              when {

                // Exception names here are matched ignoring case, except InvalidTokenProvided
                // below, which must match exactly; the three ban-style cases differ only in the
                // exception_type extra, and FLAG_ACTIVITY_NO_HISTORY keeps that screen off the
                // back stack.
                it.error.exception.equals("UserBannedException", true) -> {
                  val intent = Intent(this@BaseMainActivity, UserSuspendedActivity::class.java).apply {
                    putExtra("message", it.error.userMessage.toString())
                    putExtra("exception_type", "UserBannedException")
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                  }
                  startActivityCompat(intent)
                }
                it.error.exception.equals("UserSuspendedException", true) -> {
                  val intent = Intent(this@BaseMainActivity, UserSuspendedActivity::class.java).apply {
                    putExtra("message", it.error.userMessage.toString())
                    putExtra("exception_type", "UserSuspendedException")
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                  }
                  startActivityCompat(intent)
                }
                it.error.exception.equals("UserRejectedException", true) -> {
                  val intent = Intent(this@BaseMainActivity, UserSuspendedActivity::class.java).apply {
                    putExtra("message", it.error.userMessage.toString())
                    putExtra("exception_type", "UserRejectedException")
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                  }
                  startActivityCompat(intent)
                }
                it.error.exception.equals("CommunityAlreadyJoinedException", true) -> {
                  // NEW_TASK with CLEAR_TASK wipes the current task, so the restarted MainActivity
                  // becomes the only screen and this one finishes.
                  val intent = Intent(this@BaseMainActivity, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                  }
                  startActivity(intent)
                  finish()
                }
                it.error.exception == "InvalidTokenProvided" -> handleLogout()
                else -> this@BaseMainActivity.toastLong(getString(R.string.error_app_is_down))
              }
            }
            else -> handleError(it)
          }
        }
        onResponse {
          // An empty or null id leaves the previously stored global community id unchanged.
          if (it.communityId != null && !it.communityId.isEmpty()) {
            AppBase.globalCommunity.globalCommunityId = it.communityId
          }
          
          // If adminStatus is empty, or neither approved nor suspended, or communityStatus is
          // empty, no branch adds anything and the container stays empty.
          if (!it.adminStatus.isNullOrEmpty()) {
            if (it.adminStatus.equals(Constants.ADMIN_STATUS_APPROVED, true)) {
              if (!it.communityStatus.isNullOrEmpty()) {
                if (it.communityStatus.equals(Constants.COMMUNITY_STATUS_APPROVED, true)) {
                  // Example: admin approved, community approved, haveInterests true gives
                  // makeMainFragment; with haveInterests false, the friendship confirmation screen
                  // is shown instead.
                  if (!MyProfile.haveInterests) {
                    addFragment(FriendshipConfirmationFragment(), true)
                  } else {
                    fragment = makeMainFragment()
                    addFragment(fragment, true)
                  }
                } else if (it.communityStatus.equals(Constants.COMMUNITY_STATUS_REJECTED, true)) {
                  val intent = Intent(this@BaseMainActivity, UserVerificationActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                  }
                  startActivity(intent)
                  finish()
                } else {
                  // Any other community status, such as one still awaiting review, shows the
                  // friendship confirmation screen.
                  addFragment(FriendshipConfirmationFragment(), true)
                }
              }
            } else if (it.adminStatus.equals(Constants.ADMIN_STATUS_SUSPENDED, true)) {
              if (!it.communityStatus.isNullOrEmpty()) {
                if (it.communityStatus.equals(Constants.COMMUNITY_STATUS_APPROVED, true)) {
                  if (!MyProfile.haveInterests) {
                    addFragment(FriendshipConfirmationFragment(), true)
                  } else {
                    fragment = makeMainFragment()
                    addFragment(fragment, true)
                  }
                } else if (it.communityStatus.equals(Constants.COMMUNITY_STATUS_REJECTED, true)) {
                  val intent = Intent(this@BaseMainActivity, UserVerificationActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                  }
                  startActivity(intent)
                  finish()
                } else {
                  addFragment(FriendshipConfirmationFragment(), true)
                }
              }
            }
          }
        }
        // Sends the request only after all three handlers are registered.
        query()
      }
    } else {
      fragment = LoginFragment()
      addFragment(fragment, true)
    }
    return fragment
  }
  
  companion object {
    val PERSON_NEARBY = "personNearby"
    val PEOPLE_AROUND_ID = "peopleAround"
  }
  
}
