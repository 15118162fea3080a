/*
 * Property delegate holding a value that starts at defaultValue.
 */
package com.veldalix.app.misc

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class NotNullValue<T>(val defaultValue: T) : ReadWriteProperty<Any, T> {
    var value: T = defaultValue

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // Assigning null stores defaultValue, so reads return null only when defaultValue is null.
        this.value = value ?: defaultValue
    }
    override fun getValue(thisRef: Any, property: KProperty<*>): T = value
}
