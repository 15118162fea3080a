/*
 * Provides a callable object that passes an optional location to
 * NetworkFacade.updateConfiguration, with false as the second argument.
 */
package com.veldalix.app.ui.fragment

import android.location.Location

import bolts.Task

import com.veldalix.DynamicConfiguration
import com.veldalix.app.network.NetworkFacade

internal object ConfigurationUpdater {
    operator fun invoke(location: Location?): Task<DynamicConfiguration?> {
        return NetworkFacade.updateConfiguration(location, false)
    }
}
