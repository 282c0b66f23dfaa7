package com.zaldetec.nativa.telegram

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.pantallas.conMiles
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

// ──────────────────────────────────────────────────
// Registro de bots de Telegram que traen el catálogo.
// ──────────────────────────────────────────────────
object Bots {

    internal const val PREF = "telegram_bots"
    private const val PREF_CON_CODIGO = "codigos_bot"
    private const val PREF_ESPECIALES = "bots_especiales"

    var viendo: () -> Boolean = { false }

    // Sesiones y estados, a la vista de Compose.
    internal val chats = ConcurrentHashMap<String, String>()
    internal val estados: SnapshotStateMap<String, String> = mutableStateMapOf()
    internal val fallos: SnapshotStateMap<String, String> = mutableStateMapOf()

    // Bots (en minúsculas) a los que hay que dar de alta antes de traer su catálogo.
    private val sinAltaHecha: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Los ids de la primera columna de la consulta.
    private fun ids(database: SQLiteDatabase, consulta: String): Set<Long> =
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

    suspend fun actualizarCatalogo(forzar: Boolean, usuario: String?): String {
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
        val r = coroutineScope {
            listos.map { u ->
                async {
                    // The exception is returned as a value so one failing bot doesn't cancel the
                    // others in the scope or make awaitAll throw.
                    try { traerCatalogo(u, forzar) } catch (e: Exception) { e }
                }
            }.awaitAll()
        }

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

}
