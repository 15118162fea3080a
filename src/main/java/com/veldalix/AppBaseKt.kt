@file:JvmName("AppBaseKt")

package com.veldalix

import android.content.Context

/**
 * Ignore the context and return the singleton, so lazy calls look like construction.
 */
fun Configuration(context: Context): Configuration = Configuration

fun GlobalCommunity(context: Context): GlobalCommunity = GlobalCommunity
