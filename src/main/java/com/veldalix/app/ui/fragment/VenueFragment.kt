/*
 * Shows one venue handed in through fragment arguments: up to three pictures, the address with a
 * static map that opens a geo intent, an optional send-to-chat button that broadcasts the venue,
 * contact buttons and a line of event or opening times. newInstance packs the venue and the send
 * flag into a Bundle, onCreate reads them back into fields, and onActivityCreated binds every view
 * from that venue, so the venue must be present by then. The Contact enum pairs each contact kind
 * with its icon, strings and action, and contactButtonFactory builds the button view that
 * makeHandler fills in.
 */
package com.veldalix.app.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veldalix.app.R
import com.veldalix.app.message.BroadcastSendVenueMessage
import com.veldalix.app.message.SEND_MESSAGE_VENUE
import com.veldalix.app.misc.ExternalIntents
import com.veldalix.app.misc.ifPresent
import com.veldalix.app.misc.or
import com.veldalix.app.services.v1.Venue
import com.veldalix.app.ui.component.StaticMapGradient
import com.veldalix.app.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastShort

class VenueFragment : Fragment(){
    companion object {
        val KEY_VENUE = "venue"
        val KEY_CAN_SEND = "canSend"

        /**
         * Values go into the arguments Bundle rather than fields, so the framework keeps them when
         * it recreates the fragment.
         */
        fun newInstance(venue: Venue, canSend: Boolean): VenueFragment{
            val fragment = VenueFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_VENUE, venue)
            bundle.putBoolean(KEY_CAN_SEND, canSend)
            fragment.arguments=bundle
            return fragment
        }

        /**
         * Day and short month name in the default locale, for example "05 Mar"; no year is shown.
         */
        val dateWithoutYearFormatter = SimpleDateFormat("dd MMM")
        val venueTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        val timeFormat = venueTimeFormat

