/*
 * Serializable value holding an interest id and a text, compared on both fields.
 */
package com.veldalix.app.services.v1

import java.io.Serializable

data class GreetMessage(val interestId: String, val text: String) : Serializable
