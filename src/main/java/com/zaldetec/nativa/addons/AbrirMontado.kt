package com.zaldetec.nativa.addons

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.pantallas.leerDeTelegram

/**
 * Abre el archivo montado del addon y devuelve un lector sobre sus partes de Telegram.
 * Con dos o mas partes se tratan como volumenes de un RAR: cada parte se recorta al
 * tramo que ocupa el contenido dentro de ella.
 */
suspend fun AddonDeLaApp.abrirMontado(url: String): DatosArchivo.Lector {
    val traido = AddonsApp.telegramDe(this)
    val addon = abrir(url, traido)
    // con una sola parte no hay volumenes que recortar
    val tramos = if (addon.partes.size >= 2) {
        // Each range pair is swapped when building ParteTg: second goes before first. Range i is
        // paired with addon.partes[i].
        Dentro.volumenesDeRar(addon.partes.map { it.tamano }, volumenDe(addon), true)
            .tramos
    } else null
    val partes = tramos?.indices?.map { i ->
        MotorNativo.ParteTg(
            addon.partes[i].id,
            tramos[i].second,
            tramos[i].first,
        )
    } ?: addon.partes
    return DatosArchivo.Lector(
        { desde, largo -> leerDeTelegram(partes, desde, largo) },
        // suelta cada parte en Telegram antes de cerrar el addon
        {
            // Releases the original parts, not the trimmed copies. A failed release is swallowed
            // so the rest are still released and alCerrar still runs.
            for (parte in addon.partes) {
                try {
                    Grammers.soltar(parte.id)
                } catch (e: Throwable) {
                }
            }
            addon.alCerrar()
        },
    )
}
