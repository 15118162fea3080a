/*
 * Routes profile, venue, community, greet, interest and configuration lookups between local
 * storage and the API, and sends the user's location to the server. Callback lookups answer from
 * the DAO or storage at once unless isForced is set. Otherwise an AsyncRequest runs the API call,
 * its onPreResponse step writes the response into storage, and onResponse hands data to the
 * caller. Methods returning a bolts Task run the call through AsyncRequest.queryAPITask or
 * Task.callInBackground instead. The two sendLocation overloads and sendZombieLocation share
 * isSendingLocation and lastLocation to drop overlapping and repeated sends.
 */
package com.veldalix.app.network

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.util.Log
import bolts.Task
import com.veldalix.AppBase
import com.veldalix.DynamicConfiguration
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.entity.DbProfile
import com.veldalix.app.entity.userLocationFactory
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.GreetMessage
import com.veldalix.app.services.v1.ResponseGreets
import com.veldalix.app.services.v1.ResponseCommunities
import com.veldalix.app.services.v1.ResponseCommunityJoinInfo
import com.veldalix.app.services.v1.ResponseInterests
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.ResponseUser
import com.veldalix.app.services.v1.ResponseVenue
import com.veldalix.app.services.v1.UserLocation
import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.FullProfilesStorage
import com.veldalix.app.storage.GreetsStorage
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.storage.VenueStorage
import com.veldalix.app.storage.CommunityDAO
import com.veldalix.app.storage.ProfileDAO
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Responsible for single point of availability for data API/DAO queries
 * along with many auxiliary methods around fetching data
 */
object NetworkFacade {
    val TAG = javaClass.simpleName!!

    /**
     * Answers a BasicProfile from FullProfilesStorage unless forced. A fetched profile is written
     * to both ProfileDAO and FullProfilesStorage, and the callback gets either an exception or a
     * profile, never both.
     */
    fun fullProfile(id: String,
                    isForced: Boolean, cb: (Exception?, BasicProfile?) -> Unit) {
        if (!isForced) {
            val profile = FullProfilesStorage.get(id)
            if (profile != null) {
                cb(null, profile)
                return
            }
        }

        Log.d(TAG, "fetching profile $id")

        AsyncRequest<ResponseUser>()
                .onExec {
                    API.instance.profile(id)
                }
                .onPreResponse {
                    ProfileDAO.update(it.profile)
                    FullProfilesStorage.update(it.profile)

                    // When the fetched profile is the signed-in user's own, MyProfile is saved
                    // too; profile() below skips this step.
                    if (id == MyProfile.data.id) {
                        // saving profile state
                        MyProfile.save(it.profile)
                    }
                }
                .onResponse {
                    cb(null, it.profile)
                }
                .onError ({
                    handleError("profile", it)
                    cb(it, null)
                })
                .query()
    }

    /**
     * Same fetch as fullProfile(), but answers with the DbProfile row. The callback rereads
     * ProfileDAO by remote id after onPreResponse has stored the response, so it gets the stored
     * row rather than the response object, and null if no row matches.
     */
    fun profile(id: String,
                isForced: Boolean,
                cb: (Exception?, DbProfile?) -> Unit) {
        if (!isForced) {
            val profile = ProfileDAO.findByRemoteId(id)
            if (profile != null) {
                cb(null, profile)
                return
            }
        }

        Log.d(TAG, "fetching profile $id")

        AsyncRequest<ResponseUser>()
                .onExec {
                    API.instance.profile(id)
                }
                .onPreResponse {
                    ProfileDAO.update(it.profile)
                    FullProfilesStorage.update(it.profile)
                }
                .onResponse {
                    cb(null, ProfileDAO.findByRemoteId(id))
                }
                .onError ({
                    handleError("profile", it)
                    cb(it, null)
                })
                .query()
    }

    /**
     * Only logs the error; each caller still passes the exception to its own callback after this.
     */
    fun handleError(where: String, ex: Exception) {
        Log.e(TAG, "Error in $where", ex)
    }

    fun userpic(url: String?, onResult: (Bitmap?) -> Unit) {
        // A null or empty URL answers null at once and starts no image load.
        if (url.isNullOrEmpty()) {
            onResult(null)
        } else {
            // The image is resized to 200x200. onPrepareLoad does nothing, so the placeholder is
            // never passed to onResult; only a loaded bitmap or null on failure is.
            Picasso.with(AppBase.instance)
                    .load(url)
                    .resize(200, 200)
                    .placeholder(R.drawable.nouserpic)
                    .error(R.drawable.nouserpic)
                    .into(object : Target {
                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            onResult(null)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                        override fun onBitmapLoaded(bitmap: Bitmap?,
                                                    from: Picasso.LoadedFrom?) {
                            onResult(bitmap)
                        }
                    })
        }
    }

