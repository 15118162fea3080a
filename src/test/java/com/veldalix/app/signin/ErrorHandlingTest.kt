/*
 * Checks error handling at three levels. First, queryAPI is called directly with lambdas that
 * return or throw. Second, handleError is called on a MainActivity built by Robolectric with
 * made-up exceptions. Third, a real sign-in tap runs with the server stopped. The handleError
 * checks read each started intent with nextStartedActivity, which removes it, so each check sees
 * only the intent of the call just made. Configuration.appToken is global state that handleError
 * clears, so the token case sets it first.
 */
package com.veldalix.app.signin

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.google.gson.reflect.TypeToken
import com.veldalix.Configuration
import com.veldalix.app.AppTest
import com.veldalix.app.R
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.MembersDataFacade
import com.veldalix.app.network.ServerException
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseError
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.UserSuspendedActivity
import com.veldalix.app.ui.fragment.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit.RetrofitError
import retrofit.converter.GsonConverter
import retrofit.mime.TypedString
import java.io.IOException

/** AsyncRequest.queryAPI's errors and BaseActivity.handleError's routing. */
class ErrorHandlingTest : AppTest() {

    /**
     * Returns the Exception the block throws; if nothing is thrown, fail raises an AssertionError,
     * and the throw after it is there only because fail is typed to return Unit. Errors that are
     * not Exceptions pass through uncaught.
     */
    private fun thrown(block: () -> Unit): Exception {
        try { block() } catch (e: Exception) { return e }
        fail("nothing thrown"); throw AssertionError()
    }

    @Test
    fun queryApiTurnsErrorAnswersIntoServerExceptions() {
        val error = ResponseError("Invalid token provided", 401, "Please sign in again", "InvalidTokenProvided")
        // An answer without an error yields its body, here ResponseOk(true).
        assertEquals(true, AsyncRequest.queryAPI { Response(null, ResponseOk(true)) }.result)

        // An answer that carries an error makes queryAPI throw a ServerException holding that same
        // error, with no cause.
        val answered = thrown { AsyncRequest.queryAPI<ResponseOk> { Response(error, ResponseOk(false)) } } as ServerException
        assertEquals(error, answered.error)
        assertNull(answered.cause)

        val type = object : TypeToken<Response<ResponseOk>>() {}.type
        // The 401 body is the same Response serialized with the app's Gson, so queryAPI has to
        // read the error out of the HTTP error body: exception and humanMessage come from the
        // fourth and third ResponseError fields, and the RetrofitError stays as the cause.
        val body = TypedString(API.gson.toJson(Response(error, ResponseOk(false))))
        val http = RetrofitError.httpError("http://x/authenticate", retrofit.client.Response("http://x/authenticate", 401, "", listOf(), body),
            GsonConverter(API.gson), type)
        val fromHttp = thrown { AsyncRequest.queryAPI<ResponseOk> { throw http } } as ServerException
        assertEquals("InvalidTokenProvided", fromHttp.error.exception)
        assertEquals("Please sign in again", fromHttp.humanMessage)
        assertSame(http, fromHttp.cause)

        val network = RetrofitError.networkError("http://x/authenticate", IOException("refused"))
        // A network error is rethrown as the very same object, not wrapped in a ServerException.
        assertSame(network, thrown { AsyncRequest.queryAPI<ResponseOk> { throw network } })
    }

    @Test
    fun handleErrorRoutesByExceptionName() {
        // Builds a ServerException whose exception name is the argument and whose human message is
        // "Blocked: " plus that name.
        fun error(name: String) = ServerException(ResponseError("m", 403, "Blocked: $name", name), null)
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        listOf("UserBannedException", "UserSuspendedException", "UserRejectedException").forEach { name ->
            main.handleError(error(name))
            val next = shadowOf(main).nextStartedActivity
            assertEquals(UserSuspendedActivity::class.java.name, next.component!!.className)
            assertEquals(name, next.getStringExtra("exception_type"))
            assertEquals("Blocked: $name", next.getStringExtra("message"))
            // Flags are compared whole, so NO_HISTORY must be the only flag set.
            assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, next.flags)
        }
        main.handleError(error("SomeOtherException"))
        main.handleError(MembersDataFacade.LocationNotAvailable())
        // Neither the unknown name nor LocationNotAvailable starts an activity: the three earlier
        // intents were already removed, so any intent here would have come from these two calls.
        assertNull(shadowOf(main).nextStartedActivity)

        main.handleError(error("CommunityAlreadyJoinedException"))
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // This name restarts MainActivity and finishes the current one.
        assertTrue(main.isFinishing)

        // The token case runs on a fresh MainActivity, not on the finishing one.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Configuration.appToken = "t"
        main.handleError(error("InvalidTokenProvided"))
        // The invalid-token case empties the saved token and restarts MainActivity.
        assertEquals("", Configuration.appToken)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInWithoutTheServerTellsWhetherTheNetworkOrTheAppIsDown() {
        server.stop()
        // Online, the failed request shows error_app_is_down; offline (null), the expected toast
        // is the fixed connection message below.
        listOf(true to R.string.error_app_is_down, false to null).forEach { (online, message) ->
            ShadowToast.reset()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle()
            // Clearing the active network info is how the offline round makes the device look
            // disconnected.
            if (!online) shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
            main.findViewById<View>(R.id.loginFragmentButton).performClick()
            waitUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(message?.let { main.getString(it) } ?: "Please check your internet connection.", ShadowToast.getTextOfLatestToast())
            // In both rounds the user stays on the login screen, with the sign-in block shown
            // again.
            assertTrue(shownFragment(main) is LoginFragment)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginFragmentSigninBlock).visibility)
        }
    }
}
