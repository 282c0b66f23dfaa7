/*
 * Turns an AddonPuesto into a map via Addons.mapa; the receiver must be an Addons.
 */
package com.zaldetec.nativa.addons

internal class AddonsGuardarLista1 (private val receiver:Any?) : Function1<AddonPuesto, Map<String, Any>> {
    override fun invoke(p1: AddonPuesto): Map<String, Any> {
        return (receiver as Addons).mapa(p1)
    }
}