    /**
     * Runs in the background and stores greets there, inside onExec, before the response reaches
     * onResult. The default callback ignores the result, so callers may use this just to refresh
     * GreetsStorage.
     */
    fun updateGreets(onResult: (List<GreetMessage>?) -> Unit = {}) {
        Log.d(TAG, "updateGreets: Started")

        AsyncRequest<ResponseGreets>()
                .onExec {
                    val response = API.instance.greets()

                    if (response.isSuccess) {
                        // A null greets list is treated as empty, so a successful response with no
                        // greets leaves the stored greets as they were instead of overwriting
                        // them.
                        if (!(response.result.greets ?: emptyList()).isEmpty()) {
                            GreetsStorage.save(response.result.greets)
                        }
                    }

                    response
                }
                .onResponse {
                    onResult (it.greets)
                }
                .onError {
                    handleError("DAOFacade.updateGreets", it)
                    onResult(null)
                }
                .query()
    }

    /**
     * Mirrors updateGreets for interests, but the callback gets the whole ResponseInterests, or
     * the exception with a null response.
     */
    fun updateInterests(onResult: (Exception?, ResponseInterests?) -> Unit = { ex, result -> }) {
        Log.d(TAG, "updateGreets: Started")

        AsyncRequest<ResponseInterests>()
                .onExec {
                    val response = API.instance.interests()

                    if (response.isSuccess) {
                        if (!(response.result.interests ?: emptyList()).isEmpty()) {
                            // The list is wrapped in InterestsStorage.InterestsCollection before
                            // saving; the elvis only satisfies the type, as emptiness was checked
                            // on the line above.
                            InterestsStorage.save(InterestsStorage.InterestsCollection(response.result.interests ?: emptyList()))
                        }
                    }

                    response
                }
                .onResponse {
                    onResult (null, it)
                }
                .onError {
                    handleError("DAOFacade.updateInterests", it)
                    onResult(it, null)
                }
                .query()
    }

    /**
     * Unlike venue(), this never reads VenueStorage first: it always calls the API on a background
     * thread, and the task's result is the fetched venue.
     */
    fun venueTask(venueId: String, isForced: Boolean): Task<Venue> {
        val task = Task.callInBackground {
            val result = AsyncRequest.queryAPI {
                API.instance.venue(venueId)
            }

            // Stored as venue() does, so the chat row menu can copy the venue's fields.
            result.venue.also { VenueStorage.update(it) }
        }

        return task
    }

    /**
     * Callback counterpart of venueTask(): answers from VenueStorage unless forced, else fetches,
     * stores and returns the venue.
     */
    fun venue(venueId: String,
              isForced: Boolean,
              onResult: (Exception?, Venue?) -> Unit = { ex, venue -> }) {
        if (!isForced) {
            val venue = VenueStorage.get(venueId)
            if (venue != null) {
                onResult(null, venue)
                return
            }
        }

        Log.d(TAG, "Fetching venue $venueId")

        AsyncRequest<ResponseVenue>()
                .onExec {
                    API.instance.venue(venueId)
                }
                .onPreResponse {
                    VenueStorage.update(it.venue)
                }
                .onResponse {
                    onResult(null, it.venue)
                }
                .onError {
                    handleError("venue", it)
                    onResult(it, null)
                }
                .query()
    }

    fun updateConfiguration(location: Location?, isForced: Boolean = false): Task<DynamicConfiguration?> {
        // A null location yields a task already failed with IllegalArgumentException, so no
        // request is made.
        if (location == null) return Task.forError(IllegalArgumentException("provided location is null"))

        // The stored configuration is reused unless the call is forced or DynamicConfiguration
        // reports that it needs an update.
        if (!isForced && !(DynamicConfiguration.getNeedUpdate())) {
            return Task.forResult(DynamicConfiguration)
        }

        Log.d(TAG, "Updating configuration, isForced: $isForced")

        return AsyncRequest.queryAPITask {
            API.instance.configuration(location)
        }.continueWith {
            if (it.result != null) {
                DynamicConfiguration.update(it.result)
                DynamicConfiguration
            } else {
                null
            }
        }
    }

    /**
     * The returned task is the query itself, not the continuation, so its completion does not wait
     * for the list to be stored by StorageManager.afterCommunityList.
     */
    fun communities(): Task<ResponseCommunities> {
        val task = AsyncRequest.queryAPITask {
            API.instance.communities()
        }

        task.continueWith {
            if (it.error != null) {
                handleError("communities list", it.error)
            } else if (it.result != null) {
                StorageManager.afterCommunityList(it.result.communities)
            }
        }

        return task
    }

