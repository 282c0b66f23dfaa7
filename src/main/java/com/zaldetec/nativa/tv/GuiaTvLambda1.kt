/*
 * Holds an App plus four untyped values and runs one no-argument action chosen by classId:
 * guiaTvAbrir, the Telegram add-on action, or pantallaTvListas. Each branch casts primero through
 * cuarto back to the types that branch needs, so the constructor must have stored matching values.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import com.zaldetec.addon.tutelegram.AddonTuTelegram
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

class GuiaTvLambda1 : Function0<Any?> {
    /**
     * Only 0 and 1 are matched explicitly, and every other value runs pantallaTvListas.
     */
    @JvmField val classId: Int

    @JvmField val app: App

    @JvmField val primero: Any?

    @JvmField val segundo: Any?

    @JvmField val tercero: Any?

    @JvmField val cuarto: Any?

    constructor(
        scope: CoroutineScope,
        movido: MutableState<*>?,
        telegram: TelegramDeAddon?,
        app: App,
        mensaje: MutableState<*>?,
    ) {
        // The Telegram constructor fixes the id at 1, so its scope, states and add-on land in the
        // slots that branch 1 reads.
        this.classId = 1
        this.primero = scope
        this.segundo = movido
        this.tercero = telegram
        this.app = app
        this.cuarto = mensaje
    }

    /**
     * Here the caller supplies the id. tercero is typed String, which fits branch 0 (the server
     * text) and the else branch (the list text).
     */
    constructor(
        app: App,
        primero: Any?,
        segundo: Any?,
        tercero: String,
        cuarto: Any?,
        classId: Int,
    ) {
        this.classId = classId
        this.app = app
        this.primero = primero
        this.segundo = segundo
        this.tercero = tercero
        this.cuarto = cuarto
    }

    override operator fun invoke(): Any? = when (classId) {
        0 -> {
            val ids = primero as LongArray
            val abierto = segundo as DirectoAbierto
            val servidor = tercero as String
            val catalogo = cuarto as String
            guiaTvAbrir(app, ids, abierto, servidor, catalogo)
        }
        1 -> {
            val scope = primero as CoroutineScope
            val movido = segundo as MutableState<*>?
            val telegram = tercero as TelegramDeAddon?
            val mensaje = cuarto as MutableState<*>?
            AddonTuTelegram.telegramLambda(scope, movido, telegram, app, mensaje)
        }
        else -> {
            val lista = primero as List<*>
            val otraLista = segundo as List<*>
            val texto = tercero as String
            val funcion = cuarto as Function1<*, *>
            pantallaTvListas(app, lista, otraLista, texto, funcion)
        }
    }
}
