/*
 * Wraps a list of dialog items as an open, subclassable response result.
 */
package com.veldalix.app.services.v1

open class ResponseDialogs constructor(val dialogs: List<DialogItem>) : ResponseResult
