/*
 * Opens a channel either from a list index or from a typed number. mostrar unwraps the ids, group
 * and name states through PantallaTvKt helpers and calls abrirCanal. abrirPorNumero waits for
 * typing to settle, then parses and clears the typed text. It finds matching indices with
 * Canales.conNumero. No match shows a notice, one match opens directly, and several go to
 * elegirPorNumero. The chosen index returns to mostrar through PantallaTvLambda62 with selector 1.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.State

import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

object PantallaTvPropia {

    fun mostrar(app: App, idsA: State<*>, grupoA: State<*>, nombreA: State<*>, indice: Int) {
        abrirCanal(
            app,
            PantallaTvKt.`PantallaTv$lambda$10`(idsA),
            indice,
            PantallaTvKt.`PantallaTv$lambda$11`(grupoA),
            PantallaTvKt.`PantallaTv$lambda$12`(nombreA),
        )
    }

    suspend fun abrirPorNumero(
        escritas: Ref.ObjectRef<String>,
        app: App,
        idsA: State<*>,
        grupoA: State<*>,
        nombreA: State<*>,
    ) {
        // Give the viewer time to finish typing the channel number.
        delay(1500L)
        // Empty or non-digit text gives null. The buffer is cleared in either case, so the next
        // key press starts a new number.
        val numero = escritas.element.toIntOrNull()
        escritas.element = ""
        if (numero == null) {
            return
        }
        // The returned list holds channel indices, since its first element goes to abrirCanal
        // where mostrar passes an index.
        val lista = Canales.conNumero(
            PantallaTvKt.`PantallaTv$lambda$10`(idsA),
            PantallaTvKt.`PantallaTv$lambda$11`(grupoA),
            numero,
        )
        if (lista.isEmpty()) {
            app.avisar("No hay ning\u00fan canal con el n\u00famero $numero en este grupo.")
            return
        }
        if (lista.size == 1) {
            abrirCanal(
                app,
                PantallaTvKt.`PantallaTv$lambda$10`(idsA),
                lista[0],
                PantallaTvKt.`PantallaTv$lambda$11`(grupoA),
                PantallaTvKt.`PantallaTv$lambda$12`(nombreA),
            )
            return
        }
        elegirPorNumero(
            app,
            numero,
            PantallaTvKt.`PantallaTv$lambda$10`(idsA),
            lista,
            {},
            PantallaTvLambda62(app, idsA, grupoA, nombreA, 1),
        )
    }
}
