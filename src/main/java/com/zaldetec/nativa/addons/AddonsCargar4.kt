/*
 * Runs the reset check for each triple in order; any thrown exception skips the remaining triples.
 */
package com.zaldetec.nativa.addons

import org.json.JSONObject

suspend fun cargarManifiestos(deEnlaces: List<Triple<String, JSONObject?, String>>) {
    for ((url, rapido, sitio) in deEnlaces) {
        Enlaces.resetearSiCambioNuestroAddon(url, rapido, sitio)
    }
}
