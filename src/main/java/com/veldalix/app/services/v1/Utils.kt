/*
 * Coarsens distances: values under 500 become 0, under 1000 round down to hundreds, and larger
 * ones round down to thousands.
 */
package com.veldalix.app.services.v1

/**
 * Reduces the precision of a distance value.
 */
fun reduceAccuracy(distance: Int): Int = when {
    distance < 500 -> 0
    distance < 1000 -> 100 * (distance / 100)
    else -> 1000 * (distance / 1000)
}

fun reduceAccuracy(distance: Double): Double = when {
    distance < 500 -> 0.0
    // Truncates before dividing, so 742.9 gives 700.0 and 2560.0 gives 2000.0.
    distance < 1000 -> 100.0 * (distance.toInt() / 100)
    else -> 1000.0 * (distance.toInt() / 1000)
}
