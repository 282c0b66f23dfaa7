/*
 * Wraps Addons.mapa as a function value that turns an AddonPuesto into its saved map.
 */
package com.zaldetec.nativa.addons

internal class PonerPropiaMapa(private val receiver: Addons) : (AddonPuesto) -> Map<String, Any?> {
    override fun invoke(puesto: AddonPuesto): Map<String, Any?> {
        return receiver.mapa(puesto)
    }
}
