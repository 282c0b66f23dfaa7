/*
 * Downloads the file for version nv, passing each progress value to bajandoState, then keeps the
 * file and a ready message; progress goes back to null on success or failure.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Actualizaciones

/** Descarga el APK y lo deja listo para instalar. */
internal suspend fun descargarActualizacion(
    actualizaciones: Actualizaciones, ctx: Context, nv: Actualizaciones.Nueva,
    bajandoState: MutableState<Int?>,
    apkState: MutableState<java.io.File?>,
    diceState: MutableState<Pair<String, Boolean>>
) {
    try {
        val apk = actualizaciones.descargar(ctx, nv) { bajandoAl -> bajandoState.value = bajandoAl }
        apkState.value = apk
        diceState.value = "Descargada la versión ${nv.version}. Pulsa «Instalar»." to false
    } catch (e: Exception) {
        // Only an IllegalStateException's own message is shown as is; other exceptions, or one
        // with no message, get the generic text with the class name.
        diceState.value = ((e as? IllegalStateException)?.message ?: "No se ha podido descargar (${e.javaClass.simpleName}).") to true
    }
    bajandoState.value = null
}
