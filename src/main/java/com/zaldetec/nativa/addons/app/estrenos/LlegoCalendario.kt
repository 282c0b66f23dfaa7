/*
 * Calls Estrenos.delCalendario for k using only FUENTES that report disponible().
 */
package com.zaldetec.nativa.addons.app.estrenos

internal fun llegoCalendario(k: String) = Estrenos.delCalendario(k,
        Estrenos.FUENTES.filter { it.disponible() })
