package com.zaldetec.nativa.addons.app.estrenos

import android.util.Base64
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sincro
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indica si un estreno de la caché sale al servidor, y comparte con tu cuenta lo que
 * el servidor manda.
 */
object CompartidoEstrenos {

    const val TABLA = "estrenos"

    // Tamaño máximo de cada trozo del texto codificado.
    private const val TROZO = 40_000

    // Pendientes: estreno → trozo → lo último llegado (con el tiempo de copia que cuenta).
    private val trozos = HashMap<String, HashMap<Int, JSONObject>>()

    // Solo las cachés ligadas a la cuenta salen al servidor.
    fun vaConLaCuenta(clave: String): Boolean =
        clave.startsWith("cal:")

    fun subir(clave: String, json: String, tiempo: Long) {
        if (Cuenta.guardada() == null) return

        val comprimido = ByteArrayOutputStream()
        GZIPOutputStream(comprimido).use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val codificado = Base64.encodeToString(comprimido.toByteArray(), Base64.NO_WRAP)

        // Ceiling division, so 90,000 encoded characters make 3 chunks of at most 40,000, and any
        // input still yields at least one chunk.
        val total = maxOf(1, (codificado.length + TROZO - 1) / TROZO)
        Sincro.compartir(
            (0 until total).map { n ->
                val fin = minOf(codificado.length, (n + 1) * TROZO)
                JSONArray()
                    .put(TABLA)
                    .put("$clave#$n")
                    .put(
                        JSONObject()
                            .put("t", tiempo)
                            .put("n", total)
                            .put("d", codificado.substring(n * TROZO, fin)),
                    )
                    .put(tiempo / 1000)
            },
        )
    }

    /**
     * The shared trozos map is mutated here.
     */
    @Synchronized
    fun llegan(filas: List<JSONArray>) {
        for (fila in filas) {
            val data = fila.optJSONObject(2) ?: continue
            // The key is split at the last '#', so a key that itself contains '#' stays whole. A
            // row whose suffix is not a number is skipped.
            val clave = fila.optString(1).substringBeforeLast('#')
            val n = fila.optString(1).substringAfterLast('#').toIntOrNull() ?: continue
            if (!vaConLaCuenta(clave)) continue

            val t = data.optLong("t")
            val juntos = trozos.getOrPut(clave) { HashMap() }
            // Se descarta lo recibido si ya hay trozos de una copia más nueva;
            // los de copias más viejas se quitan.
            if (juntos.values.any { it.optLong("t") > t }) continue
            // Chunks with the same time are kept, so a resent chunk of the current copy replaces
            // its slot.
            juntos.entries.removeIf { it.value.optLong("t") < t }
            juntos[n] = data

            val partes = data.optInt("n")
            if (juntos.size < partes) continue
            // The pending chunks are dropped before decoding, so a copy that fails to decode is
            // not retried from stale pieces.
            trozos.remove(clave)

            try {
                // Chunks are joined in index order. A missing index throws, and the catch below
                // logs it.
                val codificado = (0 until partes).joinToString("") { juntos.getValue(it).optString("d") }
                val json = GZIPInputStream(Base64.decode(codificado, Base64.NO_WRAP).inputStream())
                    .bufferedReader().readText()
                CacheEstrenos.ponerSiMasNuevo(clave, json, t)
                Log.i("PlayerStream", "ESTRENOS de la cuenta: $clave")
            } catch (e: Exception) {
                Log.w("PlayerStream", "ESTRENOS de la cuenta, $clave: ${e.javaClass.simpleName}")
            }
        }
    }
}
