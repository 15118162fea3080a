/*
 * Login request that adds fbId, fbToken and googleToken, each empty by default, to the device and
 * campaign from LoginRequest.
 */
package com.veldalix.app.services.v1

class LoginData(
    var fbId: String = "",
    var fbToken: String = "",
    var googleToken: String = ""
) : LoginRequest()
