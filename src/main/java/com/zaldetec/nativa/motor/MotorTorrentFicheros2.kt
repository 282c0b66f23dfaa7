/*
 * Lists a torrent's files as path/size pairs, starting from a magnet or from raw torrent bytes,
 * without playing it. It gets a handle through MotorTorrent.conMetadatos, reads its file storage
 * and pauses it. It then stamps the hash in mirados under cerrojo and calls sale. A daemon thread
 * later removes the handle if that same stamp is still there and the hash is not open or opening.
 * MotorTorrent.ctx must already be set.
 */
package com.zaldetec.nativa.motor

import java.io.IOException

internal suspend fun ficheros(
    magnet: String,
    torrent: ByteArray?,
    onStatus: (String) -> Unit
): List<Pair<String, Long>> {
    val app = MotorTorrent.ctx ?: throw IOException("El motor de torrents no está listo.")
    val (hash, manejador, _) = MotorTorrent.conMetadatos(app, magnet, torrent, onStatus)
    val fich = try {
        manejador.torrentFile()?.files()
            ?: throw IOException("No se ha podido abrir el torrent.")
    } catch (e: Exception) {
        // Calls sale on failure too, as the success path does, before rethrowing.
        MotorTorrent.sale(hash)
        throw e
    }
    // Padding files become ("", 0) rather than being dropped, so list index i still matches file
    // index i.
    val lista = (0 until fich.numFiles()).map { i ->
        val acolchado = fich.padFileAt(i)
        (if (acolchado) "" else fich.filePath(i)) to if (acolchado) 0L else fich.fileSize(i)
    }
    // Solo se quería ver qué trae: se pausa para que libtorrent no siga descargándolo.
    try {
        manejador.pause()
    } catch (_: Throwable) {
    }
    // Y se olvida a los tres minutos si no se ha abierto para reproducir, sin borrar lo descargado.
    val mirado = System.currentTimeMillis()
    // The timestamp acts as a token: a later call for the same hash overwrites it, so this call's
    // thread will not remove the handle.
    synchronized(MotorTorrent.cerrojo) { MotorTorrent.mirados[hash] = mirado }
    MotorTorrent.sale(hash)
    Thread {
        try {
            Thread.sleep(180_000L)
        } catch (_: InterruptedException) {
        }
        val caducado = synchronized(MotorTorrent.cerrojo) {
            MotorTorrent.mirados[hash] == mirado && hash !in MotorTorrent.abiertos && hash !in MotorTorrent.abriendo
        }
        if (caducado) {
            synchronized(MotorTorrent.cerrojo) { MotorTorrent.mirados.remove(hash) }
            try {
                val s = synchronized(MotorTorrent.cerrojo) { MotorTorrent.sesion }
                // Skipped if the handle is already invalid.
                if (s != null && manejador.isValid) s.remove(manejador)
            } catch (_: Throwable) {
            }
            MotorTorrent.pararSiNoHayNada()
        }
    }.apply { isDaemon = true }.start()
    return lista
}
