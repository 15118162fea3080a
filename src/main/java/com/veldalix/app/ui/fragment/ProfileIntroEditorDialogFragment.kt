/*
 * A dialog lets the user edit a profile intro, prefilled from the arguments that newInstance
 * stores. Pressing the keyboard's Done action or the save button calls save, which hides the
 * keyboard and sends the text through an AsyncRequest to API.instance.intro. On success the
 * returned profile is stored through MyProfile, the dialog is dismissed and onDismiss receives the
 * saved intro. On error onDismiss receives null. The callback lives only in a field, not in the
 * arguments bundle, so newInstance is the place that wires it.
 */
package com.veldalix.app.ui.fragment

import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.veldalix.app.R
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseUser
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.BaseActivity
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.toastLong
import vc.rux.kotan.toastShort

class ProfileIntroEditorDialogFragment : DialogFragment() {

    /**
     * Receives the server's intro after a successful save, or null when the request fails; it
     * defaults to doing nothing.
     */
    var onDismiss: (intro: String?) -> Unit = {}

    val text: EditText by LazyView(R.id.profileIntroEditorFragmentText)

    val inputMethodManager: InputMethodManager by lazy {
        // Resolved on first use, so the fragment must be attached by then; a null activity makes
        // the cast throw.
        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Get the userId argument, or "" if missing.
     */
    val userId: String get() = arguments?.getString(KEY_USER_ID) ?: ""

    /**
     * Get the text argument, or "" if missing.
     */
    val sourceText: String get() = arguments?.getString(KEY_TEXT, "") ?: ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater?.inflate(R.layout.profile_intro_editor_fragment, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.setTitle("Introduce yourself")

        text.setText(sourceText)
        // Puts the cursor after the prefilled text, for example at index 5 for "Hello".
        text.setSelection(sourceText.length)
        text.imeOptions = EditorInfo.IME_ACTION_DONE
        text.setRawInputType(InputType.TYPE_CLASS_TEXT)
        text.setOnEditorActionListener { v, actionId, event ->
            // Prevent new-line from occurring
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save()
                // Returning true consumes the Done action, so no other handler acts on it.
                true
            } else {
                false
            }
        }

        // forces the keyboard to pop up
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        view.findViewById<View>(R.id.profileIntroEditorFragmentSaveButton).onClick { save() }
    }

    fun save() {
        // Assumes the host is a BaseActivity; the apply block below runs the toast calls in that
        // activity's scope.
        val activity = activity as BaseActivity
        activity.window.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN))
        activity.apply {
            AsyncRequest<ResponseUser>()
                    .onExec { API
                            .instance
                            .intro(text.text.toString()) }
                    .onPreResponse { MyProfile.save(it.profile) }
                    .onResponse {
                        toastShort("Text has been saved")
                        dismiss()
                        onDismiss(it.profile.intro)
                    }
                    .onError {
                        toastLong(R.string.noPeopleNoConnection)
                        onDismiss.invoke(null)
                    }
                    .onFinish { }
                    .query()
        }
    }

    companion object {

        const val KEY_TEXT = "text"
        const val KEY_USER_ID = "userId"

        /**
         * Puts both strings into the arguments bundle and assigns the callback directly to the
         * field; the default callback ignores its value.
         */
        fun newInstance(userId: String, sourceText: String, onDismiss: (intro: String?) -> Unit = {_ ->}): ProfileIntroEditorDialogFragment {
            val fragment = ProfileIntroEditorDialogFragment()
            val args = Bundle()
            args.putString(KEY_TEXT, sourceText)
            args.putString(KEY_USER_ID, userId)
            fragment.arguments = args
            fragment.onDismiss = onDismiss
            return fragment
        }

    }

}
