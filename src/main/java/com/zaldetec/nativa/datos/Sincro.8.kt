package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.tv.TvDePerfil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Sincro {

    private val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    /** Si la sincronización ya se lanzó. */
    @Volatile private var empezado = false
    @Volatile var soloMirar = false
    @Volatile var avisar: ((String) -> Unit)? = null
    @Volatile var alCaducar: (() -> Unit)? = null
    @Volatile var alLlegar: ((String) -> Unit)? = null
    @Volatile var trazaDePrueba = false
    @Volatile var soloAquiPendientes: List<String> = emptyList()
    @Volatile var juntados: Map<String, String> = emptyMap()

    var estado by mutableStateOf("")
        private set

    /**
     * SupervisorJob keeps one failed task from cancelling the others.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val DE_LA_CUENTA = SECRETOS + setOf("bot", "otros_bots", "url_actualizaciones", "bots_fuera_de_la_comun")
    /** Preferencias de perfil que viajan cifradas con la llave de la cuenta. */
    val SECRETOS_DE_PERFIL = setOf("tv_fuentes", "addons_perfil")
    val RETIRADOS = setOf("solo_disponible")

    fun deLaCopia(sub: String, copiaDe: JSONObject? = null, nombre: String? = null): JSONObject {
        fun tabla(copia: JSONObject, cual: String) = copia.optJSONObject(cual) ?: JSONObject()

        // Filas de la tabla cuya clave es "pid|id", como pares (id, fila).
        fun suyas(copia: JSONObject, cual: String, pid: String): List<Pair<String, Any?>> {
            val filas = tabla(copia, cual)
            // The "$pid|" prefix keeps pid "1" from matching rows of pid "10". Only the first '|'
            // splits, so an id may itself contain '|'.
            return filas.keys().asSequence()
                .filter { it.startsWith("$pid|") }
                .map { it.substring(it.indexOf('|') + 1) to filas.opt(it) }
                .toList()
        }

        val copia = copiaDe ?: Datos.leer("sincro").optJSONObject("copia") ?: JSONObject()
        // An explicit nombre wins over the stored account key. An empty key counts as no key.
        val clave = nombre ?: Cuenta.guardada()?.optString("llave")?.takeIf { it.isNotEmpty() }
        val queda = JSONObject()

        when {
            sub == "perfiles" -> {
                val tablaPerfiles = tabla(copia, "perfiles")
                val perfiles = tablaPerfiles.keys().asSequence()
                    .mapNotNull { tablaPerfiles.optJSONObject(it) }
                    .sortedBy { it.optString("nombre").lowercase() }.toList()
                queda.put("perfiles", JSONArray(perfiles))
            }

            sub.startsWith("progreso_") -> {
                val pid = sub.removePrefix("progreso_")
                for ((id, fila) in suyas(copia, "progreso", pid)) {
                    if (fila is JSONObject) queda.put(id, fila)
                }
            }

            sub.startsWith("biblioteca_") -> {
                val pid = sub.removePrefix("biblioteca_")
                val guardados = suyas(copia, "guardados", pid).mapNotNull { (id, dato) ->
                    val fila = dato as? JSONObject ?: return@mapNotNull null
                    JSONObject()
                        .put("clave", id)
                        .put("tipo", fila.optString("tipo"))
                        .put("tmdb", fila.optString("tmdb"))
                        .put("titulo", fila.optString("titulo"))
                        .put("cartel", fila.textoONulo("cartel") ?: JSONObject.NULL)
                        .put("cuando", fila.optLong("cuando"))
                }.sortedByDescending { it.optLong("cuando") }
                queda.put("guardados", JSONArray(guardados))
            }

            sub.startsWith("ajustes_") -> {
                val pid = sub.removePrefix("ajustes_")
                val ajustes = tabla(copia, "ajustes")
                for (id in ajustes.keys()) {
                    // Account-wide values for profile keys go in first, and the profile's own
                    // preferences below override them. A NULL preference removes the key outright,
                    // hiding the account value too.
                    if (id !in DE_PERFIL || id in SECRETOS) continue
                    val v = ajustes.optJSONObject(id)?.opt("valor") ?: continue
                    // A NULL value skips the key instead of storing it, so a cleared account
                    // setting leaves nothing behind.
                    queda.put(id, if (v == JSONObject.NULL) continue else v)
                }
                for ((id, fila) in suyas(copia, "preferencias", pid)) {
                    if (id !in DE_PERFIL) continue
                    var v = (fila as? JSONObject)?.opt("valor")
                    // Profile secrets arrive encrypted with the account key. The callback runs
                    // deSaltar on the background scope, off the caller's thread.
                    if (id in SECRETOS_DE_PERFIL) v = TvDePerfil.alLlegar(v, clave) { alcance.launch { deSaltar(it) } }
                    if (v == null || v == JSONObject.NULL) queda.remove(id)
                    else queda.put(id, v)
                }
            }

            sub == "comunes" -> {
                val ajustes = tabla(copia, "ajustes")
                for (id in ajustes.keys()) {
                    // addons_cifrados is left out here because the "addons" branch reads it.
                    if (id !in DE_LA_CUENTA || id == "addons_cifrados") continue
                    val v = ajustes.optJSONObject(id)?.opt("valor") ?: continue
                    if (v == JSONObject.NULL) continue
                    if (id in SECRETOS) {
                        val t = v as? String ?: continue
                        // A secret that doesn't open with this key is left out rather than passed
                        // on encrypted.
                        Cuenta.abrir(clave, t)?.let { c -> queda.put(id, c) }
                    } else queda.put(id, v)
                }
            }

            sub == "addons" -> {
                // The encrypted list is preferred; the older form is the fallback when it yields
                // null.
                val addons = cifradaDe(copia, clave) ?: deAntesDe(copia)
                if (addons != null) queda.put("addons", JSONArray(addons))
            }

        }

        return queda
    }

    fun desdeCero(tCuenta0: JSONObject) {
        val copia = JSONObject()
        // All five tables exist even when empty, so later getJSONObject calls don't throw.
        for (t in TABLAS) copia.put(t, JSONObject())
        Datos.guardarYa("sincro", JSONObject()
            .put("rev", 0).put("copia", copia)
            .put("servidor", tCuenta0.optString("servidor"))
            .put("usuario", tCuenta0.optString("usuario"))
            .put("addons_c", true), true)
        Log.i("PlayerStream", "Sincro: cuenta nueva; lo de este aparato se sube entero")
        empezar()
    }

    fun desdeLoTraido(tCuenta0: JSONObject, rev: Int, porTablas: Map<String, Map<String, Any?>>, ajustes: Map<String, Any?>) {
        val copia = JSONObject()
        for (t in TABLAS) copia.put(t, JSONObject())
        for ((t, filas) in porTablas) {
            // "ajustes" come only from the separate map. Null values are kept as JSONObject.NULL,
            // so the row still exists.
            if (t !in TABLAS || t == "ajustes") continue
            for ((id, v) in filas) copia.getJSONObject(t).put(id, v ?: JSONObject.NULL)
        }
        for ((id, v) in ajustes) copia.getJSONObject("ajustes").put(id, v ?: JSONObject.NULL)

        val deLaCuenta = porTablas["perfiles"]?.keys.orEmpty()
        val delaCopia = Datos.leer("perfiles").optJSONArray("perfiles")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).optString("id") }
        } ?: emptyList()
        // Local profiles the account lacks are recorded as "solo_aqui" so they are not lost after
        // linking.
        var soloAca = delaCopia.filter { it !in deLaCuenta }

        val trasB = JSONObject()
            .put("rev", rev).put("copia", copia)
            .put("servidor", tCuenta0.optString("servidor"))
            .put("usuario", tCuenta0.optString("usuario"))
            .put("solo_aqui", JSONArray(soloAca))
            .put("recien", true)
        if (ReglasLlave.llaveDe(tCuenta0) != null) trasB.put("addons_c", true)
        Datos.guardarYa("sincro", trasB, true)

        if (soloAca.isNotEmpty()) Log.i("PlayerStream", "Sincro: ${soloAca.size} perfil(es) de antes de vincular, solo en este aparato")
        empezar()
    }

    fun empezar() {
        // Nothing starts without a saved account, and a running sync is not launched twice.
        if (empezado || Cuenta.guardada() == null) return
        empezado = true
        alcance.launch { sincronizar() }
    }

    /**
     * Only clears the flag, so a later empezar can launch again.
     */
    fun parar() { empezado = false }
    val activa get() = empezado
    fun esperandoCodigo() { estado = "esperando el código del correo" }

    fun prefDeLaCuenta(id: String, clave: String): Any? {
        val copia = Datos.leer("sincro").optJSONObject("copia") ?: return null
        val fila = copia.optJSONObject("preferencias")?.optJSONObject("$id|$clave") ?: return null
        val v = fila.opt("valor") ?: return null
        // Plain values are returned as stored. Secrets need the account key and a string value,
        // and give null otherwise.
        if (clave !in SECRETOS_DE_PERFIL) return v
        val llave = Cuenta.guardada()?.optString("llave")?.takeIf { it.isNotEmpty() } ?: return null
        val t = v as? String ?: return null
        return Cuenta.descifrar(llave, t)
    }

    /**
     * Checks whether local data differs from the last synced copy. A missing or unreadable sync
     * file counts as pending. A pending confirmation or transfer, a changed server or user, or a
     * fresh link counts as nothing pending.
     */
    fun quedaAlgo(): Boolean {
        val tCuenta0 = Cuenta.guardada() ?: return false
        if (tCuenta0.has("confirmar") || Traslado.esperando(tCuenta0)) return false
        val guardada = Datos.leerSiSePuede("sincro") ?: return true
        if (!guardada.has("copia") || guardada.optString("servidor") != tCuenta0.optString("servidor") ||
            guardada.optString("usuario") != tCuenta0.optString("usuario") || guardada.optBoolean("recien")) return false
        if ((guardada.optJSONArray("solo_aqui")?.length() ?: 0) > 0) return true

        val copia = guardada.getJSONObject("copia")
        // Older saved copies may lack a table.
        for (t in TABLAS) if (!copia.has(t)) copia.put(t, JSONObject())
        val llave = tCuenta0.optString("llave").takeIf { it.isNotEmpty() }
        val omitidos = HashSet<String>()
        val nada = emptySet<String>()
        val actTablas = foto(guardada.optJSONObject("copia_horas") ?: copia, copia, llave, nada, omitidos)
        // Before addons are marked encrypted, the stored addons_cifrados row is placed in the
        // current snapshot so it doesn't read as changed or removed.
        if (llave != null && !guardada.optBoolean("addons_c")) {
            copia.getJSONObject("ajustes").optJSONObject("addons_cifrados")
                ?.let { (actTablas.getValue("ajustes") as MutableMap<String, Any>)["addons_cifrados"] = it }
        }
        val ahoraSeg = System.currentTimeMillis() / 1000
        val bajas = Lapidas.leer()
        val cuarentena = Datos.leer("perfiles_borrados").optJSONArray("ids")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: nada
        val enRemoto = (copia.getJSONObject("perfiles").keys().asSequence() +
            actTablas.getValue("perfiles").keys.asSequence()).toSet()
        val esOmitido = { id: String -> id in omitidos }
        for (t in TABLAS) {
            val enCopia = copia.getJSONObject(t)
            val ahora = actTablas.getValue(t)
            for ((id, v) in ahora) {
                // Rows equal under canonSinV count as unchanged. Any other row means something to
                // upload.
                if (enCopia.has(id) && canonSinV(enCopia.opt(id)) == canonSinV(v)) continue
                return true
            }
            // A pending deletion also counts as something to send.
            if (Decidir.faltan(t, enCopia.keys().asSequence().toList(), ahora.keys, bajas, cuarentena,
                    enRemoto, nada, esOmitido, ahoraSeg).borrar.isNotEmpty()) return true
        }
        return Decidir.sinCopia(bajas, TABLAS.associateWith { t -> actTablas.getValue(t).keys.toSet() },
            TABLAS.associateWith { t -> copia.getJSONObject(t).keys().asSequence().toSet() }, nada, esOmitido).isNotEmpty()
    }

}
