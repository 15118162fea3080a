/*
 * Copies text to the activity's clipboard as plain text, using the text as its label too. Null or
 * blank text is ignored.
 */
package com.veldalix.app.ui.activity

import android.content.ClipData

class ClipboardCopier(
	private val activity: UserVerificationActivity
) : (String?) -> Unit? {
	override fun invoke(text: String?) = text?.let {
		if (it.isNotBlank()) {
			activity.clipboard.setPrimaryClip(ClipData.newPlainText(it, it))
		}
	}
}
