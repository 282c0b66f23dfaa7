package com.zaldetec.nativa.tv

import java.net.URLDecoder
import java.util.TimeZone

/** Prepara la [FilaCanal] para abrirla: devuelve la URL de reproducción, las
 *  cabeceras y el DRM, o null si no hay con qué abrirla. */
fun resolverAbrirCanal(c: FilaCanal, desde: Long? = null, hasta: Long? = null): AbrirCanal? {
    // An unknown channel id gives null, so the caller has nothing to open.
    val canal = Tv.base.secreto(c.id) ?: return null
    val fuente = Tv.de(c.fuente)
    val ahora = System.currentTimeMillis() / 1000
    val archivo = canal.archivoCanal()
    val proteccion = canal.proteccion
    val drm =
        if (proteccion != null) {
            // The protection object is flattened to a string map. Only plain URLs use this DRM;
            // xtream and stalker channels open without it.
            ProteccionDrm.deLista(proteccion.keys().asSequence().associateWith { proteccion.optString(it) })
        } else {
            null
        }
    val base =
        when {
            canal.url.startsWith("xtream:") -> {
                // The xtream, stalker and addon schemes need the source's server and credentials,
                // so a missing source gives null.
                if (fuente == null) return null
                // The text after the prefix must be a number ("xtream:123" gives 123), otherwise
                // null.
                val indice = canal.url.removePrefix("xtream:").toLongOrNull() ?: return null
                if (desde != null) {
                    // El archivo se pide en la zona horaria de la fuente;
                    // sin zona, la del dispositivo.
                    val zona =
                        Tv.estados[fuente.id]?.zona
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
                    // Xtream archives return here and skip the generic archive address below. An
                    // open range ends at the current second.
                    return AbrirCanal(
                        Archivo.xtream(fuente.servidor, fuente.usuario, fuente.clave, indice, desde, hasta ?: ahora, zona),
                        emptyMap(),
                        null,
                        archivo,
                        desde,
                        hasta,
                    )
                }
                AbrirCanal(Xtream.canal(fuente.servidor, fuente.usuario, fuente.clave, indice, fuente.formato), emptyMap(), null, archivo)
            }
            canal.url.startsWith("stalker:") -> {
                if (fuente == null) return null
                AbrirCanal(
                    Stalker.enlace(fuente.servidor, fuente.usuario, URLDecoder.decode(canal.url.removePrefix("stalker:"), "UTF-8")),
                    mapOf(
                        "User-Agent" to
                            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
                    ),
                    null,
                    archivo,
                )
            }
            canal.url.startsWith("addon:") -> {
                if (fuente == null) return null
                val abierto = AddonsTv.abrir(fuente, canal.url) ?: return null
                // Si el complemento no trae archivo, se usa el del canal.
                if (abierto.archivo != null || archivo == null) {
                    abierto
                } else {
                    AbrirCanal(abierto.url, abierto.cabeceras, abierto.drm, archivo)
                }
            }
            else -> {
                // Cabeceras del manifiesto guardadas en la protección del canal.
                val mias =
                    proteccion
                        ?.optString("cabeceras_manifiesto")
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(ProteccionDrm::cabeceras) ?: emptyMap<String, String>()
                // On a repeated key, the manifest header wins over the channel header, because the
                // right side of map plus takes priority.
                AbrirCanal(canal.url, canal.cabeceras + mias, drm, archivo)
            }
        }
    // Live playback, with no start time, returns the resolved channel as it is.
    if (desde == null) return base
    // Con hora de inicio se abre la dirección del archivo; sin archivo no hay
    // nada que abrir.
    val entero = base.archivo ?: return null
    val direccion = Archivo.direccion(base.url, entero, desde, hasta ?: ahora, ahora) ?: return null
    return AbrirCanal(direccion, base.cabeceras, base.drm, entero, desde, hasta)
}
