/*
 * Wraps the Retrofit ServerInterface behind plain synchronous methods that turn app-side arguments
 * (locations, dates, interest lists, files) into the forms the endpoints take. Every read of api
 * builds a new OkHttp client and RestAdapter, wired to the shared header interceptor and to a Gson
 * converter with a fixed date pattern. Callers get a shared object through instance, which is held
 * only weakly and so may be rebuilt once nothing else references it. Methods return the server's
 * Response wrappers unchanged, except interests, which sorts its list first.
 */
package com.veldalix.app.network

import android.location.Location

import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.app.services.v1.LoginData
import com.veldalix.app.services.v1.RequestIntroUpdate
import com.veldalix.app.services.v1.RequestJoinCommunity
import com.veldalix.app.services.v1.RequestMessage
import com.veldalix.app.services.v1.RequestPushToken
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseCommunityLocation
import com.veldalix.app.services.v1.ResponseDialogs
import com.veldalix.app.services.v1.ResponseExtraUserInfo
import com.veldalix.app.services.v1.ResponseGreets
import com.veldalix.app.services.v1.ResponseInterestIds
import com.veldalix.app.services.v1.ResponseInterests
import com.veldalix.app.services.v1.ResponseLogin
import com.veldalix.app.services.v1.ResponseMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.services.v1.ResponseNearby
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.ResponseUser
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.services.v1.ResponseVenue
import com.veldalix.app.services.v1.ResponseVenues
import com.veldalix.app.services.v1.UserLocation
import com.veldalix.app.ui.helper.LocationFormatter
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit.Ok3Client

import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import retrofit.mime.TypedFile

class API {

    /**
     * A computed property, so each access creates a new client and adapter; every wrapper below
     * reads it once per call. All three timeouts are 60 seconds.
     */
    val api: ServerInterface
        get() {
            val httpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build()

            val restAdapterBuilder = RestAdapter.Builder()
                    .setClient(Ok3Client(httpClient))
                    .setEndpoint(AppBase.flavor.apiEndpoint)
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(gsonConverter)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)

