/*
 * Puts non-null, non-blank text on the activity's clipboard, using the same text as both the clip
 * label and the content.
 */
package com.veldalix.app.ui.activity

import android.content.ClipData

class CopyText(val activity: ChatActivity) : (String?) -> Unit? {
    override fun invoke(text: String?) = text?.let {
        if (text.isNotBlank()) {
            activity.clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        }
    }
}
