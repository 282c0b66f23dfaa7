/*
 * Sorts addon names by the position Enlaces.puestoDeAddon gives their addon, found first through a
 * matching link and else through Addons.lista.
 */
package com.zaldetec.nativa.addons

import kotlin.comparisons.compareValues

private class OrdenDeAjustesComparator<T>(
    private val enlaces: List<Enlace>,
    private val n: Int
) : Comparator<T> {
    override fun compare(nombreA: T, nombreB: T): Int {
        // A link's addon is looked up before the list's url, and a name found in neither takes
        // position n.
        val a = enlaces.firstOrNull { it.nombreAddon == nombreA as String }
            ?.let { Enlaces.puestoDeAddon(it.addon) }
            ?: Addons.lista.firstOrNull { it.nombre == (nombreA as String) }
                ?.let { Enlaces.puestoDeAddon(it.url) }
            ?: n
        val b = enlaces.firstOrNull { it.nombreAddon == nombreB as String }
            ?.let { Enlaces.puestoDeAddon(it.addon) }
            ?: Addons.lista.firstOrNull { it.nombre == (nombreB as String) }
                ?.let { Enlaces.puestoDeAddon(it.url) }
            ?: n
        return compareValues(a, b)
    }
}