            // create returns a proxy implementing ServerInterface, and each call on it passes
            // through the interceptor and converter set above.
            return restAdapterBuilder.build().create(ServerInterface::class.java)
        }

    /**
     * Runs for every outgoing request and reads its values at that moment, so a changed appToken
     * applies to the next call without rebuilding anything. A versionCode of 42 gives the
     * User-Agent "android/42".
     */
    val requestInterceptor: RequestInterceptor = RequestInterceptor { requestFacade ->
        requestFacade.addHeader(Constants.HEADER_TOKEN, AppBase.config.appToken)
        requestFacade.addHeader(Constants.HEADER_APP_ID, AppBase.instance.packageName)
        requestFacade.addHeader("User-Agent", "android/" + AppBase.instance.appVersion.versionCode)
    }

    fun login(loginData: LoginData): Response<ResponseLogin> {
        return api.login(loginData)
    }

    /**
     * The safe calls let a missing body or result pass through untouched. The sort runs only when
     * the list is non-null and non-empty, and it reorders response.result.interests in place:
     * weights 2.0, null, 1.0 end up as null (treated as 0), 1.0, 2.0.
     */
    fun interests(): Response<ResponseInterests> {
        val response = api.interests()
        val interests = response?.result?.interests
        if (!(interests ?: emptyList()).isEmpty()) {
            // ascending by weight, missing weight counts as 0
            Collections.sort(response.result.interests) { r1, r2 ->
                (r1.weight ?: 0.0).compareTo(r2.weight ?: 0.0)
            }
        }
        return response
    }

    fun updateInterests(interestIds: List<String>): Response<ResponseInterestIds> {
        return api.updateInterests(interestIds)
    }

    /**
     * The registration id is sent in the android field of RequestPushToken.
     */
    fun updateGCMToken(registrationId: String): Response<ResponseOk> {
        return api.updateGCMToken(RequestPushToken(android = registrationId))
    }

    /**
     * Sends longitude before latitude, as globalMembers does, while venues, configuration and
     * communityLocation send latitude first, so each order must stay matched to its endpoint.
     */
    fun nearby(loc: UserLocation): Response<ResponseNearby> {
        return api.nearby(
                LocationFormatter.formatLocation(loc.longitude),
                LocationFormatter.formatLocation(loc.latitude),
                loc.accuracy
        )
    }

    /**
     * A null location calls api.zombie instead of api.move.
     */
    fun move(loc: UserLocation?): Response<ResponseOk> {
        return if (loc == null) api.zombie() else api.move(loc)
    }

    fun sendMessageText(recipientId: String, text: String, communityId: String?): Response<ResponseMessage> {
        return api.message(RequestMessage(recipientId, text, communityId = communityId))
    }

    /**
     * The venue message uses alternativeText as its text, empty by default. communityId has no
     * default, so a caller that skips alternativeText must name communityId.
     */
    fun sendMessageVenue(recipientId: String, venueId: String, alternativeText: String = "", communityId: String?): Response<ResponseMessage> {
        return api.message(
                RequestMessage(recipientId, alternativeText, venueId = venueId, communityId = communityId)
        )
    }

    /**
     * lastUpdate is sent as epoch milliseconds, and the default Date(0) sends 0.
     */
    fun loadHistory(withUserId: String, lastUpdate: Date = Date(0)): Response<ResponseMessages> {
        return api.history(withUserId, lastUpdate.time)
    }

    fun profile(userId: String, includeFacebookLikes: Boolean = false): Response<ResponseUser> {
        return api.profile(userId, includeFacebookLikes)
    }

    fun extraUserInfo(userId: String): Response<ResponseExtraUserInfo> {
        return api.extraUserInfo(userId)
    }

    @Suppress("UNCHECKED_CAST")
    fun dialogs(communityId: String? = null): Response<ResponseDialogs> {
        // Without a communityId this calls api.dialogs. Otherwise it calls api.communityDialogs,
        // whose result is cast to Response<ResponseDialogs>; generic casts are unchecked, so the
        // element type is not verified at runtime.
        return (if (communityId == null) api.dialogs()
        else api.communityDialogs(communityId) as Response<ResponseDialogs>)
    }

    fun read(userId: String): Response<ResponseOk> {
        return api.read(userId)
    }

    fun greets(): Response<ResponseGreets> {
        return api.greets()
    }

    fun ignore(id: String) = api.ignore(id)

    /**
     * The interest ids are joined with commas: ["a","b"] becomes "a,b", and the empty default
     * sends an empty string.
     */
    fun venues(loc: Location, interests: Iterable<String> = ArrayList<String>()): Response<ResponseVenues> {
        return api.venues(
                LocationFormatter.formatLocation(loc.latitude),
                LocationFormatter.formatLocation(loc.longitude),
                interests.joinToString(",")
        )
    }

    fun venue(venueId: String): Response<ResponseVenue> {
        return api.venue(venueId)
    }

    /**
     * The upload is always labelled image/jpeg, whatever the file's actual content.
     */
    fun userpic(file: File): Response<ResponseUser> {
        return api.uploadImage(TypedFile("image/jpeg", file))
    }

    fun intro(intro: String): Response<ResponseUser> {
        return api.updateIntro(RequestIntroUpdate(intro))
    }

    fun globalDialogs(page: Int = 1) = api.globalDialogs(page)

    /**
     * The Float accuracy from Location is widened to Double, and page starts at 1 by default.
     */
    fun globalMembers(loc: Location, page: Int = 1) = api.globalMembers(
            LocationFormatter.formatLocation(loc.longitude),
            LocationFormatter.formatLocation(loc.latitude),
            loc.accuracy.toDouble(),
            page)

    fun configuration(loc: Location) = api.configuration(
            LocationFormatter.formatLocation(loc.latitude),
            LocationFormatter.formatLocation(loc.longitude))

    fun communities() = api.communitiesList()

    fun communityJoinInfo(id: String) = api.communityJoinInfo(id)

    /**
     * isAccepted defaults to true, so a call with only an id sends an accepting join request;
     * communityJoinGlobal follows the same rule.
     */
    fun communityJoin(id: String, isAccepted: Boolean = true) = api.communityJoin(id, RequestJoinCommunity(isAccepted))

    fun communityLeave(id: String) = api.communityLeave(id)

    fun communityNearby(id: String) = api.communityNearby(id)

    fun communityInfo(id: String) = api.communityInfo(id)

    fun communityDialogsData(id: String, page: Int = 1) = api.communityDialogsData(id, page)

    fun communityMembersData(id: String, page: Int = 1) = api.communityMembersData(id, page)

    fun userVerification(): Response<ResponseUserVerification> {
        return api.userVerification()
    }

    fun userStatus(): Response<ResponseUserVerification> {
        return api.userStatus()
    }

    fun communityLocation(location: Location):Response<ResponseCommunityLocation> {
        return api.communityLocation(
                LocationFormatter.formatLocation(location.latitude),
                LocationFormatter.formatLocation(location.longitude))
    }

    fun signout():Response<ResponseOk> {
        return api.signout()
    }

    fun communityJoinGlobal(id: String, isAccepted: Boolean = true) = api.communityJoinGlobal(id, RequestJoinCommunity(isAccepted))

    fun sendGlobalMessageText(recipientId: String, text: String, communityId: String?): Response<ResponseMessage> {
        return api.messageGlobal(RequestMessage(recipientId, text, communityId = communityId))
    }

    fun loadGlobalHistory(withUserId: String, lastUpdate: Date = Date(0)): Response<ResponseMessages> {
        return api.globalHistory(withUserId, lastUpdate.time)
    }

    /**
     * The timestamp is passed as given, with 0 by default, along with the fixed marker "old".
     */
    fun loadEarlierMessages(withUserId: String, timestamp: Long = 0): Response<ResponseMessages> {
        return api.loadEarlierMessages(withUserId, timestamp, "old")
    }

    companion object {

        /**
         * The quoted 'T' and 'Z' are literal characters, so the trailing Z is matched as text
         * rather than read as a zone offset.
         */
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()

        val gsonConverter = GsonConverter(gson)

        /**
         * Starts out empty, so the first read of instance creates the object.
         */
        private var ref = WeakReference<API>(null)

        val instance: API
            get() {
                // The strong local keeps the object alive between the check and the return. If the
                // referent has been collected, a new API is created and stored in a fresh
                // WeakReference.
                var api = ref.get()
                if (api == null) {
                    api = API()
                    ref = WeakReference(api)
                }
                return api
            }

    }
}