    /**
     * No single-community call is made: a cache miss fetches the whole list, stores it, then looks
     * the id up in CommunityDAO, giving null if the server list lacks that id.
     */
    fun community(communityId: String,
                  isForced: Boolean,
                  onResult: (Exception?, DbCommunity?) -> Unit = { ex, community -> }) {
        if (!isForced) {
            val community = CommunityDAO.findByRemoteId(communityId)
            if (community != null) {
                onResult(null, community)
                return
            }
        }

        Log.d(TAG, "Fetching all communities because of $communityId requested")

        AsyncRequest<ResponseCommunities>()
                .onExec {
                    API.instance.communities()
                }
                .onPreResponse {
                    StorageManager.afterCommunityList(it.communities)
                }
                .onResponse {
                    onResult(null, CommunityDAO.findByRemoteId(communityId))
                }
                .onError {
                    handleError("community list", it)
                    onResult(it, null)
                }
                .query()
    }

    /**
     * Drops the send when loc is null, when a send is already running, when loc equals the last
     * location sent, or when the app has no auth. For example, sending A, then A again after
     * success, makes one request.
     */
    fun sendLocation(loc: UserLocation?) {
        if (loc == null) {
            return
        }

        if (isSendingLocation) {
            return
        }

        // With lastLocation still null, this is false, so the first location after startup or
        // after a zombie flag is always sent.
        if (loc.equals(lastLocation)) {
            Log.i(TAG, "Location $loc was sent, ignoring")
            return
        }

        val config = AppBase.config

        if (!config.haveAuth) {
            return
        }

        // Set before the background task starts, so calls made while the request runs return
        // early.
        isSendingLocation = true

        Task.callInBackground {
            API.instance.move(loc)
        }.continueWith {
            if (it.error != null) {
                Log.w(TAG, "Couldn't send location", it.error)
            } else {
                Log.i(TAG, "Location sent - $loc")

                // Recorded only on success, so a location that failed to send is not treated as a
                // duplicate and can be retried.
                lastLocation = loc
            }

            // Cleared after both success and failure, so an error never blocks later sends.
            isSendingLocation = false
        }
    }

    /**
     * Converts a platform Location with userLocationFactory; returns null without sending when loc
     * is null.
     */
    fun sendLocation(loc: Location?): Unit? {
        return loc?.let {
            sendLocation(userLocationFactory(it))
        }
    }

    /**
     * Sends an empty location to the server as the zombie flag
     */
    fun sendZombieLocation() {
        // No auth means no request, and isSendingLocation and lastLocation are left untouched.
        val config = AppBase.config

        if (!config.haveAuth) {
            return
        }

        // Skips the in-flight and duplicate checks, but sets the flag so location sends made
        // meanwhile are dropped. Once the flag is sent lastLocation is cleared, so the next
        // location is sent even if it is the one sent before.
        isSendingLocation = true

        Task.callInBackground {
            API.instance.move(null)
        }.continueWith {
            if (it.error != null) {
                Log.w(TAG, "Couldn't send zombie location", it.error)
            } else {
                Log.i(TAG, "Zombie flag sent")
                lastLocation = null
            }

            isSendingLocation = false
        }
    }

    @Volatile var isSendingLocation = false
    /**
     * The last UserLocation the server accepted; null at start and after a zombie flag is sent.
     */
    var lastLocation : UserLocation? = null

    /**
     * The API result is cast to ResponseOk inside the background task, so a failed call or cast
     * faults the task rather than throwing to the caller.
     */
    fun leaveCommunity(communityId: String): Task<ResponseOk> {
        return Task.callInBackground {
            (API.instance.communityLeave(communityId).result as ResponseOk)
        }
    }

    /**
     * Same pattern as leaveCommunity(), casting the result to ResponseCommunityJoinInfo; nothing
     * is cached or stored.
     */
    fun joinCommunityInfo(communityId: String): Task<ResponseCommunityJoinInfo> {
        return Task.callInBackground {
            (API.instance.communityJoinInfo(communityId).result as ResponseCommunityJoinInfo)
        }
    }

    /**
     * Passes the read call for personId straight to AsyncRequest.queryAPITask with no local
     * storage update.
     */
    fun sendReadLatest(personId: String): Task<ResponseOk> {
        return AsyncRequest.queryAPITask {
            API.instance.read(personId)
        }
    }
}
