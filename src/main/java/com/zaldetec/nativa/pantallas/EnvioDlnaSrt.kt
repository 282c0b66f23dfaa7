package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pone en el retransmisor los subtítulos para la tele, corridos [menosMs].
 *
 * Primero los del archivo que se está viendo, si el subtítulo elegido es de tipo "archivo";
 * si de ahí no sale nada, el subtítulo traído de fuera, si lo hay.
 *
 * Cualquier fallo se queda en nada: devuelve null y, si [avisar], se avisa en [app].
 */
internal suspend fun EnvioDlna.srt(app: App, menosMs: Long = 0, avisar: Boolean = true): String? {
    // El de antes fuera.
    Retransmisor.quitarSrt()
    val ahora = l.ahora
    val subParaLaTele = l.subParaLaTele
    // The subtitles come from the file only when the type is "archivo" and a language is set.
    // Otherwise the outside subtitle is tried below.
    if (ahora != null && ahora.subTipo == "archivo" && ahora.subIdioma.isNotEmpty()) {
        val rango = PistasTele.rangoEntreTextos(ahora.subIdioma, ahora.subGrupo, ahora.subIndice)
        val srt = try {
            subsDelArchivo(ahora.subIdioma, rango)
        } catch (e: Exception) {
            apuntar("DLNA: subtítulos del archivo, no (${e.javaClass.simpleName})")
            null
        }
        if (srt != null) {
            apuntar("DLNA: subtítulos del archivo ${ahora.subIdioma}: ${srt.size} bytes en SRT")
            // Aquí el desfase se mete en el SRT.
            return Retransmisor.ponerSrt(ReglasDlna.correrSrt(srt, menosMs))
        }
        // With no outside subtitle left to try, warn and stop here.
        if (subParaLaTele == null) {
            if (avisar) withContext(Dispatchers.Main) {
                app.avisar("Esos subtítulos no se pueden mandar a la tele.", true)
            }
            return null
        }
    }
    val fuera = subParaLaTele ?: return null
    return try {
        // Converted to SRT first, then shifted by menosMs as the file subtitles are.
        val srt = EnTeleBasica.aSrt(fuera.bajar().readBytes())
        Retransmisor.ponerSrt(ReglasDlna.correrSrt(srt, menosMs))
    } catch (e: Exception) {
        Log.i("PlayerStream", "DLNA: subtítulos, no (${e.message})")
        if (avisar) withContext(Dispatchers.Main) {
            app.avisar("No se han podido traer esos subtítulos: va sin ellos.", true)
        }
        null
    }
}
