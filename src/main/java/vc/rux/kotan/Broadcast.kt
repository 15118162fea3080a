package vc.rux.kotan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.io.Serializable

/**
 * A typed broadcast channel: its action is the subclass name and its payload travels as a
 * Serializable extra.
 */
open class Broadcast<T> {
	val action: String = javaClass.name

	fun sendBroadcast(context: Context?, data: T) {
		context?.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(EXTRA_DATA, data as Serializable))
	}

	fun broadcastReceiver(context: Context, handler: (T) -> Unit): ExtendedBroadcastReceiver =
		ExtendedBroadcastReceiver(IntentFilter(action)) { intent ->
			@Suppress("UNCHECKED_CAST")
			handler(intent.getSerializableExtra(EXTRA_DATA) as T)
		}

	companion object {
		const val EXTRA_DATA = "data"
	}
}

/** A receiver that knows its own filter, so it can register and unregister itself. */
class ExtendedBroadcastReceiver(
	private val filter: IntentFilter,
	private val onIntent: (Intent) -> Unit
) : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) = onIntent(intent)

	fun register(context: Context) {
		context.registerReceiver(this, filter)
	}

	fun unregister(context: Context) {
		context.unregisterReceiver(this)
	}
}
