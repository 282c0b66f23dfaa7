/*
 * Starts the motor and then attaches one playback source to it, chosen by modo and configured from
 * the untyped extras map. For Telegram, it logs in by polling Grammers every 500 ms, publishes
 * each new QR code to qrEstado, looks up the query and hands the resulting parts to the motor.
 * Local files and torrents are wrapped as Propia readers, and each sets alSoltar to close its
 * reader. Any other mode passes a plain url. Every mode finishes by applying the buffer policy
 * from colchon.
 */
package com.zaldetec.nativa

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.addons.local.CajaLocal
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.MotorTorrent
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Arranca una fuente — Telegram, local, torrent o url — y deja el motor listo para reproducir.
 */
suspend fun arrancarFuente(
    motor: MotorNativo,
    modo: String,
    extras: Map<String, Any?>,
    contexto: Context,
    reloj: Long,
    qrEstado: MutableState<String?>,
    partesTgEstado: MutableState<List<Long>>,
) {
    // The motor is started before any branch calls one of its poner methods.
    motor.arrancar()
    when (modo) {
        "telegram" -> {
            // A missing or non-numeric api_id, such as "abc", throws before Grammers is touched; a
            // missing api_hash becomes an empty string.
            val apiId = extras["api_id"]?.toString()?.toIntOrNull()
                ?: throw IllegalArgumentException("falta api_id")
            val apiHash = extras["api_hash"]?.toString().orEmpty()
            val archivoSesion = File(contexto.filesDir, "tg_sesion.txt")
            Grammers.iniciar(apiId, apiHash, archivoSesion.absolutePath)
            var qrVisto = ""
            // There is no timeout: the loop ends only on "lista", or by throwing on "error".
            while (true) {
                val est = JSONObject(Grammers.estado())
                val etapa = est.optString("estado")
                if (etapa == "lista") break                        // ya hablamos con Telegram
                if (etapa == "qr") {
                    // A QR is published only when it differs from the last one, so polling the
                    // same code twice updates nothing.
                    val nuevo = est.optString("qr").takeIf { it != qrVisto }
                    if (nuevo != null) {
                        qrVisto = nuevo
                        qrEstado.value = qrVisto
                        apunta("telegram QR: $qrVisto")
                    }
                }
                if (etapa == "error") error("Telegram: ${est.optString("fallo")}")
                delay(500)
            }
            qrEstado.value = null
            apunta("telegram lista a los ${System.currentTimeMillis() - reloj} ms")
            (extras["conexiones"] as? Int)?.let { Grammers.conexiones(it) }
            val consulta = extras["buscar"]?.toString().orEmpty()
            // ids and tamanos are paired by index below, so tamanos must be at least as long as
            // ids.
            val (nombre, ids, tamanos) =
                buscarEnTelegram(consulta)
                    ?: error("Telegram: no se encuentra «${extras["buscar"]}» entero")
            partesTgEstado.value = tamanos
            // Sizes 1.5e9 and 0.7e9 sum to 2.2e9, which is logged as 2.2 GB.
            apunta("telegram: $nombre (${f("%.1f", tamanos.sum() / 1e9)} GB, ${ids.size} parte(s))")
            motor.ponerTelegram(ids.indices.map { MotorNativo.ParteTg(ids[it], tamanos[it]) })
        }
        "local" -> {
            val uri = extras["url"]?.toString() ?: throw IllegalArgumentException("falta url")
            // The fifth argument the motor passes to the read lambda is ignored.
            val caja = guardarComoLocal(contexto, uri)
            val lector = CajaLocal.Lector(caja)
            motor.ponerPropia(
                lector.tamano,
                MotorNativo.Propia({ inicio, largo, destino, desde, _ ->
                    lector.leer(inicio, largo, destino, desde)
                }),
                "video/x-matroska",
            )
            motor.alSoltar = { lector.cerrar() }
        }
        "torrent" -> {
            MotorTorrent.iniciar(contexto)
            // This holds (colchon, mb) only when colchon is given, with mb defaulting to 256;
            // otherwise it is null.
            MotorTorrent.buferDePrueba =
                extras["colchon"]?.toString()?.let { c ->
                    c to (extras["mb"]?.toString()?.toIntOrNull() ?: 256)
                }
            val magnet = extras["magnet"]?.toString() ?: throw IllegalArgumentException("falta magnet")
            val torrent = MotorTorrent.abrir(
                magnet,
                null,
                null,
                null,
                null,
                { apunta("torrent: $it") },
            )
            motor.ponerPropia(
                torrent.tamano,
                MotorNativo.Propia(
                    torrent::leer,
                    { torrent.estado() },
                ),
                "video/x-matroska",
            )
            motor.alSoltar = { MotorTorrent.cerrar(torrent) }
        }
        else -> {
            // Also reached by any unrecognised modo, which then needs a url.
            val src = extras["url"]?.toString() ?: throw IllegalArgumentException("falta url")
            motor.poner(src, emptyMap())
        }
    }
    // This runs after the source is set; colchon values other than these two leave the motor
    // unchanged.
    when (extras["colchon"]) {
        "minimo" -> motor.colchon("minimo")
        "limite" -> motor.colchon("limite", extras["mb"]?.toString()?.toIntOrNull() ?: 256)
    }
}
