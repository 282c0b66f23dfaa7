package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.LiveTv
import com.zaldetec.nativa.addons.AceNoInstalada
import com.zaldetec.nativa.addons.AcePremium
import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.motorDeAhora
import com.zaldetec.nativa.motor.LeerTorrent
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.MotorTorrent
import com.zaldetec.nativa.motor.ReglasTorrent
import com.zaldetec.nativa.motor.SinFuentes
import com.zaldetec.nativa.motor.ViaTorrent
import com.zaldetec.nativa.tv.Bajar
import com.zaldetec.nativa.ui.App
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zaldetec.nativa.ui.Traducir
import kotlinx.coroutines.delay

/**
 * Enlaces sueltos de Buscar: torrents y Ace Stream.
 */
internal fun App.abrirEnlaceSuelto(suelto: EnlaceSuelto) {
    when (suelto) {
        is EnlaceSuelto.Dudoso -> menu("¿Cómo se abre?", listOf(
            App.Opcion("Abrir como torrent", Icons.Outlined.Download) {
                // Re-enters with the concrete variant, so the choice then follows the torrent or
                // Ace Stream path.
                abrirEnlaceSuelto(suelto.comoTorrent)
            },
            App.Opcion("Abrir con Ace Stream", Icons.Outlined.LiveTv) {
                abrirEnlaceSuelto(suelto.comoAce)
            },
        ))
        is EnlaceSuelto.Torrent -> nav.alcance.launch { torrentSuelto(suelto) }
        is EnlaceSuelto.Ace -> nav.alcance.launch { aceSuelto(suelto.ref) }
    }
}

private suspend fun App.aceSuelto(ref: AceStream.Ref) {
    // Without an activity, nothing is opened and no notice is shown.
    val contexto = actividad?.applicationContext ?: return
    avisar("Abriendo con Ace Stream…")
    val motor = motorDeAhora()
    try {
        val sesion = AceStream.abrir(contexto, ref)
        try {
            withContext(Dispatchers.IO) { motor.arrancar() }
        } catch (e: Exception) {
            AceStream.parar(sesion)
            throw e
        }
        // Al soltar el reproductor se para también la sesión de Ace Stream.
        motor.alSoltar = { AceStream.parar(sesion) }
        ponerSuelto(motor, sesion.ver, "Ace Stream", estado = { AceStream.estado(sesion) }, detener = true)
    } catch (e: AceNoInstalada) {
        motor.cerrar()
        // The dialogs are shown from the main thread.
        withContext(Dispatchers.Main) { avisoAceNoInstalada(this@aceSuelto) }
    } catch (e: AcePremium) {
        motor.cerrar()
        withContext(Dispatchers.Main) { avisoAcePremium(this@aceSuelto, e.ref) }
    } catch (e: Exception) {
        motor.cerrar()
        avisar("No se pudo abrir: ${e.message ?: "?"}", error = true)
    }
}

private suspend fun App.torrentSuelto(torrent: EnlaceSuelto.Torrent) {
    val motor = motorDeAhora()
    var propio: MotorTorrent.Abierto? = null

    // Si algo falla, se cierra lo que se haya abierto.
    try {
        avisar("Abriendo…")

        /** Lo que trae el .torrent, si lo trae: magnet y, ya de paso, sus ficheros. */
        val datos = torrent.fichero?.let { bajarTorrent(it) }
        val torrentDatos = datos?.let {
            // Data that doesn't parse fails here and reaches the outer catch as "No se pudo
            // abrir".
            LeerTorrent.leer(it) ?: error("no es un fichero .torrent")
        }
        // With no magnet in the link, the magnet comes from the .torrent, so such a link must
        // carry a file.
        val magnet = torrent.magnet ?: torrentDatos!!.magnet()

        /**
         * Abre el torrent con el motor propio si el aviso se acepta; [elegido] evita volver a
         * preguntar qué fichero.
         */
        suspend fun conElPropio(elegido: Int?) {
            if (!avisoTorrent(this@torrentSuelto)) return
            val avisos: (String) -> Unit = { avisar(it) }
            val indice = elegido ?: run {
                val ficheros = torrentDatos?.ficheros ?: MotorTorrent.ficheros(magnet, datos, avisos)
                elegirVideo(ficheros) ?: return
            }

            avisar("Abriendo…")
            val abierto = MotorTorrent.abrir(magnet, indice, null, null, null, avisos, datos)
            // Assigned before the engine starts, so if arrancar or poner fails, the outer catch
            // still closes this torrent.
            propio = abierto
            val tamaño = withContext(Dispatchers.IO) { torrentSueltoConElPropioTam(motor, abierto) }
            ponerSuelto(motor, motor.direccion, abierto.nombre, tamaño, detener = true)
        }

        when (Enlaces.viaTorrent()) {
            ViaTorrent.PROPIO -> {
                Log.i("PlayerStream", "Torrent: sin debrid → motor propio")
                conElPropio(null)
                return
            }
            ViaTorrent.NINGUNA -> {
                avisar("Los torrents sin debrid están desactivados (Ajustes → Reproductor → Reproducción).", error = true)
                return
            }
            ViaTorrent.DEBRID -> Unit // se sigue con el debrid
        }

        /**
         * Si se tienen los ficheros del .torrent, se elige aquí y se le manda al debrid el índice.
         */
        val indice = torrentDatos?.let { elegirVideo(it.ficheros) ?: return }
        val lubox = Ajustes.si("torrents_sin_debrid", true)

        avisar("Pidiéndolo al debrid…")
        val desbloqueado = try {
            Debrid.desbloquearTorrent(magnet, indice, null, lubox)
        } catch (e: Exception) {
            // Si se permiten torrents sin debrid, se cae al motor propio.
            if (e is CancellationException || !lubox) throw e
            // Reached only when torrents without debrid are allowed. Cancellation and other errors
            // with the setting off go to the outer catch. The index already chosen is reused, so
            // the user isn't asked again.
            Log.i("PlayerStream", "Torrent: no está al momento en el debrid (${e.message}) → motor propio")
            avisar("No está en el debrid: se abre con el motor de torrents…")
            conElPropio(indice)
            return
        }

        val tamaño = withContext(Dispatchers.IO) {
            motor.arrancar()
            motor.poner(desbloqueado.url, emptyMap(), avisarFin = true)
        }
        ponerSuelto(motor, motor.direccion, desbloqueado.nombre.ifEmpty { "Torrent" }, tamaño)
    } catch (e: Exception) {
        motor.cerrar()
        // Only set once the own engine opened the torrent; the debrid path has nothing of its own
        // to close.
        propio?.let { MotorTorrent.cerrar(it) }
        Log.w("PlayerStream", "Enlace de Buscar no se abre: ${e.message}")
        avisar(
            if (e is SinFuentes) e.message ?: ""
            else "No se pudo abrir: ${e.message ?: "?"}",
            error = true,
        )
    }
}

