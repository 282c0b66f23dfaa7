/*
 * Wraps Enlaces.puestoDeAddon as a function from a URL to its position.
 */
package com.zaldetec.nativa.addons

private class OrdenarPuesto() : (String) -> Int {
    override fun invoke(url: String): Int = Enlaces.puestoDeAddon(url)
}
