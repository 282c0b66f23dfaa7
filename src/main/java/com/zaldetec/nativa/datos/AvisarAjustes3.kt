/*
 * Calls the Sincro.alLlegar callback, if one is set, with the one-element set "ajustes".
 */
package com.zaldetec.nativa.datos

suspend fun avisarAjustes3() {
        Sincro.alLlegar?.invoke(setOf("ajustes"))
    }
