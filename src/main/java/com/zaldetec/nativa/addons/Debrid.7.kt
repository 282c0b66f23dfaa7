package com.zaldetec.nativa.addons

object Debrid {

    private val NOMBRES = mapOf(
        "alldebrid" to "AllDebrid", "realdebrid" to "Real-Debrid",
        "premiumize" to "Premiumize", "debridlink" to "Debrid-Link", "torbox" to "TorBox",
    )

    private val desbloqueados = java.util.LinkedHashMap<String, Pair<Desbloqueado, Long>>()
    private const val DESBLOQUEO_TTL_MS = 20L * 60_000

    private val cuentas = java.util.concurrent.ConcurrentHashMap<String, Pair<ReglasMalo.CuentaDebrid?, Long>>()
    private val mirandoCuenta = kotlinx.coroutines.sync.Mutex()

    internal suspend fun cuentaCon(servicio: String, key: String): ReglasMalo.CuentaDebrid? {
        val id = "${key.hashCode()}$servicio|"
        cuentaConGuardada(id)?.let { return it.first }
        // A single lock for all services, so only one account lookup runs at a time.
        mirandoCuenta.lock()
        try {
            // Otra llamada puede haberla guardado mientras se esperaba el cerrojo
            cuentaConGuardada(id)?.let { return it.first }
            val cuenta = try {
                kotlinx.coroutines.withTimeoutOrNull(10_000) { consultarCuenta(servicio, key) }
            } catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) {
                com.zaldetec.nativa.datos.Log.w("PlayerStream",
                    "Debrid ${NOMBRES[servicio]}: no se ha podido mirar su cuenta (${e.javaClass.simpleName})")
                null
            }
            // Failed and timed-out lookups are stored too, as null with their time.
            cuentas[id] = cuenta to System.currentTimeMillis()
            val estado = cuenta?.estado ?: "sin saber"
            // hasta is in seconds, and Date wants milliseconds.
            val hasta = cuenta?.hasta?.let { " (premium hasta ${java.util.Date(it * 1000)})" } ?: ""
            com.zaldetec.nativa.datos.Log.i("PlayerStream", "Debrid ${NOMBRES[servicio]}: su cuenta, $estado$hasta")
            return cuenta
        } finally {
            mirandoCuenta.unlock()
        }
    }

    /** Prueba los debrid con clave uno tras otro y devuelve el primer enlace que den. */
    suspend fun desbloquear(magnet: String): Desbloqueado {
        val cuentas = conClave()
        if (cuentas.isEmpty()) throw FalloDebrid(
            "Para ver estos enlaces hace falta un debrid: pon su clave en Ajustes → Cuenta → Conexiones.")
        val context = cuentas.joinToString(",") { it.first }
        // The key includes the services with a key, in order, so changing which debrids are set up
        // misses old entries.
        val id = "$magnet|$context"
        synchronized(desbloqueados) {
            desbloqueados[id]?.let { (res, t) ->
                if (System.currentTimeMillis() - t < DESBLOQUEO_TTL_MS) return res.copy(fromCache = true)
            }
        }
        val fallos = java.util.ArrayList<String>()
        for ((servicio, key) in cuentas) {
            val res = try {
                when (servicio) {
                    "realdebrid" -> rdDesbloquear(magnet, key)
                    "premiumize" -> pmDesbloquear(magnet, key)
                    "alldebrid" -> adDesbloquear(magnet, key)
                    "debridlink" -> dlDesbloquear(magnet, key)
                    else -> tbDesbloquear(magnet, key)
                }
            } catch (e: FalloDebrid) {
                fallos += "${NOMBRES[servicio]}: ${e.message}"
                continue
            } catch (e: Exception) {
                fallos += "${NOMBRES[servicio]}: ${e.javaClass.simpleName}"
                continue
            }
            if (res != null) {
                synchronized(desbloqueados) {
                    desbloqueados[id] = res to System.currentTimeMillis()
                    // LinkedHashMap keeps insertion order, so this evicts the oldest entries down
                    // to 200. Overwriting an existing key does not move it to the back.
                    while (desbloqueados.size > 200) desbloqueados.remove(desbloqueados.keys.first())
                }
                return res
            }
            fallos += "${NOMBRES[servicio]}: no dio el enlace"
        }
        throw FalloDebrid(fallos.joinToString(" · "))
    }
}
