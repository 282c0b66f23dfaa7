package com.zaldetec.nativa.telegram

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.DatosArchivo
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.ReglasCatalogosBot
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.pantallas.conMiles
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Bots: los flujos de conectar uno. Un bot puede tener su JSON especial
    guardado CIFRADO. */
object Bots {

    /** Descifra el JSON especial de un bot con su contraseña: apunta
    api_id/api_hash/marca al bot, lo guarda en la lista y lo conecta.
    La llave sale de PBKDF2 (HmacSHA256) sobre la contraseña y la sal. */
    suspend fun ponerClaveEspecial(u: String, clave: String): String {
        val sobre = especial(u) ?: error("Ese bot no tiene JSON especial.")
        val cifrado = sobre.optJSONObject("telegram_cifrado")
            ?: error("A ese JSON especial le falta algo: vuelve a copiarlo entero.")

        // The salt arrives as hex, two characters per byte; a non-hex pair throws before any key
        // is derived.
        val sal = cifrado.optString("sal").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val kit = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(clave.toCharArray(),
                "PlayerStream|especial|".toByteArray(Charsets.UTF_8) + sal, 300_000, 256))
        // descifrar takes the key as text, so the 32 bytes are passed as unwrapped Base64.
        val llave = Base64.encodeToString(kit.encoded, Base64.NO_WRAP)

        val dentro = Cuenta.descifrar(llave, cifrado.optString("datos")) as? JSONObject
            ?: error("Esa contraseña no vale.")
        // A wrong password and invalid credentials both give the same message.
        val credenciales = Telegram.apiValida(dentro.opt("api_id"), dentro.opt("api_hash"))
            ?: error("Esa contraseña no vale.")

