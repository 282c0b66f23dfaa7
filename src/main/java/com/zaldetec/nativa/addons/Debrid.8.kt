package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import java.util.concurrent.CancellationException

object Debrid {

    private val NOMBRES = mapOf(
        "realdebrid" to "Real-Debrid", "alldebrid" to "AllDebrid",
        "premiumize" to "Premiumize", "debridlink" to "Debrid-Link", "torbox" to "TorBox"
    )

    /**
     * Desbloquea un torrent probando, uno tras otro, cada debrid que tenga clave, y devuelve lo que dé
     * el primero que lo consiga. [indice] es el archivo ya elegido.
     *
     * [soloCache]: solo releases ya descargadas; se salta el debrid del que ya se sabe que no lo tiene
     * en su caché. Si ninguno lo da, lanza [FalloDebrid] con el fallo de cada uno.
     */
    suspend fun desbloquearTorrent(magnet: String, indice: Int?, titulo: String, soloCache: Boolean): Desbloqueado? {
        // The order of these accounts sets which debrid is tried first.
        val cuentas = conClave()
        if (cuentas.isEmpty()) throw FalloDebrid(
            "Para ver torrents hace falta un debrid: pon su clave en Ajustes → Cuenta → Conexiones."
        )
        // El hash del magnet sirve para apuntar qué debrid tiene o no esta release en su caché.
        val hash = Regex("btih:([0-9a-zA-Z]+)").find(magnet)?.groupValues?.get(1)?.lowercase()
        val errores = mutableListOf<String>()
        for ((servicio, clave) in cuentas) {
            // Only an explicit false skips the service; any other answer still queries it.
            if (soloCache && sabidoDebrid(servicio, hash) == false) {
                // Ya se sabe que este debrid no lo tiene en caché: no se le vuelve a preguntar.
                errores.add("${NOMBRES[servicio]}: no lo tiene en su caché (ya se sabía)")
                continue
            }
            try {
                val resultado = when (servicio) {
                    "realdebrid" -> rdTorrent(magnet, clave, indice, titulo, soloCache)
                    "alldebrid" -> adTorrent(magnet, clave, indice, titulo)
                    "premiumize" -> pmTorrent(magnet, clave, indice, titulo)
                    "debridlink" -> dlTorrent(magnet, clave, indice, titulo)
                    else -> tbTorrent(magnet, clave, indice, titulo, soloCache)
                }
                if (resultado != null) {
                    desbloquearTorrentApuntar(soloCache, hash, servicio, true)
                    Log.i("PlayerStream", "Torrent: por el debrid (${NOMBRES[servicio]})")
                    return resultado
                }
                errores.add("${NOMBRES[servicio]}: no dio el enlace")
            } catch (e: CancellationException) {
                throw e
            } catch (e: FalloDebrid) {
                // Se apunta que este debrid no lo tiene en caché.
                if (e.message == "no lo tiene en su caché")
                    // Only this exact message marks the debrid as lacking the release; other
                    // failures are not recorded.
                    desbloquearTorrentApuntar(soloCache, hash, servicio, false)
                errores.add("${NOMBRES[servicio]}: ${e.message}")
            } catch (e: Exception) {
                // Only the exception's class name is kept; its message is dropped.
                errores.add("${NOMBRES[servicio]}: ${e.javaClass.simpleName}")
            }
        }
        // Every debrid failed, e.g. "Real-Debrid: no dio el enlace · TorBox: IOException".
        throw FalloDebrid(errores.joinToString(" · "))
    }

}
