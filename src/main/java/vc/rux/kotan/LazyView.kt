package vc.rux.kotan

import android.app.Activity
import android.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Finds the view with [id] on first read, in an Activity, a framework Fragment's view or a View,
 * and keeps it until that root view changes.
 */
class LazyView<out T : View>(private val id: Int) : ReadOnlyProperty<Any, T> {
	private var root: View? = null
	private var view: T? = null

	override fun getValue(thisRef: Any, property: KProperty<*>): T {
		val currentRoot = when (thisRef) {
			is Activity -> thisRef.window.decorView
			is Fragment -> thisRef.view ?: throw IllegalStateException("${property.name} read before the view of ${thisRef.javaClass.simpleName} was created")
			is View -> thisRef
			else -> throw IllegalArgumentException("LazyView works on an Activity, a Fragment or a View")
		}
		if (root !== currentRoot || view == null) {
			@Suppress("UNCHECKED_CAST")
			view = currentRoot.findViewById<View>(id) as T
			root = currentRoot
		}
		return view!!
	}
}