        ponerEn("marcas_bot", u, dentro.optString("marca").ifEmpty { null })
        ponerEn("telegram_bots", u, mapOf(
            "api_id" to credenciales.first, "api_hash" to credenciales.second))
        ponerEn("codigos_bot", u, null)
        aLaLista(u)
        return conectarUno(u)
    }

    /** Mensaje recibido de un bot: la orden, sus datos, el id del mensaje
     *  y el documento adjunto, si lo trae. */
    class Recibido(
        val orden: String,
        val datos: JSONObject,
        val id: Long,
        val documento: JSONObject?,
    )

    private const val DETALLES_DE_UNA = 12
    private const val ESPERA_CATALOGO = 120000L
    private const val ESPERA_DETALLES = 240000L
    private const val ESPERA_PEDIR = 240000L
    private const val GUARDAR = 30

    /** Prefijo de las referencias a un bot: `tgbot:usuario`. */
    const val PREFIJO = "tgbot:"

    private const val REPREGUNTAR_MS = 600000L

    /**
     * Volatile so a callback set from one thread is seen by coroutines running on IO threads.
     */
    @Volatile
    var avisar: ((String) -> Unit)? = null

    private lateinit var carpetaApp: File

    /** Carpeta desde donde se copian los bots de prueba. */
    @Volatile
    var carpetaDePrueba: File? = null

    /**
     * Matches "#ad <word> <token> [rest]". For "#ad a b c\nd" the groups are "a", "b" and "c\nd",
     * because the dot also matches newlines and \z anchors at the very end.
     */
    internal val AD_RE = Regex("^#ad\\s+(\\w+)\\s+(\\S+)(?:\\s+(.*))?\\z", RegexOption.DOT_MATCHES_ALL)
    /**
     * A username is 5 to 32 characters and starts with a letter.
     */
    private val USUARIO_RE = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")

    // Trabajo en segundo plano: un fallo no tumba a los demás y Seguro recoge las excepciones.
    internal val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    private val candado = Mutex()

    @Volatile
    var viendo: () -> Boolean = { false }

    private val fallos = mutableStateMapOf<String, String>()
    private val estados = mutableStateMapOf<String, String>()
    private val sinAltaHecha: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var version by mutableIntStateOf(0)
        internal set
    internal val chats = ConcurrentHashMap<String, String>()

    /** Bots de prueba: subcarpetas de [carpetaDePrueba] que se copian al iniciar; no se ponen en la lista. */
    @Volatile
    var deSoloPrueba: List<String> = emptyList()

    private val numeros = ConcurrentHashMap<String, Int>()
    private val cerrojoNumeros = Any()
    private val metas = ConcurrentHashMap<String, Pair<Long, JSONObject?>>()
    private val NO_ES_LETRA = Regex("[^\\p{L}\\p{M}\u00b7,:()\\- ]")
    private val ESPACIOS = Regex(" +")
    private val idiomasYaMirados = ConcurrentHashMap<String, String>()
    private val cuantos = ConcurrentHashMap<String, Pair<Int, Int>>()
    private val sabidos = ConcurrentHashMap<String, Set<String>>()
    private val tmdbALaVez = Semaphore(8)
    /**
     * For "film.mkv.002" the groups are "film.mkv" and "002".
     */
    private val PARTE = Regex("^(.*)\\.(\\d{3})$")
    private val preguntadoEn = ConcurrentHashMap<String, Long>()
    private val firmasDeTitulos = ConcurrentHashMap<String, Int>()

    /** Añade [usuario] a la lista si no estaba (sin mirar mayúsculas) y
     *  olvida su estado; si ya tiene chat, queda pendiente de darse de alta. */
    internal fun aLaLista(usuario: String) {
        // Matching ignores case, and map keys are lowercased with Locale.ROOT so the device locale
        // cannot change them.
        val yaEstaba = usuarios().any { it.equals(usuario, ignoreCase = true) }
        if (!yaEstaba) {
            ponerLista(usuarios() + usuario)
        }
        // Addons is told even when the bot was already listed.
        Addons.alAnadirBot(usuario, yaEstaba)
        val clave = usuario.lowercase(Locale.ROOT)
        estados.remove(clave)
        if (chats.containsKey(clave)) {
            sinAltaHecha.add(clave)
        }
    }

    /** Línea con el estado de conexión de un bot o su último fallo. */
    private fun lineaDeEstado(usuario: String): CharSequence {
        // The connection state comes first, then the last failure, then a default text.
        val estado = estados[usuario.lowercase(Locale.ROOT)]?.let { textoDeEstado(it) }
            ?: fallos[usuario.lowercase(Locale.ROOT)] ?: "sin conectar todavía."
        return "@$usuario: $estado"
    }

    /** Borra los mensajes [ids] del chat del bot; un fallo solo se registra. */
    internal suspend fun borrar(clave: String, chat: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        try {
            withContext(Dispatchers.IO) {
                Telegram.borrarMensajes(clave, chat, ids)
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "No se pudieron borrar ${ids.size} mensaje(s) del bot: ${e.message}")
            Telegram.siSeCorta(clave, e)
        }
    }

    internal suspend fun borrarTodoLoPedido(u: String, cuenta: String, chat: String) {
        withContext(Dispatchers.IO) {
            Telegram.borrarTodoLoPedido(u, cuenta, chat)
        }
    }

    private fun carpeta(usuario: String) = File(carpetaApp, "catalogo_${numero(usuario)}")

    /** Pide a [usuario] su catálogo, enviando la versión que ya se tiene;
     *  [forzar] lo pide aunque la versión coincida. Si llega uno nuevo lo
     *  baja, lo extrae y devuelve true; si no, false. */
    internal suspend fun traerCatalogo(usuario: String, forzar: Boolean = false): Boolean {
        // Sends an empty version when no metadata is stored for this bot.
        val pido = JSONObject().put("tengo", meta(usuario)?.optString("version") ?: "")
        if (forzar) pido.put("forzar", true)
        // Only an "igual" or "catalogo" reply is accepted, and only the last one received is used.
        val respuesta = preguntar(usuario, "catalogo", pido, setOf("igual", "catalogo"), ESPERA_CATALOGO).last()
        val chat = clave(usuario)
        // With no chat known for the bot this returns false even if a catalogue reply arrived, and
        // that reply is not deleted.
        val enChat = chats[usuario.lowercase(Locale.ROOT)] ?: return false
        if (respuesta.orden == "igual") {
            borrar(chat, enChat, listOf(respuesta.id))
            return false
        }

        // bot_<numero>.zip: siempre el mismo nombre para cada bot.
        val zip = File(carpetaApp, "bot_${numero(usuario)}.zip")
        withContext(Dispatchers.IO) {
            Telegram.descargar(chat, enChat, respuesta, zip)
        }
        // The reply is deleted only after the download, since the download reads the document
        // attached to it.
        borrar(chat, enChat, listOf(respuesta.id))

        withContext(Dispatchers.IO) {
            instalarCatalogo(usuario, zip)
        }
        // Not reached if extraction throws, so the zip stays on disk in that case.
        zip.delete()
        Log.i("PlayerStream", "Catálogo nuevo de @$usuario: ${respuesta.datos.optString("version")}")
        return true
    }

    /**
     * Bots de Telegram: alta, estado y catálogo de cada bot.
     *
     * Cada bot tiene su contexto bajo la clave `bot:<usuario>`.
     */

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
        val parte = e.url.orEmpty().removePrefix("tgbot:")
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

    /**
     * Los bots de Telegram de los que salen los catálogos: su número, sus grupos y la información
     * de sus archivos.
     */

    /** Los grupos (bases) del catálogo de un bot que están en su carpeta. */
    private fun grupos(bot: String): List<Grupo> {
        val meta = meta(bot) ?: return emptyList()
        // The source gets "· @bot" only when more than one bot has a readable catalogue.
        val esVarios = usuarios().count { meta(it) != null } > 1
        val etiquetas = mapOf(
            "biblioteca.db" to "Grupo de siempre",
            "biblioteca4k.db" to "4K",
            "biblioteca_4k.db" to "4K",
            "biblioteca_cajon.db" to "Cajón",
        )
        val grupos = meta.optJSONArray("grupos")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } ?: meta.optJSONObject("bases")?.let { objeto ->
            objeto.keys()?.asSequence()?.map { JSONObject().put("base", it) }?.toList()
        }.orEmpty()
        return grupos.mapNotNull { raw ->
            val base = raw.optString("base")
            // Rejecting separators and a leading dot keeps the file inside the bot's folder.
            if (base.isEmpty() || '/' in base || '\\' in base || base.startsWith(".")) return@mapNotNull null
            // For example, "biblioteca_4k.db" with no label becomes "4K", and an unknown
            // "peliculas.db" becomes "peliculas".
            val titulo = raw.optString("etiqueta").trim().takeIf { it.isNotEmpty() }
                ?: etiquetas[base] ?: base.substringBeforeLast('.')
            val fuente = buildString {
                append(raw.optString("fuente").trim().ifEmpty { "Telegram" })
                if (esVarios) append(" · @").append(bot)
            }
            Grupo(
                bot,
                base,
                titulo,
                fuente,
                tipoDe(titulo, raw.takeIf { it.has("tipo") }?.optString("tipo")),
                meta.optBoolean("detalles"),
                File(carpeta(bot), base),
            )
        }.filter { it.ruta.exists() }
    }

    private fun idiomasDeTexto(crudo: String?): String {
        val texto = crudo.orEmpty()
        return idiomasYaMirados[texto] ?: limpio(
            texto.replace(NO_ES_LETRA, " ").replace(ESPACIOS, " "), "Idioma"
        ).split(" - ", "·").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ").also {
            // Capped at 4000 entries; once full, results are still computed but no longer stored.
            if (idiomasYaMirados.size < 4000) idiomasYaMirados[texto] = it
        }
    }

    /** Los ids como texto JSON. */
    internal fun idsJson(ids: List<Long>): String = JSONArray(ids).toString()

    /**
     * Convierte la información de un archivo al formato compacto
     * (`{a:[[idioma,codec,canales],...],l:...,s:[...],v:[...],d:...}`), o la devuelve tal cual
     * si ya lo está.
     */
    private fun infoDe(texto: String?): JSONObject? {
        if (texto.isNullOrBlank()) return null
        val original = try { JSONObject(texto) } catch (e: Exception) { return null }
        // Compact objects use only these keys, and their "s" is an array, so an Int under "s"
        // marks the long form even when every key fits.
        val yaCompacto = original.keys().asSequence().none { it !in setOf("a", "s", "v", "l", "e", "d") }
            && original.opt("s") !is Int
        if (yaCompacto) return original
        val cab = original.optJSONObject("cabecera") ?: JSONObject()
        return JSONObject().apply {
            cab.optJSONArray("audio")?.let { pistas ->
                put("a", JSONArray((0 until pistas.length()).mapNotNull { pistas.optJSONObject(it) }
                    .map { JSONArray(listOf(it.optString("idioma"), it.optString("codec"), it.optString("canales"))) }))
            }
            original.optJSONArray("langs")?.let { put("l", it) }
            cab.optJSONArray("subtitulos")?.let { subs ->
                put("s", JSONArray((0 until subs.length()).mapNotNull { subs.optJSONObject(it)?.optString("idioma") }
                    .toSet().toList()))
            }
            cab.optJSONObject("video")?.takeIf { it.optString("codec").isNotEmpty() }?.let { video ->
                put("v", JSONArray(listOf(
                    video.optString("codec"), video.optString("rango"), video.optString("bits"),
                    video.optInt("alto"), video.optInt("ancho"),
                )))
            }
            // For example, "5423.7" becomes 5423 (truncated); a non-numeric duration adds no "d".
            cab.optString("duracion").toDoubleOrNull()?.let { put("d", it.toInt()) }
        }
    }

    /**
     * Descomprime el ZIP de un catálogo en una carpeta aparte y la pone en lugar de la carpeta
     * del bot.
     */
    internal fun instalar(bot: String, archivo: File) {
        val destino = carpeta(bot)
        val preparado = File(destino.parentFile, "${destino.name}.nuevo")
        val anterior = File(destino.parentFile, "${destino.name}.viejo")
        preparado.deleteRecursively(); anterior.deleteRecursively()
        preparado.mkdirs()
        ZipInputStream(archivo.inputStream().buffered()).use { flujo ->
            while (true) {
                val entrada = flujo.nextEntry ?: break
                val nombre = entrada.name
                // Only flat file names are extracted, so no entry can write outside the staging
                // folder.
                if (entrada.isDirectory || '/' in nombre || '\\' in nombre || nombre.startsWith(".")) continue
                File(preparado, nombre).outputStream().use { flujo.copyTo(it) }
            }
        }
        // Throws if catalogo.json is missing or is not a JSON object, before the current folder is
        // touched, so a bad ZIP leaves the installed catalogue as it was.
        File(preparado, "catalogo.json").readText().let { JSONObject(it) } // presencia y forma mínima
        // The old folder is moved aside first and deleted only after the new one takes its name.
        if (destino.exists()) destino.renameTo(anterior)
        preparado.renameTo(destino)
        anterior.deleteRecursively()
    }

    internal fun leer(s: String?): JSONObject {
        // Texto JSON, o `z:` seguido de base64 comprimido con deflate: quitar el prefijo,
        // decodificar y descomprimir.
        var texto = (s ?: "").trim()
        if (texto.isEmpty()) return JSONObject()
        if (texto.startsWith("z:")) {
            val bytes = android.util.Base64.decode(texto.substring(2), android.util.Base64.DEFAULT)
            val inflater = java.util.zip.Inflater().apply { setInput(bytes) }
            val salida = java.io.ByteArrayOutputStream()
            val tmp = ByteArray(65536)
            try {
            while (!inflater.finished()) {
                val n = inflater.inflate(tmp)
                // Stops when no bytes come out and more input or a dictionary is needed, so
                // truncated data cannot loop forever; the partial text then usually fails to parse
                // below.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                salida.write(tmp, 0, n)
            }
            } finally {
                inflater.end()
            }
            texto = salida.toString("UTF-8")
        }
        // Never returns null: empty, malformed or undecodable input all give an empty object.
        return try { JSONObject(texto) } catch (e: Exception) { JSONObject() }
    }

    /** Quita la etiqueta del principio (con o sin dos puntos) y los espacios. */
    private fun limpio(s: String?, etiqueta: String): String = (s ?: "").trim()
        .removePrefix("$etiqueta:").removePrefix(etiqueta)
        .trim().trimStart(':').trim()

    /** Copia modificable del mapa guardado en Comunes con esa clave, con las claves como texto. */
    private fun mapa(clave: String): MutableMap<String, Any?> {
        return when (val cargado = Comunes.get(clave)) {
            is Map<*, *> -> cargado.entries.associate { it.key.toString() to it.value }.toMutableMap()
            else -> mutableMapOf()
        }
    }

    /**
     * El `catalogo.json` de un bot, guardado en memoria mientras no cambie su fecha; null si no
     * está o no se puede leer.
     */
    private fun meta(bot: String): JSONObject? {
        val archivo = File(carpeta(bot), "catalogo.json")
        // A missing file is marked with -1, so its null result is cached until the file appears
        // and gets a real date.
        val modificado = if (archivo.exists()) archivo.lastModified() else -1L
        // Keyed in lowercase so different casings of a bot share one cache entry.
        metas[bot.lowercase(Locale.ROOT)]?.let { (fecha, guardado) ->
            if (fecha == modificado) return guardado
        }
        var leido: JSONObject? = null
        if (modificado >= 0L) {
            try {
                leido = JSONObject(archivo.readText())
            } catch (e: Exception) {
            }
        }
        metas[bot.lowercase(Locale.ROOT)] = Pair(modificado, leido)
        return leido
    }

    private fun numero(bot: String): Int {
        val clave = bot.lowercase(Locale.ROOT)
        return numeros.getOrPut(clave) { numeroYa(bot) }
    }

    /** Número fijo de cada bot, guardado en los datos "bots"; a uno nuevo le toca el menor libre desde 1. */
    private fun numeroYa(bot: String): Int = synchronized(cerrojoNumeros) {
        val guardados = Datos.leer("bots")
        val clave = bot.lowercase(Locale.ROOT)
        if (guardados.has(clave)) {
            guardados.optInt(clave)
        } else {
            val usados = guardados.keys().asSequence().map { guardados.optInt(it) }.toSet()
            // For example, with 1, 2 and 4 taken, the new bot gets 3.
            val libre = generateSequence(1) { it + 1 }.first { it !in usados }
            guardados.put(clave, libre)
            // Saved at once so the number stays the same across restarts.
            Datos.guardarYa("bots", guardados)
            libre
        }
    }

    internal fun pedidosDe(bot: String): String = "pedidos_bot_${numero(bot)}"

    internal fun ponerEn(clave: String, bot: String, valor: Any?) {
        val guardado = mapa(clave)
        if (valor == null) {
            guardado.remove(bot.lowercase(Locale.ROOT))
        } else {
            guardado[bot.lowercase(Locale.ROOT)] = valor
        }
        // An empty map is stored as null instead of an empty map.
        Comunes.poner(clave, if (guardado.isEmpty()) null else guardado)
    }

    private fun ponerLista(lista: List<String>) {
        // Hidden bots are matched ignoring case; the first remaining bot becomes "bot" and the
        // rest become "otros_bots".
        val visibles = lista.filter { bot -> deSoloPrueba.none { it.equals(bot, ignoreCase = true) } }
        Comunes.poner("bot", visibles.firstOrNull())
        val otros = visibles.drop(1)
        Comunes.poner("otros_bots", if (otros.isEmpty()) null else otros)
        version++
    }

    /** El bot pide volver a dar de alta. */
    class SinAlta(msg: String) : Exception(msg)

    /** Se reintenta una vez, tres segundos después. */
    class Reintentar(msg: String) : Exception(msg)

    /**
     * Pregunta al bot. Si pide reintentar, repite una vez a los tres segundos; si falta el alta,
     * la vuelve a hacer (salvo que la pregunta sea el alta misma) y repite la pregunta.
     */
    internal suspend fun preguntar(
        bot: String,
        accion: String,
        json: JSONObject,
        set: Set<String>,
        timeout: Long
    ): List<Recibido> {
        // Only SinAlta reaches the code below. A return from the inner try leaves the function,
        // and a Reintentar thrown by the second attempt propagates.
        val e: SinAlta = try {
            return try {
                preguntarUnaVez(bot, accion, json, set, timeout)
            } catch (_: Reintentar) {
                delay(3000L)
                preguntarUnaVez(bot, accion, json, set, timeout)
            }
        } catch (alta: SinAlta) {
            alta
        }
        // Re-registration is skipped for "alta" so the call cannot recurse, and the question is
        // then repeated once with no further retries.
        if (accion != "alta" && darDeAlta(bot)) {
            Log.i("PlayerStream", "@$bot ($accion): alta hecha otra vez; se repite")
            return preguntarUnaVez(bot, accion, json, set, timeout)
        }
        // The lookup uses the name lowercased with Locale.ROOT, so keys in estados must be stored
        // the same way.
        val estado = estados[bot.lowercase(Locale.ROOT)]
            ?: throw FalloBot(e.message ?: "Falta terminar de conectar con el bot.")
        throw EstadoBot(estado, textoDeEstado(estado))
    }

    private suspend fun preguntarUnaVez(
        bot: String,
        accion: String,
        json: JSONObject,
        set: Set<String>,
        timeout: Long
    ): List<Recibido> = withContext(Dispatchers.IO) {
        preguntarEnHilo(bot, accion, json, timeout, set)
    }

    private fun tipoDe(nombre: String, desde: String? = null): String {
        val tipo = desde?.trim()?.lowercase(Locale.ROOT) ?: ""
        // A non-blank desde wins even when unknown: tipoDe("4K", "otro") gives "", while
        // tipoDe("4K") gives "4k".
        if (tipo.isNotEmpty()) {
            return if (tipo in setOf("principal", "4k", "cajon")) tipo else ""
        }
        return mapOf("Grupo de siempre" to "principal", "4K" to "4k", "Cajón" to "cajon")[nombre.trim()] ?: ""
    }

    /** Lee las bases de cada grupo del bot y guarda su catalogo dedicado. */
    private suspend fun titulosDe(bot: String) {
        val u = bot.lowercase(Locale.ROOT)
        val libdId = "bot:@$u"
        val titulos = linkedMapOf<String, TitleRecord>()
        val episodios = JSONObject()
        val detallesBot = Datos.leer(detallesDe(bot))
        for (g in grupos(bot)) {
            // In a "4k" group, files with a missing or empty resolution also count as 4K. The
            // second half of the query reuses the clause with the alias-qualified column.
            val extra = if (g.tipo == "4k") " OR resolucion IS NULL OR resolucion = ''" else ""
            try {
                SQLiteDatabase.openDatabase(g.ruta.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                    .use { db ->
                        val hay4kPelis = titulosDeIds(
                            db,
                            "SELECT pelicula_id FROM pelicula_archivo WHERE upper(resolucion) IN ('4K', '2160P')$extra" +
                                " UNION SELECT c.pelicula_id FROM copia c JOIN copia_archivo a ON a.copia_id = c.id WHERE upper(a.resolucion) IN ('4K', '2160P')" + extra.replace("resolucion", "a.resolucion"),
                        )
                        val hay4kSeries = titulosDeIds(
                            db,
                            "SELECT DISTINCT serie_id FROM capitulo WHERE upper(resolucion) IN ('4K', '2160P')$extra",
                        )
                        listOf("pelicula" to "SELECT id, tmdb_id, titulo, anio, lang_info FROM pelicula", "serie" to "SELECT id, tmdb_id, titulo, anio, lang_info FROM serie").forEach { (tipo, sql) ->
                            val filas = mutableListOf<List<Any?>>()
                            db.rawQuery(sql, null).use { c ->
                                while (c.moveToNext()) {
                                    filas += listOf(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4))
                                }
                            }
                            // Floored at 1 so an empty table or all-zero ids never divide by zero.
                            // Each id becomes a share of the largest id, from 0 to 1.
                            val maximo = maxOf(filas.maxOfOrNull { it[0] as Long } ?: 1L, 1L)
                            filas.forEach { f ->
                                val id = f[0] as Long
                                val tmdbBruto = (f[1] as String?)?.trim()
                                // Rows whose tmdb id is missing or not all digits are skipped, so
                                // every catalog key is "movie/<digits>" or "tv/<digits>".
                                if (tmdbBruto.isNullOrEmpty() || !tmdbBruto.all(Char::isDigit)) return@forEach
                                // Keyed by type and tmdb id, so the same title found in several
                                // groups merges into one record.
                                val registro = titulos.getOrPut("${if (tipo == "pelicula") "movie" else "tv"}/$tmdbBruto") { TitleRecord(tipo, tmdbBruto) }
                                // The first group to see a title fills its text fields. A
                                // "principal" group overwrites them once, and later groups never
                                // do. Null columns keep the earlier value.
                                if (registro.titulo.isEmpty() || (g.tipo == "principal" && !registro.principal)) {
                                    if (g.tipo == "principal") registro.principal = true
                                    registro.titulo = (f[2] as String?) ?: registro.titulo
                                    registro.fecha = (f[3] as String?) ?: registro.fecha
                                    registro.idiomas = idiomasDeTexto(f[4] as String?).ifEmpty { registro.idiomas }
                                }
                                // Keeps the highest relative position across groups. For example,
                                // id 50 of max 200 gives 0.25.
                                registro.orden = maxOf(registro.orden, id.toDouble() / maximo)
                                registro.hay4k = registro.hay4k || id in if (tipo == "pelicula") hay4kPelis else hay4kSeries
                                if (g.detalles) {
                                    val sabidos = idiomasDeTexto(f[4] as String?).split(" \u00b7 ").filter { it.isNotBlank() }
                                    if (sabidos.isNotEmpty()) {
                                        registro.sabido = true
                                        registro.nombres += sabidos
                                    }
                                }
                            }
                        }
                        val tmdbPorSerie = buildMap<Long, String> {
                            db.rawQuery("SELECT id, tmdb_id FROM serie", null).use { c ->
                                while (c.moveToNext()) {
                                    if (!c.isNull(0)) c.getString(1)?.let { put(c.getLong(0), it.trim()) }
                                }
                            }
                        }
                        // episodios[tmdb de la serie][temporada] = numeros de episodio
                        db.rawQuery("SELECT serie_id, temporada, episodio FROM capitulo", null).use { c ->
                            var ultimaSerie = 0L
                            var hayUltimaSerie = false
                            var ultimaTemporada = 0
                            var serieTmdb: String? = null
                            var lista: JSONArray? = null
                            while (c.moveToNext()) {
                                if (c.isNull(0)) continue
                                val serieId = c.getLong(0)
                                // The flag is needed because series id 0 is a valid value and
                                // cannot mark "no series yet".
                                if (!hayUltimaSerie || serieId != ultimaSerie) {
                                    serieTmdb = tmdbPorSerie[serieId]
                                    ultimaSerie = serieId
                                    hayUltimaSerie = true
                                    lista = null
                                }
                                // Episodes of a series with no tmdb id are dropped.
                                val tmdb = serieTmdb ?: continue
                                val temporada = c.getInt(1)
                                // The cached array is reused only while the series and season stay
                                // the same. Otherwise the lookup finds or creates the array, so
                                // rows out of order still land in the right place.
                                if (lista == null || temporada != ultimaTemporada) {
                                    val serie = episodios.optJSONObject(tmdb) ?: JSONObject().also { episodios.put(tmdb, it) }
                                    lista = serie.optJSONArray(temporada.toString()) ?: JSONArray().also { serie.put(temporada.toString(), it) }
                                    ultimaTemporada = temporada
                                }
                                lista.put(c.getInt(2))
                            }
                        }
                    }
            } catch (e: Exception) {
                Log.w("PlayerStream", "Base ${g.base} de @${g.u}: ${e.message}")
            }
        }
        for (clave in detallesBot.keys()) {
            // Detail keys are JSON strings. Keys that don't parse are ignored, and "capitulo"
            // entries map to the "tv" record.
            val id = try { JSONObject(clave) } catch (e: Exception) { continue }
            val detalle = detallesBot.optJSONObject(clave) ?: continue
            val registro = titulos["${if (id.optString("que") == "capitulo") "tv" else "movie"}/${id.optString("tmdb")}"] ?: continue
            registro.sabido = true
            detalle.optJSONArray("a")
                ?.let { array ->
                    for (i in 0 until array.length())
                        array.optJSONArray(i)?.optString(0)?.takeIf(String::isNotEmpty)
                            ?.let { registro.nombres += Enlaces.nombreIdioma(it) }
                }
            detalle.optJSONArray("l")
                ?.let { array ->
                    for (i in 0 until array.length())
                        array.optString(i).takeIf(String::isNotEmpty)?.let { registro.nombres += Enlaces.nombreIdioma(it) }
                }
        }
        // Titles without language details lose any earlier entry, so stale data doesn't linger.
        titulos.forEach { (clave, registro) -> if (registro.sabido) sabidos["$libdId|$clave"] = registro.nombres.toSet() else sabidos.remove("$libdId|$clave") }
        cuantos[u] = titulos.values.count { it.tipo == "pelicula" } to titulos.values.count { it.tipo == "serie" }
        val catalogoBruto = JSONArray()
        val sinTmdb = JSONObject()
        titulos.forEach { (clave, registro) ->
            val info = Tmdb.fichaDeUnaVez(clave) ?: sinTmdb
            catalogoBruto.put(
                JSONArray(
                listOf(
                    registro.tipo,
                    registro.tmdb,
                    info.optString("title").ifEmpty { info.optString("name") }.ifEmpty { registro.titulo },
                    info.optString("release_date").ifEmpty { info.optString("first_air_date") }.ifEmpty { registro.fecha },
                    info.optString("poster_path").takeIf { it.isNotEmpty() } ?: JSONObject.NULL,
                    info.optString("backdrop_path").takeIf { it.isNotEmpty() } ?: JSONObject.NULL,
                    "",
                    "",
                    info.optDouble("vote_average", 0.0).takeIf { it > 0 }?.let { "%.1f".format(Locale.ROOT, it) }.orEmpty(),
                    "",
                    JSONObject.NULL,
                    "",
                    registro.hay4k,
                    registro.idiomas,
                    1,
                    String.format("%012d", (registro.orden * 1e9).toLong()),
                ),
                ),
            )
        }
        // Names the positions of each row above, so both lists must change together.
        val campos = JSONArray(listOf("tipo", "tmdb", "titulo", "fecha", "poster", "fondo", "plot", "genero", "rating", "duracion", "logo", "categoria", "hay4k", "audios", "enlaces", "ultimo"))
        val cuerpo = JSONObject().put("version", meta(bot)?.optString("version").orEmpty()).put("campos", campos).put("titulos", catalogoBruto).put("episodios", episodios).toString()
        val firma = cuerpo.hashCode()
        // Skips the save when the body is unchanged and the catalog still exists. The signature
        // lives only in memory, so the first run of a process always saves.
        if (firmasDeTitulos[libdId] == firma && Dedicados.tiene(libdId)) return
        Dedicados.guardarCatalogo(libdId, cuerpo)
        // Recorded only after a successful save.
        firmasDeTitulos[libdId] = firma
        withContext(Dispatchers.Main) { titulosDeVersion() }
    }

    // ──────────────────────────────────────────────────
    // Registro de bots de Telegram que traen el catálogo.
    // ──────────────────────────────────────────────────

    internal const val PREF = "telegram_bots"
    private const val PREF_CON_CODIGO = "codigos_bot"
    private const val PREF_ESPECIALES = "bots_especiales"

    // Los ids de la primera columna de la consulta.
    private fun titulosDeIds(database: SQLiteDatabase, consulta: String): Set<Long> =
        database.rawQuery(consulta, null).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) add(cursor.getLong(0))
            }
        }

    internal suspend fun titulosYa() {
        usuarios().forEach { usuario ->
            try { titulosDe(usuario) }
            catch (e: Exception) { Log.w("PlayerStream", "Catálogo de @$usuario: ${e.message}") }
        }
    }

    suspend fun actualizarCatalogo(forzar: Boolean, usuario: String? = null): String {
        // Taken before any work so the version also goes up when only the states changed.
        val firma = firmaDeEstado()
        val conChat = usuarios().filter { u ->
            (usuario == null || u.equals(usuario, ignoreCase = true)) &&
                chats.containsKey(u.lowercase(Locale.ROOT))
        }
        if (conChat.isEmpty()) return queFalta(usuario) + " para traer el catálogo."

        for (u in conChat) {
            val id = u.lowercase(Locale.ROOT)
            // A bot still waiting for registration is registered first, unless its state is
            // "json_cambiado".
            if (id in sinAltaHecha && estados[id] != "json_cambiado") darDeAlta(u)
        }

        // Bots whose registration didn't finish are left out; if none remain, each bot's current
        // state is reported instead.
        val listos = conChat.filter { it.lowercase(Locale.ROOT) !in sinAltaHecha }
        if (listos.isEmpty()) {
            return conChat.joinToString(" · ") { "@$it: " + textoDeEstado(estados[it.lowercase(Locale.ROOT)] ?: "") }
        }

        // Cada bot a la vez: su estado, el fallo o si el catálogo cambió.
        // The exception is returned as a value so one failing bot doesn't cancel the others in the
        // scope or make awaitAll throw.
        val r = coroutineScope { actualizarCatalogoParalelo(listos, forzar) }

        var cambio = false
        val avisos = ArrayList<String>()
        // awaitAll keeps the order of the list, so zip pairs each bot with its own result.
        for ((u, res) in listos.zip(r)) {
            when {
                res is EstadoBot -> {
                    estados[u.lowercase(Locale.ROOT)] = res.estado
                    // A state result puts the bot back among those needing registration, so the
                    // next call registers it before fetching.
                    sinAltaHecha.add(u.lowercase(Locale.ROOT))
                    avisos.add("@" + u + ": " + textoDeEstado(res.estado))
                }
                res is Exception -> {
                    Telegram.siSeCorta(clave(u), res)
                    fallos[u.lowercase(Locale.ROOT)] = res.message ?: "?"
                    avisos.add(
                        if (listos.size == 1) "No se pudo traer el catálogo: " + res.message
                        else "No se pudo traer el catálogo de @" + u + ": " + res.message
                    )
                }
                // Only true counts as a changed catalogue; any other value clears the bot's
                // failure and changes nothing.
                res == true -> {
                    cambio = true
                    fallos.remove(u.lowercase(Locale.ROOT))
                }
                else -> fallos.remove(u.lowercase(Locale.ROOT))
            }
        }
        // Titles are reloaded once, after all bots have answered, not once per bot.
        if (cambio) titulosYa()

        // La firma de los estados: si cambia, se sube la versión.
        if (cambio || firmaDeEstado() != firma) version++

        if (avisos.isNotEmpty()) return avisos.joinToString(" · ")
        // Warnings take precedence over the title counts when both apply.
        if (!cambio) return "El catálogo ya estaba al día."

        val deBots = Dedicados.titulos.filter { es(it.addon) }
        val peliculas = deBots.count { it.tipo == "pelicula" }
        val series = deBots.count { it.tipo == "serie" }
        return "Catálogo al día: " + conMiles(peliculas) + " películas y " + conMiles(series) + " series."
    }

    suspend fun anadirJson(texto: String): String {
        val json = try {
            // Any parse failure becomes an IllegalArgumentException with a message for the user.
            JSONObject(deLinea(texto))
        } catch (e: Exception) {
            throw IllegalArgumentException("Eso no es un JSON de conexión entero: cópialo otra vez, con sus llaves.")
        }
        if (json.optString("addon") != "Bot") {
            throw IllegalArgumentException("Ese JSON no es el de conexión de un bot (el de un servidor va en Addons).")
        }
        val bot = limpiar(json.optString("bot"))
        val cifrado = json.optJSONObject("telegram_cifrado")
        // The encrypted form only needs the bot, a salt and "c1:" data; it isn't connected until
        // the password is entered.
        if (cifrado != null) {
            if (bot.isNotEmpty() && cifrado.optString("sal").isNotEmpty() &&
                cifrado.optString("datos").startsWith("c1:")
            ) {
                ponerEn(PREF_ESPECIALES, bot, json.toString())
                aLaLista(bot)
                return "@" + bot + ": añadido. Pulsa su rueda y pon la contraseña."
            }
            throw IllegalArgumentException("A ese JSON especial le falta algo: vuelve a copiarlo entero.")
        }
        val telegram = json.optJSONObject("telegram")
        val api = Telegram.apiValida(telegram?.opt("api_id"), telegram?.opt("api_hash"))
        if (bot.isNotEmpty() && api != null) {
            // The code is stored only when it's non-empty.
            json.optString("codigo").takeIf { it.isNotEmpty() }?.let { ponerEn(PREF_CON_CODIGO, bot, it) }
            ponerEn(PREF, bot, mapOf("api_id" to api.first, "api_hash" to api.second))
            aLaLista(bot)
            return conectarUno(bot)
        }
        throw IllegalArgumentException("A ese JSON le falta el @ del bot o su API ID y hash: pídeselo otra vez a quien lleva el bot.")
    }

    /**
     * Pide a cada bot los detalles de los enlaces que aún no se miraron, guarda los que cambian y
     * devuelve los enlaces que no son de bots junto con los de [enlaces].
     */
    suspend fun conLoSabido(
        urls: List<Enlace>, tipo: String, id: String, temporada: Int?, episodio: Int?
    ): List<Enlace> {
        // Sólo los que no se preguntaron en los últimos diez minutos.
        val ahora = System.currentTimeMillis()
        val nuevos = urls.filter {
            // A url with no stored time counts as asked at zero, so it is due as soon as it is in
            // sinMirarDe.
            it.url in sinMirarDe && ahora - (it.url?.let { url -> preguntadoEn[url] } ?: 0L) >= 10 * 60_000
        }
        // With nothing due, the list comes back exactly as given, without the links from enlaces.
        if (nuevos.isEmpty()) return urls
        if (preguntadoEn.size > 5_000) preguntadoEn.clear()   // que no crezca sin límite

        // Grouped by the first value of deEnlace; a bot with no known chat is skipped, and its
        // urls stay unmarked, so they are tried again on the next call.
        nuevos.groupBy { deEnlace(it).first }
            .forEach { (user, delBot) ->
                if (!chats.containsKey(user)) return@forEach
                try {
                    // Marcados antes de preguntar: salga mal o salga bien, ya se miraron.
                    delBot.forEach { e -> e.url?.also { preguntadoEn[it] = ahora; sinMirarDe.remove(it) } }
                    val guardados = Datos.leer(detallesDe(user))
                    var viejo = false
                    var cambios = 0
                    // En tandas de 12 referencias.
                    for (lote in delBot.map { deEnlace(it).second }.chunked(12)) {
                        val cola = preguntar(user, "detalles", JSONObject().put("refs", JSONArray(lote)),
                            setOf("detalles"), 4 * 60_000L)
                        // If the chat is gone mid-way, later batches are skipped, but details
                        // already read are still saved.
                        val chat = chats[user] ?: break
                        borrar(clave(user), chat, cola.map { it.id })
                        // Only the last message of the reply is read for details.
                        cola.last().datos.optJSONArray("detalles")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                val detalle = arr.optJSONObject(i) ?: continue
                                val ref = detalle.optJSONObject("ref")
                                if (ref != null) {
                                    val info = detalle.optJSONObject("info")
                                    if (info != null) {
                                        val llave = claveRef(ref)
                                        // Only info that differs from the stored one counts as a
                                        // change; equal info is rewritten without counting.
                                        if (guardados.optJSONObject(llave)?.toString() != info.toString()) cambios++
                                        guardados.put(llave, info)
                                    }
                                }
                                viejo = viejo || detalle.optBoolean("viejo")
                            }
                        }
                    }
                    if (cambios > 0) Datos.guardarYa(detallesDe(user), guardados)
                    if (viejo)
                        alcance.launch { Log.i("PlayerStream", "Detalles viejos de @$user"); conLoSabidoActualizar(user) }
                    if (cambios > 0) rehacerTitulos()
                } catch (e: Exception) {
                    // A failure with one bot is logged and the other bots go on; its urls stay
                    // marked, so they wait ten minutes.
                    Log.i("PlayerStream", "Detalles de @$user: ${e.message}")
                }
            }

        return urls.filterNot { es(it) } + enlaces(tipo, id, temporada, episodio)
    }

    /**
     * Abre el chat de cada bot registrado que aún no lo tenga, anotando el fallo de los que
     * no se pueden conectar. Si cambia algo visible, sube la versión.
     */
    suspend fun conectar() {
        // The lock stops two concurrent calls from both opening a chat for the same bot.
        candado.withLock {
            // Taken before any change and compared at the end, so the version only moves when
            // visible state really changed.
            val firma = firmaDeEstado()
            val nuevos = ArrayList<String>()
            for (usuario in usuarios()) {
                // Locale.ROOT keeps the key the same whatever the device language, so case
                // variants of one username share a single entry.
                val clave = usuario.lowercase(Locale.ROOT)
                if (chats.containsKey(clave)) continue
                if (!tieneApi(usuario)) {
                    fallos[clave] = estadoDe(usuario).first
                    continue
                }
                val sesion = clave(usuario)
                if (!Telegram.dentro(sesion)) {
                    fallos[clave] = Telegram.estado(sesion).fallo
                        .ifEmpty { "Sin conectar a Telegram todav\u00eda." }
                    continue
                }
                // A failure is recorded per bot and the loop carries on, so one bad name never
                // blocks the others.
                val chat: String = try {
                    withContext(Dispatchers.IO) { Telegram.chatDe(sesion, usuario) } as String
                } catch (e: Exception) {
                    Log.w("PlayerStream", "El bot @$usuario: ${e.message}")
                    Telegram.siSeCorta(sesion, e)
                    fallos[clave] = "No lo encuentro: revisa su nombre."
                    avisar?.invoke("No encuentro el bot @$usuario: revisa su nombre en Ajustes.")
                    continue
                }
                chats[clave] = chat
                fallos.remove(clave)
                sinAltaHecha.add(clave)
                alcance.launch { Telegram.prepararChat(usuario, sesion, chat) }
                darDeAlta(usuario)
                nuevos.add(usuario)
            }
            // Only bots connected in this run are refreshed.
            for (usuario in nuevos) {
                alcance.launch { refrescar(usuario) }
            }
            // Un bot con metadatos pero sin dedicado propio obliga a rehacer los títulos.
            val sinDedicado = usuarios().any { usuario ->
                meta(usuario) != null &&
                    !Dedicados.tiene("bot:@" + usuario.lowercase(Locale.ROOT))
            }
            if (sinDedicado) {
                rehacerTitulos()
            }
            // Bumped at most once per call, however many bots changed.
            if (sinDedicado || firmaDeEstado() != firma) {
                version = version + 1
            }
        }
    }

    suspend fun conseguir(enlace: Enlace) = withContext(Dispatchers.IO) {
        Telegram.conseguir(enlace)
    }

    fun cumple(usuario: String, titulo: String): Boolean = filtro(usuario).cumple(titulo)

    /** Fuente 'Bots': enlaces de ficheros de Telegram sacados de las bases SQLite de catálogo de
     *  los bots del perfil. */

    private val nombres = ConcurrentHashMap<String, String>()
    /** Referencias cuyo bot tenía catálogo de detalles pero sin entrada para ellas. */
    private val sinMirarDe: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Códigos de idioma que no nombran un idioma real: se descartan de la lista de idiomas.
    private val SIN_IDIOMA = setOf("und", "unk", "zxx", "mul")

    /** Enlaces Telegram de una ficha concreta, cruzando los bots activos del perfil.
     *
     *  Por cada base local que contenga la ficha, agrupa sus ficheros en partes con
     *  ReglasPartes; cada grupo resultante es un enlace. Las etiquetas salen planas
     *  ("Principal" / "Enlace N" / "<etiqueta del grupo> · enlace N"). */
    fun enlaces(tipo: String, tmdbId: String, temporada: Int?, episodio: Int?): List<Enlace> {
        val salida = ArrayList<Enlace>()
        for (base in Addons.botsDelPerfil()) {
            for (g in grupos(base)) {
                try {
                    SQLiteDatabase.openDatabase(g.ruta.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                        .use { db ->
                            // Una fila = un fichero, con su orden.
                            val crudas = ArrayList<Fila>()
                            val idiomasTitulo: String
                            if (tipo == "pelicula") {
                                val peli = db.rawQuery(
                                    "SELECT id, lang_info FROM pelicula WHERE CAST(tmdb_id AS TEXT) = ?",
                                    arrayOf(tmdbId)
                                ).use { c -> if (c.moveToFirst()) Pair(idiomasDeTexto(c.getString(1)), c.getLong(0)) else Pair("", null) }
                                idiomasTitulo = peli.first
                                val id = peli.second ?: return@use
                                val colCol = columnas(db, "pelicula_archivo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                db.rawQuery(
                                    "SELECT nombre_archivo, peso, resolucion, orden, ${colCol ?: "NULL"} FROM pelicula_archivo " +
                                        "WHERE pelicula_id = $id ORDER BY orden", null
                                ).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "pelicula", c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "",
                                    c.getInt(3), infoDe(c.getString(4)), null, "", "$id"
                                ) }
                                // Cada fila de copia_archivo es un fichero de la copia c.indice
                                // (col 1), con su orden dentro de ella (col 5).
                                val colCopCol = columnas(db, "copia_archivo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                val colIdiomas = if (columnas(db, "copia").contains("lang_info")) "c.lang_info" else "NULL"
                                db.rawQuery(
                                    "SELECT c.id, c.indice, a.nombre_archivo, a.peso, a.resolucion, a.orden, " +
                                        "${colCopCol ?: "NULL"}, $colIdiomas " +
                                        "FROM copia c JOIN copia_archivo a ON a.copia_id = c.id " +
                                        "WHERE c.pelicula_id = $id ORDER BY c.indice, a.orden", null
                                ).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "copia", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "",
                                    c.getInt(5), infoDe(c.getString(6)), c.getInt(1), idiomasDeTexto(c.getString(7)), "${c.getLong(0)}"
                                ) }
                            } else {
                                if (temporada == null || episodio == null) return@use
                                idiomasTitulo = db.rawQuery(
                                    "SELECT lang_info FROM serie WHERE CAST(tmdb_id AS TEXT) = ?",
                                    arrayOf(tmdbId)
                                ).use { c -> if (c.moveToFirst()) idiomasDeTexto(c.getString(0)) else "" }
                                // Sin columna de info en capitulo, la consulta pide NULL en su lugar.
                                val colCap = columnas(db, "capitulo").let { cols -> listOf("info", "extra").firstOrNull { it in cols } }
                                val sqlCap = "SELECT c.nombre_archivo, c.peso, c.resolucion, c.orden, c.${colCap ?: "NULL"}, t.numero " +
                                    "FROM capitulo c " +
                                    "JOIN serie s ON s.id = c.serie_id " +
                                    "JOIN temporada t ON t.id = c.temporada_id " +
                                    "WHERE CAST(s.tmdb_id AS TEXT) = ? AND c.temporada = $temporada AND " +
                                    "c.episodio = $episodio ORDER BY c.orden"
                                db.rawQuery(sqlCap.replace("c.${"NULL"}", "NULL"), arrayOf(tmdbId)).use { c -> while (c.moveToNext()) crudas += Fila(
                                    "capitulo", c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "",
                                    c.getInt(3), infoDe(c.getString(4)), null, "", "${c.getInt(5)}$episodio", c.getInt(5)
                                ) }
                            }
                            // Filas agrupadas por clave; cada grupo se parte con ReglasPartes
                            val porCopia = LinkedHashMap<String, ArrayList<Fila>>()
                            for (f in crudas) porCopia.getOrPut(f.clave) { ArrayList() }.add(f)
                            val detalles = Datos.leer(detallesDe(base))
                            for ((_, miembros) in porCopia) {
                                val grupos = ReglasPartes.queSalen(miembros.map { it.fichero })
                                for (parte in grupos) {
                                    val bloque = parte.indices.map { miembros[it] }
                                    // El primero del bloque representa al grupo.
                                    val elegido = bloque.first()
                                    val nombre = parte.nombre
                                    // Peso total del bloque: suma de los GB de cada fichero.
                                    val gbGrupo = bloque.sumOf { Enlaces.pesoEnGb(it.peso) ?: 0.0 }
                                    val ref = JSONObject()
                                        .put("base", g.base).put("", elegido.que)
                                        .put("", tmdbId)
                                        .put("ordenes", JSONArray(bloque.map { it.orden }))
                                    // La referencia lleva la copia (películas) o la temporada (capítulos).
                                    if (elegido.que == "copia") ref.put("copia", elegido.copia)
                                    if (elegido.que == "capitulo") ref.put("temporada", elegido.temporada)
                                    val info = elegido.info ?: detalles.optJSONObject(claveRef(ref))
                                    // catálogo de detalles presente pero sin entrada para esta referencia
                                    val sinMirar = g.detalles && info == null
                                    // Idiomas: del info, si no de sus pistas, si no de la copia, si no del título.
                                    val languages = info?.optJSONArray("")
                                        ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
                                        ?.filterNot { it.lowercase(Locale.ROOT) in SIN_IDIOMA }
                                        ?.takeIf { it.isNotEmpty() }
                                        ?: info?.optJSONArray("")
                                            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONArray(it)?.optString(0)?.takeIf(String::isNotEmpty) } }
                                            ?.filterNot { it.lowercase(Locale.ROOT) in SIN_IDIOMA }
                                            ?.takeIf { it.isNotEmpty() }
                                        ?: elegido.idiomasCopia.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
                                        ?: idiomasTitulo.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                                    val res = elegido.resolucion.uppercase(Locale.ROOT)
                                        .takeIf { it.isNotEmpty() } ?: (if (g.tipo == "") "" else "")
                                        .takeIf { it.isNotEmpty() } ?: resDeInfo(info)
                                    val audios = info?.optJSONArray("")?.let { a ->
                                        (0 until a.length()).mapNotNull { a.optJSONArray(it) }
                                            .map { Enlaces.textoDePista(it.optString(0), it.optString(1), it.optString(2)) }
                                            .filter(String::isNotEmpty).joinToString(", ")
                                    } ?: ""
                                    val subs = info?.optJSONArray("")?.optString(1) ?: ""
                                    val elPeso = if (gbGrupo > 0.0) kotlin.String.format(
                                        Locale.ROOT, "", gbGrupo
                                    ) else elegido.peso
                                    val etiqueta = if (g.tipo == "principal")
                                        elegido.copia?.let { "Enlace ${it + 1}" } ?: "Principal"
                                    else elegido.copia?.let { "${g.etiqueta} · enlace ${it + 1}" } ?: g.etiqueta
                                    val clave = "$PREFIJO${base.lowercase(Locale.ROOT)}:$ref"
                                    val e = Enlace(
                                        base.lowercase(Locale.ROOT), g.fuente, clave, null, false, null, emptyMap(),
                                        languages, res, elPeso, nombre, false, subs, audios, false, false, clave,
                                        (gbGrupo * 1e9).toLong()
                                    )
                                    if (sinMirar) sinMirarDe.add(clave)
                                    nombres[clave] = etiqueta
                                    salida.add(e)
                                }
                            }
                        }
                } catch (err: Exception) {
                    Log.w("PlayerStream", "Base ${g.base}${g.u}: ${err.message}")
                }
            }
        }
        return salida
    }

    /** Copia los ficheros de los bots de prueba a la carpeta de cada bot. */
    fun iniciar(contexto: Context) {
        // The bots folder and carpetaApp are set before the early returns, so they exist even when
        // there are no test bots.
        val carpeta = File(contexto.filesDir, "bots").also { it.mkdirs() }
        carpetaApp = carpeta
        val origen = carpetaDePrueba ?: return
        val sublistas = deSoloPrueba.takeIf { it.isNotEmpty() } ?: return
        for (sublista in sublistas) {
            // listFiles returns null for a missing or unreadable subfolder, which skips that bot.
            val destino = File(origen, sublista).listFiles() ?: continue
            for (fichero in destino) {
                if (!fichero.isFile) continue
                try {
                    val carpetaSublista = carpeta(sublista).also { it.mkdirs() }
                    // copyTo without overwrite throws if the file already exists. The catch logs
                    // it and keeps the existing copy, so a restart never replaces a bot's files.
                    fichero.copyTo(File(carpetaSublista, fichero.name))
                } catch (e: Exception) {
                    Log.w("PlayerStream", "Bot de prueba @$sublista: ${e.message}")
                }
            }
        }
        // Reached only when test bots were configured; the reload runs off the caller's thread,
        // then version is bumped to repaint.
        alcance.launch {
            Dedicados.recargarLuego()
            version++
        }
    }

    // ── Entradas ──

    /** ¿Es este enlace de un bot (tgbot:...)? */
    fun es(enlace: Enlace): Boolean = enlace.url?.startsWith("tgbot:") == true

    /** ¿Aquí hay un JSON de bot de los nuestros? */
    fun esJson(si: String): Boolean {
        val t = deLinea(si)
        if (!t.startsWith("{")) return false
        return try {
            // Only an exact "addon": "Bot" counts.
            JSONObject(t).optString("addon") == "Bot"
        } catch (e: Exception) {
            // Unparseable text, such as a cut-off paste, still counts if both tokens appear
            // anywhere in it.
            t.contains("\"addon\"") && t.contains("\"Bot\"")
        }
    }

    /** El JSON especial guardado para este bot, si lo hay. */
    fun especial(username: String): JSONObject? {
        // The stored value may be a map or a JSON string; a string that fails to parse gives null.
        return when (val v = mapa("bots_especiales")[username.lowercase()]) {
            is Map<*, *> -> JSONObject(v)
            is String -> try { JSONObject(v) } catch (e: Exception) { null }
            else -> null
        }
    }

    /** El estado guardado de un bot, si lo tiene. */
    fun estadoBot(username: String): String? = estados[username.lowercase()]

    // ── Estado ──

    /** El estado de un bot como texto y si hay que destacarlo. */
    fun estadoDe(username: String): Pair<String, Boolean> {
        // Test bots skip the API check even without their access JSON.
        if (!tieneApi(username) && !deSoloPrueba.any { it.equals(username, ignoreCase = true) }) {
            return if (especial(username) != null)
                "Falta su contraseña: pulsa su rueda." to true
            else
                "Falta su JSON de acceso: pídeselo a quien lleva el bot y pégalo en Addons." to true
        }
        // Order matters: a saved state wins over a failure, which wins over the catalog line. Only
        // the catalog line is not highlighted.
        estados[username.lowercase()]?.let { return textoDeEstado(it) to true }
        fallos[username.lowercase()]?.let { return it to true }
        val meta = meta(username)
            ?: return (if (Telegram.yo == null) "Sin catálogo todavía: conecta Telegram y lo manda el bot."
                       else "Sin catálogo todavía.") to false
        return ReglasCatalogosBot.lineaDeCatalogo(meta.optString("fecha")) to false
    }

    /** El filtro de un enlace bot:@usuario, con sus detalles si su catálogo los trae. */
    fun filtro(href: String): FiltroBot {
        // Without the "bot:@" prefix, the whole href is used as the user.
        val un = href.removePrefix("bot:@")
        val meta = meta(un)
        // For example, "post:abc#2" gives "abc"; anything not starting with "post:" gives null.
        return FiltroBot(href, meta?.optBoolean("detalles") == true) { con ->
            if (con.startsWith("post:")) con.removePrefix("post:").takeWhile { it != '#' }
            else null
        }
    }

    // ── Chats ──

    /** ¿Hay algún chat abierto con un bot? */
    fun hayChats(): Boolean = chats.isNotEmpty()

    /** Olvida los chats abiertos con los bots. */
    fun olvidarChats() = chats.clear()

    /** Qué falta para poder usar un bot, como texto para el usuario. */
    fun queFalta(href: String?): String = when {
        // Checked in this order so the user is told the most basic missing step first.
        Telegram.yo == null -> "Conecta tu Telegram en Ajustes → Cuenta → Conexiones"
        usuarios().isEmpty() -> "Pega el JSON de tu bot en Ajustes → Contenido → Addons"
        href != null && !tieneApi(href) -> estadoDe(href).first
        else -> "No encuentro el bot @${href ?: usuarios().first()}: revisa su JSON en Ajustes → Contenido → Addons"
    }

    // ── Altas ──

    /** Saca el usuario de un bot de un enlace o texto, sin @ ni espacios; vacío si no vale. */
    fun limpiar(texto: String?): String {
        val t = (texto ?: "").trim()
            .replace(Regex("^(?:https?://)?(?:www\\.)?(?:t|telegram)\\.me/", RegexOption.IGNORE_CASE), "")
            .trim().trimStart('@').trim()
            .substringBefore('?').trim('/').trim()
        return if (t.matches(USUARIO_RE)) t else ""
    }

    /** Pide al bot que valide al usuario y devuelve el texto con el resultado. */
    suspend fun pedirValidacion(username: String): String {
        val clave = username.lowercase()
        // Without an open chat, the bot cannot be asked, so the missing step is returned instead.
        if (!chats.containsKey(clave)) return queFalta(username)
        return try {
            // Waits up to 120 s for a "validacion" reply.
            val msgs = preguntar(username, "validacion", JSONObject(), setOf("validacion"), 120_000L)
            // The exchanged messages are deleted from the chat once answered.
            chats[clave]?.let { borrar(clave(username), it, msgs.map { m -> m.id }) }
            // The last reply decides. An empty list throws and ends in the generic catch.
            val estado = msgs.last().datos.optString("estado")
            if (estado != "validado") {
                estados[clave] = "pendiente"
                version++
                "Petición enviada a @$username: te avisará cuando la valide."
            } else {
                // Marked as needing its registration before the catalog refresh.
                sinAltaHecha += clave
                actualizarCatalogo(false, username)
                "@$username: ya estás validado."
            }
        } catch (e: EstadoBot) {
            estados[clave] = e.estado
            version++
            "@$username: ${textoDeEstado(e.estado)}"
        } catch (e: Exception) {
            "@$username: ${e.message}"
        }
    }

    /** Quita un bot: sus datos guardados, su chat, su carpeta y su estado. */
    fun quitar(username: String) {
        // When alQuitarBot returns false, nothing else is removed; only the reload and repaint
        // run.
        if (!Addons.alQuitarBot(username)) {
            Dedicados.recargarLuego()
            version++
            return
        }
        ponerLista(usuarios().filter { !it.equals(username, ignoreCase = true) })
        // Passing null removes the bot from each saved map.
        for (nombreMapa in listOf("telegram_bots", "codigos_bot", "bots_especiales", "marcas_bot")) {
            ponerEn(nombreMapa, username, null)
        }
        val claveBot = clave(username)
        val chat = chats.remove(username.lowercase())
        if (chat != null) {
            // With an open chat, closing runs in the background; otherwise it is called on the
            // caller's thread.
            alcance.launch { quitarPedidos(username, claveBot, chat) }
        } else {
            Telegram.cerrar(claveBot)
        }
        carpeta(username).deleteRecursively()
        // Orders and details are overwritten with empty objects, not deleted.
        Datos.guardarYa(pedidosDe(username), JSONObject())
        Datos.guardarYa(detallesDe(username), JSONObject())
        fallos.remove(username.lowercase())
        estados.remove(username.lowercase())
        sinAltaHecha.remove(username.lowercase())
        Dedicados.recargarLuego()
        version++
    }

    fun rehacerTitulos() {
        alcance.launch {
            esperarTitulosYa()
            Dedicados.recargarLuego()
            version++
        }
    }

    /** Etiqueta de resolución; sin ancho se deduce solo del alto. */
    internal fun resDe(ancho: Int, alto: Int): String {
        if (ancho > 0) return DatosArchivo.resolucion(ancho, alto)
        return when {
            // Thresholds sit below the nominal heights: 800 gives "720P", 1080 gives "1080P", 2160
            // gives "4K".
            alto <= 0 -> ""
            alto >= 1600 -> "4K"
            alto >= 1300 -> "1440P"
            alto >= 900 -> "1080P"
            alto >= 650 -> "720P"
            else -> "480P"
        }
    }

    /** Lo que hace falta para ver un enlace de bot: la cuenta, sus partes en Telegram y su
     *  nombre. [borrar] quita del chat, en segundo plano, las partes pedidas. */
    class Pedido(
        val cuenta: String,
        val partes: List<MotorNativo.ParteTg>,
        val nombre: String,
        private val enviar: () -> Unit,
    ) {
        fun borrar() = enviar()
    }

    /** Una base (grupo) del catálogo de un bot: su fichero, su etiqueta, de dónde sale y su tipo. */
    class Grupo(
        val u: String,
        val base: String,
        val etiqueta: String,
        val fuente: String,
        val tipo: String,
        val detalles: Boolean,
        val ruta: File,
    )

    /** Un fichero de una base, tal como sale de su fila: de qué tabla, su nombre, su peso, su
     *  orden, su info y la clave de la copia o el capítulo al que pertenece. */
    class Fila(
        val que: String,
        val fichero: String,
        val peso: String,
        val resolucion: String,
        val orden: Int,
        val info: JSONObject?,
        val copia: Int?,
        val idiomasCopia: String,
        val clave: String,
        val temporada: Int? = null,
    )

    /** Qué títulos del catálogo de un bot se ven: si su catálogo trae detalles, solo los de
     *  idiomas ya sabidos y elegidos; los que aún no se saben quedan sin mirar. */
    class FiltroBot(val href: String, val detalles: Boolean, private val post: (String) -> String?) {
        private val libd = "bot:@" + href.removePrefix("bot:@").lowercase(Locale.ROOT)

        private fun idiomas(clave: String): Set<String>? = sabidos["$libd|${post(clave) ?: clave}"]

        fun cumple(clave: String): Boolean {
            if (!detalles) return true
            val suyos = idiomas(clave) ?: return false
            val elegidos = filtroIdiomas()
            return elegidos.isEmpty() || suyos.any { it in elegidos }
        }

        fun sinMirar(clave: String): Boolean = detalles && idiomas(clave) == null
    }

    /** Los bots: los de la lista guardada ("bot" y "otros_bots") y los de prueba. */
    fun usuarios(): List<String> {
        val guardados = listOf(Comunes.get("bot")) + ((Comunes.get("otros_bots") as? List<*>) ?: emptyList<Any?>())
        return (guardados.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) } + deSoloPrueba)
            .distinctBy { it.lowercase(Locale.ROOT) }
    }

    /** El texto que se enseña de un estado del bot. */
    fun textoDeEstado(estado: String): String = when (estado) {
        "pendiente" -> "Pendiente de que el bot te valide: te avisará."
        "revocado" -> "El bot te ha quitado el acceso: pide la validación otra vez."
        "json_cambiado" -> "Su JSON ha cambiado: pide el nuevo a quien lleva el bot y pégalo en Addons."
        "" -> "Sin conectar todavía."
        else -> estado
    }

    /** Si el bot tiene bien puestos su api_id y su api_hash. */
    fun tieneApi(u: String): Boolean = (mapa(PREF)[u.lowercase(Locale.ROOT)] as? Map<*, *>)
        ?.let { Telegram.apiValida(it["api_id"], it["api_hash"]) } != null

    /** Las claves de los catálogos (`bot:@usuario`) de los bots del perfil. */
    fun urls(): List<String> = Addons.botsDelPerfil().map { "bot:@" + it.lowercase(Locale.ROOT) }

    /** Las claves de los catálogos de todos los bots, de cualquier perfil. */
    fun urlsDeTodos(): List<String> = usuarios().map { "bot:@" + it.lowercase(Locale.ROOT) }

    /** ¿Es la clave del catálogo de un bot (`bot:@usuario`)? */
    fun es(url: String): Boolean = url.startsWith("bot:@")

    /** Lo que sobra en la carpeta de los bots: catálogos bajados o a medias de antes de
     *  [desdeMs] y carpetas de bots que ya no están, sin tocar desde [hastaMs]. */
    fun sobrantes(desdeMs: Long, hastaMs: Long): List<File> {
        if (!::carpetaApp.isInitialized) return emptyList()
        val vivas = usuarios().map { carpeta(it).name }.toSet()
        return (carpetaApp.listFiles() ?: return emptyList()).filter { f ->
            when {
                f.name.endsWith(".zip") || f.name.endsWith(".nuevo") || f.name.endsWith(".viejo") ->
                    f.lastModified() < desdeMs
                f.name.startsWith("catalogo_") -> f.name !in vivas && f.lastModified() < hastaMs
                else -> false
            }
        }
    }

    /** La vuelta de cada minuto: sin molestar mientras se ve algo, conecta los bots que falten y
     *  les pide el catálogo. */
    suspend fun vuelta(): Boolean {
        if (viendo()) return true
        return try {
            conectar()
            actualizarCatalogo(false)
            true
        } catch (e: Exception) {
            Log.w("PlayerStream", "Bots: ${e.message}")
            false
        }
    }

    /** Pide a un bot su catálogo aunque la versión coincida. */
    suspend fun pedirCatalogo(u: String): String = actualizarCatalogo(true, u)

    /** La contraseña del JSON especial de un bot. */
    suspend fun ponerContrasena(u: String, clave: String): String = ponerClaveEspecial(u, clave)

    /** Refresca en silencio el catálogo de un bot recién conectado. */
    private suspend fun refrescar(u: String) = conectarActualizar(u)

    /** La resolución que dice el info compacto de un fichero, por su alto y su ancho. */
    private fun resDeInfo(info: JSONObject?): String =
        info?.optJSONArray("v")?.let { resDe(it.optInt(4), it.optInt(3)) } ?: ""
}
