package com.zaldetec.nativa.telegram

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bots de Telegram: alta, estado y catálogo de cada bot.
 *
 * Cada bot tiene su contexto bajo la clave `bot:<usuario>`.
 */
object Bots {

    /** Lo que un bot devolvió. */
    class Recibido(val orden: String, val datos: JSONObject, val id: Long, val documento: JSONObject?)

    internal val chats = ConcurrentHashMap<String, String>()          // bot → chat abierto

    private val fallos = mutableStateMapOf<String, String>()          // bot → último fallo
    private val estados = mutableStateMapOf<String, String>()         // bot → estado
    private val sinAltaHecha = mutableSetOf<String>()                 // bots con el alta pendiente
    @Volatile
    private var avisar: ((String) -> Unit)? = null

    /**
     * Lowercased so a bot's key does not depend on how its name is written.
     */
    internal fun clave(u: String) = "bot:${u.lowercase()}"

    /** Clave de un enlace sin contar el campo "bot", con los campos ordenados. */
    internal fun claveRef(o: JSONObject): String =
        o.keys().asSequence().filter { it != "bot" }.sorted()
            .joinToString(", ", "{", "}") { k -> "${JSONObject.quote(k)}: ${valorDeClave(o, k)}" }

    /** El valor de un campo tal como se escribe en la clave. */
    private fun valorDeClave(o: JSONObject, k: String): String = when (val v = o.get(k)) {
        is String -> JSONObject.quote(v)
        is JSONArray -> v.toString().replace(",", ", ")
        else -> v.toString()
    }

    /** Los nombres de las columnas de una tabla. */
    private fun columnas(db: SQLiteDatabase, tabla: String): Set<String> =
        db.rawQuery("PRAGMA table_info($tabla)", null).use { c ->
            val cols = mutableSetOf<String>()
            while (c.moveToNext()) cols += c.getString(1)
            cols
        }

    /** Abre la base del grupo en solo lectura y la usa; si falla, lo anota y devuelve null. */
    private fun <T> conBase(g: Grupo, usar: (SQLiteDatabase) -> T?): T? {
        try {
            return SQLiteDatabase.openDatabase(g.ruta.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                .use { usar(it) }
        } catch (e: Exception) {
            // Failing to open and failing inside usar both end here, so the caller just sees null.
            Log.w("PlayerStream", "Base ${g.base} de @${g.u}: ${e.message}")
            return null
        }
    }

    /**
     * Enchufa un bot recién añadido: prepara Telegram, conecta y trae su catálogo.
     * Devuelve el aviso listo para mostrar.
     */
    internal suspend fun conectarUno(s: String): String {
        Telegram.preparar()
        if (Telegram.yo == null) return "@$s: añadido. Conecta Telegram para traer su catálogo."
        conectar(); actualizarCatalogo(false, s)
        // A saved state takes priority over estadoDe. A failure is thrown as an error with its
        // text.
        estados[s.lowercase()]?.let { return "@$s: añadido. ${textoDeEstado(it)}" }
        val (texto, fallo) = estadoDe(s)
        if (!fallo) return "@$s: añadido."
        error(texto)
    }

    /**
     * Da de alta el bot con su código o su marca, si tiene. Devuelve si quedó listo para
     * pedirle cosas.
     */
    private suspend fun darDeAlta(s: String): Boolean {
        val clave = s.lowercase()
        val por = mapa("codigos_bot")[clave]?.toString()
        val marca = mapa("marcas_bot")[clave]?.toString()
        // With neither code nor mark there is nothing to send: the bot counts as ready and leaves
        // the pending set.
        if (por.isNullOrEmpty() && marca.isNullOrEmpty()) { sinAltaHecha -= clave; return true }
        // Un bot especial con marca recibe la marca; si no, el código, o la marca a falta de código.
        val dato = if (especial(s) != null && !marca.isNullOrEmpty()) marca
            else por ?: marca
        return try {
            val recibidos = preguntar(s, "alta", JSONObject().put("codigo", dato), setOf("alta"), 120_000L)
            chats[clave]?.let { borrar(Bots.clave(s), it, recibidos.map { r -> r.id }) }
            // Código usado: se olvida.
            if (!por.isNullOrEmpty()) ponerEn("codigos_bot", s, null)
            // The stored code has already been dropped at this point, even when the mark was the
            // one sent.
            fallos.remove(clave); sinAltaHecha -= clave
            if (estados.remove(clave) != null) avisar?.invoke("@$s: validado, ya puedes usarlo.")
            Log.i("PlayerStream", "Alta en @$s: hecha")
            true
        } catch (b: EstadoBot) {
            // Un estado no es un fallo: se guarda aparte.
            fallos.remove(clave)
            // Only a changed state is stored, notified and bumps version, so repeating the same
            // state stays silent.
            if (estados[clave] != b.estado) {
                estados[clave] = b.estado
                // Avisa solo si el estado cambió.
                avisar?.invoke("@$s: ${textoDeEstado(b.estado)}"); version++
            }
            Log.i("PlayerStream", "Alta en @$s: ${b.estado}"); false
        } catch (e: Exception) {
            fallos[clave] = e.message ?: "?"
            avisar?.invoke("@$s: ${e.message}")
            false
        }
    }

    /** Descompone un enlace `tgbot:` en el bot y su contexto. */
    internal fun deEnlace(e: Enlace): Pair<String, JSONObject> {
        val parte = e.url.removePrefix("tgbot:")
        // The bot is what comes before the first ':' and the rest is JSON, so colons inside the
        // JSON are kept. Without any ':', the whole text is parsed as JSON and throws.
        val u = parte.substringBefore(':')
        return u to JSONObject(parte.substringAfter(':'))
    }

    /// ─── Añadir desde un enlace ───
    /**
     * Una línea `playerstream:` lleva su contenido en base64 (URL-safe, sin relleno); si no
     * se puede decodificar, o es otra línea, se devuelve tal cual, sin espacios a los lados.
     */
    private fun deLinea(linea: String): String {
        val t = linea.trim()
        val marcado = t.lowercase().startsWith("playerstream:")
        if (!marcado) return t
        // 13 is the length of "playerstream:". The prefix was matched case-insensitively, so it is
        // cut whatever its case.
        val form = t.substring(13)
        return try {
            // Pads with "=" to a multiple of four, since the text comes without padding: 6
            // characters get 2, 8 get none because of the outer % 4. Any decode error falls back
            // to the trimmed line.
            val b = Base64.decode(form + "=".repeat((4 - form.length % 4) % 4), Base64.URL_SAFE)
            String(b, Charsets.UTF_8)
        } catch (_: Exception) { t }
    }

    /** La clave de los detalles de un bot. */
    private fun detallesDe(clave: String) = "detalles_bot_${numero(clave)}"

    // ─── Idiomas ───
    /** Los idiomas elegidos en los addons. */
    private fun filtroIdiomas(): Set<String?> = Enlaces.idiomasElegidos().toSet()

    /** Resume en un texto los chats, fallos, estados y bots sin alta. */
    private fun firmaDeEstado(): String {
        // Every part is sorted so the same contents always give the same text, whatever the map
        // order.
        val libres = chats.keys.sorted().joinToString(",")
        val lios = fallos.entries.map { "${it.key}=${it.value}" }.sorted().joinToString(",")
        val litio = estados.entries.map { "${it.key}=${it.value}" }.sorted().joinToString(",")
        val sin = sinAltaHecha.sorted().joinToString(",")
        return "$libres|$lios|$litio|$sin"
    }
}