        /**
         * Joins the day and short time, for example "05 Mar 7:30 PM" in a US locale.
         */
        fun eventDateFormat(date: Date): String {
            return dateWithoutYearFormatter.format(date) + " " + timeFormat.format(date)
        }
    }

    /**
     * Stays null until onCreate reads the arguments; onActivityCreated requires it to be set.
     */
    var venue : Venue? = null
    var canSend = true

    //views
    val imageAddress : StaticMapGradient by LazyView(R.id.venueFragmentImageAddress)
    val timeString : TextView by LazyView(R.id.venueFragmentTime)
    val socialButtons : LinearLayout by LazyView(R.id.venueFragmentSocialButtons)

    val title : String get() = venue?.name ?: ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key yields null here, not an exception.
        venue = arguments?.getSerializable(KEY_VENUE) as Venue?
        canSend = (arguments?.getSerializable(KEY_CAN_SEND) as Boolean?).or(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.venue_fragment,null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws if the fragment was built without a venue argument, for example without
        // newInstance.
        val venue = venue!!
        val activity = activity

        // Each slot is filled only when the list is long enough; pictures past the third are not
        // shown, and unused slots keep their layout content.
        if (venue.pictures.size > 0)
        Picasso.with(activity).loadUserpicInto(venue.pictures[0].url, view.findViewById<View>(R.id.venueFragmentImage1) as ImageView)
        if (venue.pictures.size > 1)
        Picasso.with(activity).loadUserpicInto(venue.pictures[1].url, view.findViewById<View>(R.id.venueFragmentImage2) as ImageView)
        if (venue.pictures.size > 2)
        Picasso.with(activity).loadUserpicInto(venue.pictures[2].url, view.findViewById<View>(R.id.venueFragmentImage3) as ImageView)

        (view.findViewById<View>(R.id.venueFragmentTextAddress) as TextView).text = venue.location.address
        imageAddress.setLocation(venue.location.latitude, venue.location.longitude)
        imageAddress.onClick {
            val geoLocation = "${venue.location.latitude},${venue.location.longitude}"
            // With latitude 52.5, longitude 13.4 and name "Old Mill" this gives
            // "geo:52.5,13.4?q=52.5,13.4(Old%20Mill)", so the map app drops a labelled pin;
            // encoding keeps spaces in the name out of the raw URI.
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("geo:$geoLocation?q=$geoLocation(${Uri.encode(venue.name)})"))
            safeIntentLaunch(intent)
        }


        (view.findViewById<View>(R.id.venueFragmentSendToChat).setVisibility(canSend).onClick {
            SEND_MESSAGE_VENUE.sendBroadcast(activity, BroadcastSendVenueMessage(venue))
        })

        //social buttons
        fun makeHandler(value : String?, contact : Contact) {
            // Null or empty contact values add no button, so the value!! in the click handler cannot
            // fail.
            if ((value ?:"").isEmpty()) return
            // Label comes from labelStringId, while the long-press toast uses hintStringId.
            val view = contactButtonFactory(contact.iconId, resources.getText(contact.labelStringId))
            view.onLongClick{
                activity?.toastShort(contact.hintStringId)
                true
            }
            view.onClick {
                contact.doAction(activity,value!!)
            }
            socialButtons.addView(view)
        }
        // Clears buttons from an earlier run so they are not added twice.
        socialButtons.removeAllViews()
        venue.contacts ifPresent { contacts ->
            makeHandler(contacts.email, Contact.EMAIL)
            makeHandler(contacts.phone, Contact.PHONE)
            makeHandler(contacts.website, Contact.WEBSITE)
        }

        // Needs both start and end dates; for example "05 Mar 7:00 PM - 05 Mar 11:00 PM".
        val timeString: CharSequence = if (venue.isEvent && venue.event?.dateStart != null && venue.event?.dateEnd != null){
            eventDateFormat(venue.event!!.dateStart!!) + " - " + eventDateFormat(venue.event!!.dateEnd!!)
        } else if (venue.isPlace && venue.place?.hours != null){
            try {
                // A missing today entry or an invalid span throws, and the catch below turns it
                // into empty text, which hides the view.
                val hours = venue.place!!.hours.today!!
                if (!hours.valid.or(false)) throw IllegalArgumentException("Not valid timespan")
                val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                val nowMin = Calendar.getInstance().get(Calendar.MINUTE)
                // compare as minutes since midnight
                val nowTotal = nowHour * 60 + nowMin
                // With hours 9:00–18:00: at 8:45, 525 < 540 gives "Opens at"; at 18:30, 1110 >
                // 1080 gives "Closed"; at exactly 18:00, 1080 is not greater, so it still reads
                // "Open until".
                if (nowTotal < hours.fromHours * 60 + hours.fromMinutes) {
                    "Opens at " + venueTimeFormat.format(hours.todayFrom)
                } else if (nowTotal > hours.toHours * 60 + hours.toMinutes) {
                    "Closed"
                } else {
                    "Open until " + venueTimeFormat.format(hours.todayTo)
                }
            } catch (e:Exception) { "" }
        } else ""
        this.timeString.text = timeString
        // Hides the time line whenever no case produced text.
        this.timeString.setVisibility(!timeString.isBlank())
    }


    /**
     * Catches every exception, not only a missing handler app, and shows the same toast as the
     * contact buttons.
     */
    private fun safeIntentLaunch(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            activity?.toastShort(R.string.contactErrorLaunchExternalAll)
        }
    }

    /**
     * iconId draws the button, hintStringId is the long-press toast and labelStringId is the text
     * under the icon.
     */
    enum class Contact(val iconId: Int, val hintStringId: Int, val labelStringId: Int){
        WEBSITE(R.drawable.ic_contact_website, R.string.contactHintWebsite,R.string.contactHintWebsiteLabel){
            // The value is parsed exactly as stored, with no scheme added.
            override fun makeIntent(arg : String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(arg))
        },
        PHONE(R.drawable.ic_contact_call, R.string.contactHintCall, R.string.contactHintCallLabel){
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            override fun makeIntent(arg : String) : Intent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$arg"))
        },
        EMAIL(R.drawable.ic_contact_email, R.string.contactHintEmail,R.string.contactHintEmailLabel){
            // EMAIL overrides doAction, so this empty intent is never launched by doAction.
            override fun makeIntent(arg: String) : Intent = Intent()
            override fun doAction(activity: Activity, arg: String) {
                ExternalIntents.openEmailClient(activity, arg, activity.getString(R.string.contactEmailDefaultSubject), activity.getString(R.string.contactEmailDefaultBody))
            }
        }
        ;

        open fun getLabel(url: String): String = url
        /**
         * Other contact kinds launch their intent from here; with no app to open it, a toast says so.
         */
        open fun doAction(activity: Activity, arg : String) = try { activity.startActivity(makeIntent(arg)) } catch (e: ActivityNotFoundException) { activity.toastShort(R.string.contactErrorLaunchExternalAll) }
        /**
         * Every constant must supply this; doAction uses it unless overridden.
         */
        abstract fun makeIntent(arg: String): Intent
    }

   internal fun contactButtonFactory(icon: Int, label: CharSequence): View {
        // Inflated without a parent, so the layout params are set explicitly below.
        val view = LayoutInflater.from(activity).inflate(R.layout.btn_contact, null)
        (view.findViewById<View>(R.id.btnContactButton) as ImageView).setImageResource(icon)
        (view.findViewById<View>(R.id.btnContactLabel) as TextView).text = label
        // Weight 1 gives each button an equal share of the space along socialButtons' orientation.
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        return view
    }

}
