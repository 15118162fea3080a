/*
 * Marker interface with no members, giving response wrappers one common type.
 */
package com.veldalix.app.services.v1

interface ResponseResult
