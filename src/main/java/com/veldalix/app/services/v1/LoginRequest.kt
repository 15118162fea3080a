/*
 * Base for login requests that carries device details and a campaign string, both filled with
 * empty defaults.
 */
package com.veldalix.app.services.v1

abstract class LoginRequest(
    var device: Device = Device.emptyDevice,
    var campaign: String = ""
) {
    class Device(
        var name: String = "",
        var model: String = "",
        var os: String = ""
    ) {
        companion object {
            /**
             * One shared instance is the default device for every request built without its own.
             */
            val emptyDevice = Device()
        }
    }
}
