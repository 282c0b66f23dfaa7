package com.zaldetec.nativa.addons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/**
 * Trae el catálogo publicado en `ruta` por el addon y lo guarda en disco.
 * Devuelve cuántos títulos trae.
 *
 * El cuerpo se vuelca por `byteStream()` a un fichero temporal, con un tope
 * de 256 MiB, y solo sustituye al catálogo guardado si
 * `Dedicados.pareceCatalogo` lo da por bueno. La petición lleva las
 * cabeceras `X-Dispositivo` y `X-Aparato-Id`. Al terminar se recargan los
 * catálogos.
 */
suspend fun bajar(url: String, ruta: String): Int = withContext(Dispatchers.IO) {
    // trimStart avoids a double slash, so ruta "/c.gz" and "c.gz" give the same address.
    val direccion = "${Addons.base(url)}/${ruta.trimStart('/')}"
    val destino = Dedicados.archivo(url)
    // A una temporal que solo sustituye al catálogo si lo recibido se lee.
    val tmp = File(destino.parentFile, "catalogo.json.gz.tmp")
    try {
        val req = Request.Builder()
            .url(direccion)
            .header("User-Agent", "AppDedicada")
            .header("X-Dispositivo", Addons.dispositivo())
            .header("X-Aparato-Id", Addons.idAparato())
            .build()
        Dedicados.red.newCall(req).execute().use { resp ->
            if (resp.code !in 200..299) {
                throw FalloAddon("No se ha podido traer su catálogo (HTTP ${resp.code}).")
            }
            // El catálogo se vuelca al disco sin cargarlo en memoria, en
            // saltos de 64 KiB; pasado el tope se da por ilegible.
            val cuerpo = resp.body ?: return@use
            // 256L shl 20 is 268,435,456 bytes (256 MiB), and the buffer 64 shl 10 is 65,536
            // bytes.
            val topeBytes = 256L shl 20
            cuerpo.byteStream().use { flujo ->
                tmp.outputStream().use { salida ->
                    val buf = ByteArray(64 shl 10)
                    var total = 0L
                    while (true) {
                        val leidos = flujo.read(buf)
                        if (leidos < 0) break
                        total += leidos
                        // The cap is checked before writing, so the temporary file never holds
                        // more than topeBytes.
                        if (total > topeBytes) {
                            throw FalloAddon("Su catálogo no se puede leer.")
                        }
                        salida.write(buf, 0, leidos)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Si la descarga falló, la temporal sobra.
        tmp.delete()
        // The original failure is rethrown after the temporary file is removed.
        throw e
    }
    // The stored catalogue is replaced only after the downloaded file passes this check.
    if (!Dedicados.pareceCatalogo(tmp)) {
        tmp.delete()
        error("Su catálogo no se puede leer.")
    }
    tmp.renameTo(destino)
    // The count is read back from the stored file, so it matches what is now on disk.
    val total = Dedicados.leer(destino, url).first.size
    Dedicados.recargar() // recarga para que se vea ya
    total
}