/**
 * Baja un .torrent entero; falla si pasa de 10 MiB.
 */
private suspend fun bajarTorrent(url: String): ByteArray = withContext(Dispatchers.IO) {
    Bajar.abrir(url).use { s ->
        val mio = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            mio.write(buf, 0, n)
            // Checked after every write, so a download can pass 10 MiB (10 × 1024 × 1024 =
            // 10,485,760 bytes) by up to one 64 KiB buffer before failing. Oversized data is never
            // returned; the IllegalStateException ends in the caller's catch.
            check(mio.size() <= 10 * 1024 * 1024) { "el .torrent es demasiado grande" }
        }
        mio.toByteArray()
    }
}

/**
 * Si hay más de un vídeo se pregunta cuál; si no, vale el único o el que escoja [ReglasTorrent].
 */
private suspend fun App.elegirVideo(ficheros: List<Pair<String, Long>>): Int? {
    val videos = ficheros.indices.filter { ReglasTorrent.esVideo(ficheros[it].first) && ficheros[it].second > 0 }
    // Videos of size 0 don't count. With one video it is taken without asking. With none,
    // ReglasTorrent picks, and a null there makes the caller stop without opening anything.
    if (videos.size <= 1) return videos.firstOrNull() ?: ReglasTorrent.elegirFichero(ficheros, null, null)

    // A null answer stops the caller just like an empty choice.
    return elegirVideo(ficheros, videos, this)
}

/** Pone en el reproductor lo que sirve [motor] en [direccion], desde el hilo principal. */
private suspend fun App.ponerSuelto(
    motor: MotorNativo,
    direccion: String,
    titulo: String,
    tamaño: Long = 0L,
    estado: (() -> Map<*, *>)? = null,
    detener: Boolean = false,
) {
    withContext(Dispatchers.Main) {
        reproducir(direccion, titulo, tamaño, estado, detener, motor)
    }
}

/** Pide elegir uno de los vídeos, ordenados de mayor a menor tamaño; null si se cancela. */
private suspend fun elegirVideo(ficheros: List<Pair<String, Long>>, videos: List<Int>, app: App): Int? {
    val r = CompletableDeferred<Int?>()
    withContext(Dispatchers.Main) {
        // Largest file first; orden maps each shown position back to its index in ficheros, which
        // alElegir returns.
        val orden = videos.sortedByDescending { ficheros[it].second }
        val items = orden.map { i ->
            val fichero = ficheros[i]
            val nombre = fichero.first.substringAfterLast('/')
            // Decimal gigabytes: 1_500_000_000 bytes shows as 1.50 GB.
            val gb = fichero.second / 1_000_000_000.0
            "$nombre  ·  ${"%.2f".format(gb)} GB"
        }

        app.lista(
            titulo = Traducir.t("Elige el vídeo"),
            opciones = items,
            elegida = -1,
            alCerrar = {
                app.nav.alcance.launch {
                    delay(150)
                    r.complete(null)
                }
            },
            alElegir = { pos -> r.complete(orden[pos]) }
        )
    }
    // Suspends until the list reports a choice or a cancel.
    return r.await()
}

/** Arranca el motor con el torrent abierto como fuente propia y devuelve el tamaño que da el motor. */
private suspend fun torrentSueltoConElPropioTam(motor: MotorNativo, t: MotorTorrent.Abierto): Long {
    motor.arrancar()
    val tama = t.tamano
    // The size kept is the one ponerPropia returns, not necessarily t.tamano; arrancar runs first.
    val tamano = motor.ponerPropia(tama, MotorNativo.Propia(
        leer = { pos, n, dest, desde, alt -> t.leer(pos, n, dest, desde, alt) },
        estado = { t.estado() }
    ))
    // Al soltar el motor se cierra también el torrent.
    motor.alSoltar = { MotorTorrent.cerrar(t) }
    return tamano
}
