package com.zaldetec.nativa.datos

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max

/**
 * Conexión con los servicios de seguimiento (Simkl y Trakt) mediante el flujo de código de
 * dispositivo, y guardado de sus claves y tokens por perfil.
 */
object Seguimiento {

    val NOMBRES = mapOf("simkl" to "Simkl", "trakt" to "Trakt")
    val CREAR_APP = mapOf("simkl" to "https://simkl.com/settings/developer/"
    , "trakt" to "https://trakt.tv/oauth/applications/new")

    /**
     * CONFLATED keeps at most one pending wake-up, so repeated calls collapse into one and trySend
     * never suspends.
     */
    private val despierta = Channel<Unit>(Channel.CONFLATED)

    /** Guarda id y/o secreto de la app (por servicio). null = no tocar; en blanco = quitar. */
    fun guardarClaves(id: String, clienteId: String?, secreto: String?) {
        val t = mapa("seguimiento")
        val e = t.optJSONObject(id) ?: JSONObject()
        clienteId?.let { if (it.isBlank()) e.remove("id") else e.put("id", it.trim()) }
        secreto?.let { if (it.isBlank()) e.remove("secreto") else e.put("secreto", it.trim()) }
        // Empty entries are dropped, and the whole key is cleared when nothing remains.
        if (e.length() > 0) t.put(id, e) else t.remove(id)
        Comunes.poner("seguimiento", if (t.length() > 0) t.aKotlin() else null)
    }

    /** Las claves de la app que ha puesto ESTE usuario para el servicio (id, secreto). */
    fun propias(id: String): Map<String, String> {
        val e = mapa("seguimiento").optJSONObject(id) ?: return emptyMap()
        return e.keys().asSequence().associateWith { e.optString(it) }
    }

    /** Claves de la app que vienen compiladas (ClavesNativas). Vacío si no están; en Trakt el secreto es opcional. */
    fun deLaApp(id: String): Map<String, String> = when (id) {
        "trakt" -> ClavesNativas.dame("trakt_id")?.let { mapOf("id" to it) }?.let {
            it + (ClavesNativas.dame("trakt_secreto")?.let { s -> mapOf("secreto" to s) } ?: emptyMap())
        } ?: emptyMap()
        "simkl" -> ClavesNativas.dame("simkl")?.let { mapOf("id" to it) } ?: emptyMap()
        else -> emptyMap()
    }

    /** Texto de estado por servicio. */
    val dice = mutableStateMapOf<String, String>()

    /** Guarda (o quita, si tok es null) el token de un servicio dentro del perfil indicado. */
    fun guardarToken(id: String, tok: JSONObject?, perfilId: String = perfil()) {
        val t = mapa("seguimiento_tokens")
        val p = t.optJSONObject(perfilId) ?: JSONObject()
        if (tok != null) p.put(id, tok) else p.remove(id)
        if (p.length() > 0) t.put(perfilId, p) else t.remove(perfilId)
        Comunes.poner("seguimiento_tokens", if (t.length() > 0) t.aKotlin() else null)
    }

    /** Conecta con el flujo device-code. Llama a mover con el código para mostrarlo al usuario. cancelado() corta los reintentos. */
    suspend fun conectar(id: String, mover: (JSONObject) -> Unit, cancelado: () -> Boolean): String? {
        // The profile is read before the long wait, so the token goes to the profile active when
        // connecting began, even if it changes meanwhile.
        val s = servicio(id, true); val perfil = perfil()
        val codigo = s.pedirCodigo()
        withContext(Dispatchers.Main) { mover(codigo) }
        // The deadline comes from "dura" in seconds, defaulting to 600, so 600 becomes 600000 ms.
        val hasta = System.currentTimeMillis() + codigo.optInt("dura", 600) * 1000L
        // The poll interval is never under 2 s: "cada" 1 gives 2000 ms, and a missing value gives
        // 5000 ms.
        var tok: JSONObject? = null; var espera = max(2, codigo.optInt("cada", 5)) * 1000L
        while (tok == null) {
            if (System.currentTimeMillis() >= hasta) throw FalloSeg("El código ha caducado. Vuelve a pulsar «Conectar».")
            delay(espera)
            // Cancelling returns null without saving anything.
            if (cancelado()) return null
            // Errors mentioning "no contesta" mean the code is still pending, so polling goes on;
            // any other error ends the connection.
            try { tok = s.mirarCodigo(codigo) } catch (e: FalloSeg) { if (!(e.message ?: "").contains("no contesta")) throw e }
        }
        // The token is set first so usuario() runs with it.
        s.setTok(tok)
        // A failed user lookup doesn't undo the connection; the name stays empty.
        val u = try { s.usuario() } catch (_: Exception) { "" }
        tok.put("usuario", u)
        guardarToken(id, tok, perfil)
        Log.i("PlayerStream", "${s.nombre}: conectado (${tok.optString("usuario").ifEmpty { "sin nombre" }})")
        dice[id] = ""
        despertar()
        return tok.optString("usuario")
    }

    suspend fun desconectar(id: String) {
        val s = servicio(id)
        // Revoking may fail, but the local token is removed regardless.
        try { s.revocar() } catch (_: Exception) {}
        guardarToken(id, null)
        val p = leerEstado(); p.remove(id); escribirEstado(p)
        dice[id] = ""
        Log.i("PlayerStream", "${s.nombre}: desconectado")
    }

    /** Avisa al bucle de seguimiento y pide al vigilante una pasada. */
    fun despertar() {
        despierta.trySend(Unit)
        Vigilante.pedir("seguimiento")
    }

    /** ¿Hay al menos un servicio conectado? */
    fun hayAlguno(): Boolean = NOMBRES.keys.any { conectado(it) != null }

    /** Quita los tokens guardados de un perfil. */
    fun olvidarPerfil(perfilNombre: String) {
        val t = mapa("seguimiento_tokens")
        if (!t.has(perfilNombre)) return
        t.remove(perfilNombre)
        Comunes.poner("seguimiento_tokens", if (t.length() > 0) t.aKotlin() else null)
    }


    @Volatile var reproduciendo = false
    @Volatile var delante = true   // la app está en primer plano
    @Volatile var avisar: ((String) -> Unit)? = null



}
