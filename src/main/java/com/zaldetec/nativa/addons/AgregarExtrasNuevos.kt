/*
 * Appends extras to v.extras, skipping any clave already present; among duplicates in ex, the
 * first one wins.
 */
package com.zaldetec.nativa.addons

fun agregar(ex: List<ExtraDeAddon>, v: Enlaces.EnVivo) {
    for (e in ex) if (v.extras.none { it.clave == e.clave }) v.extras.add(e)
}
