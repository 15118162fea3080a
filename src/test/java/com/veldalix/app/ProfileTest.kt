/*
 * Drives the profile screen under Robolectric against the test server. Each test signs a user in
 * through the AppTest helpers and opens ProfileActivity in one of three ways: from the main
 * screen's menu, from a chat's action bar, or with a hand-built intent. It then reads back the
 * views the screen fills. Small Activity extensions read texts, visibility flags and the labels
 * inside a FlowLayout, while editIntro and confirm drive dialogs through their buttons after
 * letting the looper run. Loading is asynchronous, so every step waits with waitUntil for a
 * visible result before it asserts. The last two tests call ProfileFragment.formatLastActivity and
 * the MyProfile cache directly, with no screen at all.
 */
package com.veldalix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.edmodo.cropper.CropImageView
import com.veldalix.Configuration
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.hzqtc.flowlayout.FlowLayout
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.storage.Cache
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.*
import com.veldalix.app.ui.fragment.LoginFragment
import com.veldalix.app.ui.fragment.MainFragment
import com.veldalix.app.ui.fragment.ProfileFragment
import com.veldalix.server.ServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 13, 14: the own and another user's profile, the intro, the picture, sign-out; the rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest : AppTest() {

    /** A returning user with a saved token, profile and the server's interests list. */
    private fun returningUser(interests: List<String>): ServerStandIn.User {
        // The interests passed here are the ids the server stores; the profile later shows them by
        // their display names, as in the maa id that shows as Meet anyone around.
        val me = server.addUser("Ann", "Lee", 52.52, 13.40, interests)
        me.intro = "Hello from Ann"
        signedInAs(me)
        // updateInterests loads the interests list in the background, so the next line polls
        // haveData rather than assuming the list is ready; screens opened afterwards depend on it
        // for their labels.
        NetworkFacade.updateInterests()
        waitUntil("interests") { InterestsStorage.haveData }
        return me
    }

    /** The own profile, opened from the main screen's menu. */
    private fun openOwnProfile(): ProfileActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu click is made only after MainFragment is shown, so it acts on the loaded main
        // screen.
        waitUntil("main screen") { shownFragment(main) is MainFragment }
        shadowOf(main).clickMenuItem(R.id.menuMainMyProfile)
        // nextStartedActivity hands over the intent the menu click started; openProfile then
        // builds the profile activity from that intent.
        return openProfile(shadowOf(main).nextStartedActivity)
    }

    private fun openProfile(intent: Intent): ProfileActivity {
        // The component check makes a caller fail right here if the click started some other
        // screen instead of the profile.
        assertEquals(ProfileActivity::class.java.name, intent.component!!.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // The last-activity text stays empty until the profile data has arrived, so every test
        // waits for it to be non-empty before reading anything else.
        waitUntil("profile loaded") { profile.find<TextView>(R.id.profileFragmentLastActivity).text.isNotEmpty() }
        return profile
    }

    private fun <T : View> Activity.find(id: Int): T = findViewById(id)

    private fun Activity.text(id: Int) = find<TextView>(id).text.toString()

    /**
     * Answers one Boolean per id, in the order given, so a test compares against a list such as
     * [false, true, true, true].
     */
    private fun Activity.visible(vararg ids: Int) = ids.map { find<View>(it).visibility == View.VISIBLE }

    /**
     * A child is either a tag view that holds a tagViewLabel TextView or is itself a TextView; the
     * elvis fallback reads the child directly in the second case.
     */
    private fun Activity.labels(id: Int): List<String> = find<FlowLayout>(id).let { flow ->
        (0 until flow.childCount).map { (flow.getChildAt(it).findViewById<TextView>(R.id.tagViewLabel) ?: flow.getChildAt(it) as TextView).text.toString() }
    }

    private fun confirm() {
        // Letting the looper run first makes sure the dialog opened by the preceding click exists
        // before getLatestAlertDialog is read.
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Opens the intro editor, types the text and presses save. It answers the DialogFragment so
     * the caller can see whether it was dismissed, meaning the save succeeded, or is still added,
     * meaning the save failed.
     */
    private fun ProfileActivity.editIntro(text: String): DialogFragment {
        find<View>(R.id.profileFragmentEditIntro).performClick()
        idle()
        // The fragment is looked up by its tag only after idle(), once the transaction that adds
        // it has been committed.
        val editor = fragmentManager.findFragmentByTag("intro editor") as DialogFragment
        editor.dialog.findViewById<EditText>(R.id.profileIntroEditorFragmentText).setText(text)
        editor.dialog.findViewById<Button>(R.id.profileIntroEditorFragmentSaveButton).performClick()
        return editor
    }

    @Test
    fun ownProfileFromMenuShowsInterestsAndSavesTheIntroUnlessRefused() {
        val me = returningUser(listOf("maa", "coffee", "running"))
        val profile = openOwnProfile()

        // A non-null drawable shows that a picture is already set before any upload happens.
        assertTrue(profile.find<ImageView>(R.id.profileFragmentUserpic).drawable != null)
        assertEquals("Hello from Ann", profile.text(R.id.profileFragmentIntro))
        assertEquals(listOf("Meet anyone around", "Coffee", "Running"), profile.labels(R.id.profileFragmentInterestsAll))
        // On the user's own profile, the common-interests block is hidden and the change-picture,
        // edit-intro and sign-out controls are shown; another user's profile hides those three
        // controls.
        assertEquals(listOf(false, true, true, true), profile.visible(R.id.profileFragmentCommonInterestsBlock,
            R.id.profileFragmentChangeUserpic, R.id.profileFragmentEditIntro, R.id.buttonLogout))

        val saved = profile.editIntro("I like coffee and running")
        // A successful save dismisses the editor, so isAdded turning false marks the end of the
        // round trip before the server's copy is read.
        waitUntil("intro saved") { !saved.isAdded }
        assertEquals("I like coffee and running", server.user(me.id)!!.intro)
        assertEquals("I like coffee and running", profile.text(R.id.profileFragmentIntro))
        assertEquals("Text has been saved", ShadowToast.getTextOfLatestToast())

        // The checked mistake: a save the server refuses (it is gone) keeps the dialog and the old intro.
        server.stop()
        // With the server stopped the request fails; the toast is the sign that the app has
        // handled the failure.
        val editor = profile.editIntro("Never saved")
        waitUntil("no-connection toast") { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        // After a failed save the editor stays open, so the typed text is kept. The screen and the
        // cached MyProfile both still hold the last intro that was saved.
        assertTrue(editor.isAdded && editor.dialog.isShowing)
        assertEquals("I like coffee and running", profile.text(R.id.profileFragmentIntro))
        assertEquals("I like coffee and running", MyProfile.data.intro)
    }

    @Test
    fun othersProfileFromChatShowsCommonInterestsAndCommunities() {
        val me = returningUser(listOf("maa", "coffee", "running"))
        val bob = server.addUser("Bob", "Stone", 52.52, 13.41, listOf("maa", "coffee", "hiking", "music"))
        bob.intro = "Bob here"
        // Both users are joined to the same two communities and share two interests; the message
        // then gives the signed-in user a dialog row from which the chat can be opened.
        for (c in listOf("c-runners", "c-games")) listOf(me, bob).forEach { server.setCommunityState(it.id, c, "joined") }
        server.sendMessage(bob.id, me.id, "Coffee?")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = { main.findViewById<RecyclerView>(R.id.dialogFragmentDialogs) }
        // Polling for the view holder at position 0 waits until the dialogs have loaded and been
        // bound.
        waitUntil("dialogs") { list()?.findViewHolderForAdapterPosition(0) != null }
        list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The action bar is clicked only once the chat knows its companion, whose profile the
        // click opens.
        waitUntil("chat") { chat.person?.id == bob.id }
        chat.supportActionBar!!.customView.performClick()
        val profile = openProfile(shadowOf(chat).nextStartedActivity)

        // Shared interests go to the common list and the other user's remaining interests to the
        // all list. The all list reads Live music before Hiking, which is not the order of the
        // user's own list.
        assertEquals(listOf("Meet anyone around", "Coffee"), profile.labels(R.id.profileFragmentInterestsCommon))
        assertEquals(listOf("Live music", "Hiking"), profile.labels(R.id.profileFragmentInterestsAll))
        assertEquals("Bob here", profile.text(R.id.profileFragmentIntro))
        assertEquals("Bob", profile.supportActionBar!!.title)
        // The other user was active moments before, which falls in the just-now step that
        // lastActivityReadsInCoarseSteps pins down.
        assertEquals("Last Activity: just now", profile.text(R.id.profileFragmentLastActivity))
        assertEquals(listOf(false, false, false), profile.visible(R.id.profileFragmentChangeUserpic, R.id.profileFragmentEditIntro, R.id.buttonLogout))
        assertEquals(listOf("Veldalix", "Runners of the Park", "Board Game Night"), profile.labels(R.id.profileFragmentCommonCommunities))
        // Index 2 is the last listed community; the intent it starts must carry that community's
        // id in a DbCommunity extra.
        profile.find<FlowLayout>(R.id.profileFragmentCommonCommunities).getChildAt(2).performClick()
        val community = shadowOf(profile).nextStartedActivity
        assertEquals(CommunityActivity::class.java.name, community.component!!.className)
        assertEquals("c-games", (community.getSerializableExtra(CommunityActivity.KEY_COMMUNITY) as DbCommunity).communityId)

    }

    @Test
    fun commonInterestsAreThoseBothShareWhenFiltering() {
        returningUser(listOf("maa", "coffee", "running"))
        // others' interests, the filter extra (null: left out, as the chat does) -> common, all
        val cases = listOf(
            Triple(listOf("hiking", "music", "unknown"), null, listOf("None") to listOf("Live music", "Hiking")),
            Triple(listOf("coffee", "running"), true, listOf("Coffee", "Running") to listOf()),
            Triple(listOf("maa", "hiking"), false, listOf("None") to listOf("Meet anyone around", "Hiking")))
        // Traced case by case. With the filter true and interests coffee and running, both are
        // shared, so they fill the common list, and the all list is empty with its block hidden.
        // With the filter false, the shared maa stays in the all list and the common list reads
        // None. The id unknown shows in neither list.
        for ((interests, filter, expected) in cases) {
            val other = server.addUser("Bob", "Stone", interests = interests)
            // The BasicProfile is built straight from the new user's fields and passed as the
            // person extra, with no fetch beforehand.
            val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
                .putExtra(ProfileActivity.EXTRA_PERSON, BasicProfile(other.id, other.name, other.surname, null, null, interests, null, 0, null))
            if (filter != null) intent.putExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, filter)
            val profile = openProfile(intent)
            assertEquals(expected.first, profile.labels(R.id.profileFragmentInterestsCommon))
            assertEquals(expected.second, profile.labels(R.id.profileFragmentInterestsAll))
            // The all-interests block is visible exactly when its list has entries.
            assertEquals(listOf(expected.second.isNotEmpty()), profile.visible(R.id.profileFragmentAllInterestsBlock))
        }
    }

    @Test
    fun pickedPictureIsCroppedRotatedAndUploaded() {
        val me = returningUser(listOf("maa", "coffee"))
        val profile = openOwnProfile()
        profile.find<View>(R.id.profileFragmentChangeUserpic).performClick()
        // Tapping change picture first asks for confirmation; after the positive button, the app
        // starts a pick from the media store for a result.
        confirm()
        idle()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data) // the user's own photos
        val file = File(profile.cacheDir, "picked.png")
        // A 300 by 200 landscape PNG is written, so a rotation shows up as swapped sides.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // receiveResult feeds the picked file's uri back as the result of the pick request.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()

        // The app answers the pick by starting the picture editor for a result, and the editor is
        // built from that intent.
        val edit = shadowOf(profile).nextStartedActivityForResult
        val picture = Robolectric.buildActivity(ProfilePictureActivity::class.java, edit.intent).setup().get()
        idle()
        // Reads the bitmap shown by the image view inside the CropImageView.
        val image = { (picture.find<CropImageView>(R.id.profilePictureFragmentImageCrop).findViewById<ImageView>(com.edmodo.cropper.R.id.ImageView_image).drawable as BitmapDrawable).bitmap }
        val before = image()
        assertTrue(before.width > before.height)
        shadowOf(picture).clickMenuItem(R.id.menuProfilePictureRotate)
        val after = image()
        // Rotating swaps width and height, for example 300 by 200 becomes 200 by 300.
        assertEquals(listOf(before.height, before.width), listOf(after.width, after.height))

        picture.find<Button>(R.id.profilePictureFragmentSave).performClick()
        // The editor finishes once the upload is done, which is why isFinishing is the signal to
        // wait for.
        waitUntil("uploaded") { picture.isFinishing }
        val url = server.user(me.id)!!.userpic!!
        val jpeg = java.net.URL(url).readBytes()
        // inJustDecodeBounds fills in only the size and MIME type, without decoding any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
        assertEquals("image/jpeg", bounds.outMimeType)
        assertTrue(bounds.outWidth > 0 && bounds.outWidth == bounds.outHeight) // cropped square
        // The editor's result is passed back to the profile by hand, because the two activities
        // are built separately.
        shadowOf(profile).receiveResult(edit.intent, shadowOf(picture).resultCode, shadowOf(picture).resultIntent)
        waitUntil("new picture shown") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) // Picasso batches its results on a timer
            // Both must change: the cached profile's large-picture url, and the image view, which
            // must now hold Picasso's drawable type.
            MyProfile.data.userpicLarge == url && profile.find<ImageView>(R.id.profileFragmentUserpic).drawable.javaClass.simpleName == "PicassoDrawable"
        }
    }

    @Test
    fun signOutFromOwnProfileLogsOut() {
        returningUser(listOf("maa", "coffee"))
        // The token is read before sign-out so the server can be asked about it afterwards.
        val token = Configuration.appToken
        val profile = openOwnProfile()
        profile.find<View>(R.id.buttonLogout).performClick()
        confirm()
        waitUntil("logged out") { profile.isFinishing }

        // Sign-out removes the token on the server and leaves an empty token locally.
        assertNull(server.userByToken(token))
        assertEquals("", Configuration.appToken)
        // The profile starts the main screen on sign-out; built from that intent, the main screen
        // shows the login fragment.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        idle()
        assertTrue(shownFragment(main) is LoginFragment)
    }

    @Test
    fun lastActivityReadsInCoarseSteps() {
        // formatLastActivity takes the elapsed milliseconds since the last activity; a null input
        // gives a null result.
        val format = ProfileFragment()::formatLastActivity
        val minute = 60_000L
        assertEquals(null, format(null))
        // Boundaries of the steps: 15 minutes, 30 minutes, 60 minutes, one day (1440 minutes), one
        // minute past a day, 8 days and 31 days.
        val expected = mapOf(0L to "just now", 15L to "just now", 16L to "~15mins", 30L to "~15mins", 31L to "~30mins",
            60L to "~30mins", 61L to "today", 60L * 24 to "today", 60L * 24 + 1 to "this week", 60L * 24 * 8 to "over a week ago",
            60L * 24 * 31 to "over a month ago")
        // Each key is a whole number of minutes, and adding 59_999 ms puts the value at the very
        // end of that minute. So 15 minutes plus 59.999 s still reads just now, while 16 minutes
        // reads ~15mins, which pins each step's upper edge.
        expected.forEach { (minutes, text) -> assertEquals("$minutes min", text, format(minutes * minute + 59_999)) }
    }

    @Test
    fun myProfileIsSavedAndLoadedAgain() {
        // A second reader of the same store, as the app after a restart.
        val reader = { object : Cache<BasicProfile>("me") {
            override val className = BasicProfile::class.java
            override val defaultValue = BasicProfile.EMPTY
        }.data }

        MyProfile.save(BasicProfile("u1", "Ann", "Lee", "http://pic/1", "http://pic/1L", listOf("maa", "coffee"), 300, 2, null, "Hi"))
        val loaded = reader()
        assertEquals(listOf("u1", "Ann", "Lee", "http://pic/1L", "Hi", listOf("maa", "coffee")),
            listOf(loaded.id, loaded.name, loaded.surname, loaded.userpicLarge, loaded.intro, loaded.interests))
        // After a profile with a name and interests is saved, MyProfile reports it as cached and
        // as having interests.
        assertTrue(MyProfile.isCached && MyProfile.haveInterests)

        MyProfile.save(null)
        // Saving null clears the store, and the reader then answers the very BasicProfile.EMPTY
        // object, checked here by identity.
        assertTrue(reader() === BasicProfile.EMPTY)
        assertFalse(MyProfile.isCached)
        MyProfile.save(BasicProfile("u1", "", "Lee", null, null, null, null, 0, null)) // no name: not a cached profile
        assertFalse(MyProfile.isCached)

        // The store is me.json in filesDir. Malformed content makes the reader fall back to the
        // default object instead of throwing.
        File(RuntimeEnvironment.getApplication().filesDir, "me.json").writeText("{not json")
        assertTrue(reader() === BasicProfile.EMPTY)
    }
}
