/*
 * Passes its argument to Addons.puesto; the receiver cast fails unless it is an Addons.
 */
package com.zaldetec.nativa.addons

internal class AddonsOtrosEstados1 (private val receiver:Any?) : Function1<Any?, AddonPuesto?> {
    override fun invoke(p1: Any?): AddonPuesto? {
        return (receiver as Addons).puesto(p1)
    }
}
