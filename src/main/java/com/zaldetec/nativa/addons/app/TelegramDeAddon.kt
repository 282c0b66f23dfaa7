/*
 * Gives an addon access to a Telegram session: it chooses the session key, connects, completes a
 * two-factor login, opens referenced files as numbered parts and searches videos. `abrir` throws
 * and `buscar` returns an empty list until `lista()` reports the session as signed in, so callers
 * first go through `conectar` and, when asked, `contrasena`.
 */
package com.zaldetec.nativa.addons.app

import com.zaldetec.motor.telegram.Grammers
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.telegram.Telegram
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TelegramDeAddon(private val propia: String) {

    /**
     * The key is re-read on each access, so it becomes the main session as soon as
     * `Telegram.principal` is set and is the addon's own key otherwise.
     */
    private val clave: String get() = Telegram.principal ?: propia

    fun lista(): Boolean = Telegram.dentro(clave)

    fun cuentaDentro(): Boolean = Telegram.yo != null

    /**
     * Failures are only logged, but cancellation is rethrown so the calling coroutine still stops.
     */
    suspend fun conectar() { try { Telegram.preparar() } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Log.w("PlayerStream", "Telegram ($clave): ${e.message}") } }
    suspend fun contrasena(clave2fa: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // In state "contrasena" the text is sent as the 2FA password, otherwise as an
                // approval key; the result is `lista()` afterwards, whatever happened here.
                if (Telegram.estado(clave).estado == "contrasena") Telegram.contrasena(clave2fa)
                else Telegram.aprobarConClave(clave2fa)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { Log.w("PlayerStream", "Telegram ($clave): contraseña: ${e.message}") }
            lista() }

    suspend fun abrir(nombre: String, referencias: List<String>, tamanos: List<Long>): AbiertoDeAddon =
        withContext(Dispatchers.IO) {
            if (!lista()) error("Telegram no está conectado: entra en Ajustes → Telegram.")
            val ids = mutableListOf<Int>()
            try {
                // References are opened in order, so `ids[i]` matches `tamanos[i]`.
                for (r in referencias) ids.add(Grammers.archivo(clave, r))
            } catch (e: Exception) {
                // suelta los archivos ya abiertos antes de propagar el fallo
                ids.forEach { try { Grammers.soltar(it) } catch (_: Throwable) {} }
                Telegram.siSeCorta(clave, e); throw e
            }
            // A missing size becomes 0: three references with two sizes give a third part of size
            // 0.
            val partes = ids.mapIndexed { i, id -> MotorNativo.ParteTg(id, tamanos.getOrElse(i) { 0L }) }
            AbiertoDeAddon(nombre, partes) { }
        }

    fun estado() = Telegram.estado(clave).let { it.estado to it.fallo }

    suspend fun buscar(texto: String, cuantos: Int = 60): List<VideoDeTelegram> =
        withContext(Dispatchers.IO) {
            if (!lista()) return@withContext emptyList()
            // Both the request and the JSON parsing pass their error to `siSeCorta` before
            // rethrowing.
            val lista = try { JSONArray(Grammers.buscarVideosDe(clave, texto, cuantos)) }
                        catch (e: Exception) { Telegram.siSeCorta(clave, e); throw e }
            (0 until lista.length()).mapNotNull { i ->
                val o = lista.optJSONObject(i) ?: return@mapNotNull null
                VideoDeTelegram(
                    nombre = o.optString("nombre"),
                    tamano = o.optLong("tamano"),
                    mime = o.optString("tipo"),
                    texto = o.optString("texto"),
                    canal = o.optString("chat_nombre"),
                    fecha = o.optLong("fecha"),
                    cola = JSONObject().apply
                    {
                        // Only the keys present in the result are copied into `cola`.
                        listOf("id", "hash", "ref", "dc", "mensaje", "chat", "chat_id", "chat_hash", "sin_chat").forEach { k ->
                            if (o.has(k)) put(k, o.get(k))
                        }
                    }.toString(),
                ) }
        }

    companion object {
        /**
         * For example, "foo" gives "app:foo".
         */
        fun claveDe(nombre: String) = "app:$nombre"
    }
}
