/*
 * Concrete application class that supplies ExcusesFlavour as the flavor.
 */
package com.veldalix

class ExcusesApp : AppBase() {
    override val flavor: ExcusesFlavour = ExcusesFlavour
}
