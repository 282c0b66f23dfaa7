package com.zaldetec.nativa.addons

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Addons {

    /** Todos los add-ons cargados, estén o no activos. */
    val lista = SnapshotStateList<AddonPuesto>()

    /** Estado de cada add-on, por su URL. */
    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    /** Catálogos dedicados que no se pudieron bajar: versión, momento del fallo y error, por URL. */
    private val catalogoSinBajar = ConcurrentHashMap<String, Triple<String, Long, String>>()

    @Volatile private var cambiados = 0
    @Volatile private var dePerfil: String? = null
    @Volatile private var firmaCargada: String? = null

    /** Sube cada vez que cambia la lista, para que quien la observa se recomponga. */
    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    private fun setVersion(v: Int) { versionState.intValue = v }

    /** Los add-ons que no están desactivados. */
    fun activos(): List<AddonPuesto> = lista.filterNot { it.desactivado }

    /** Resta uno a los que están en curso y devuelve cuántos había antes. */
    private fun salir(freno: Freno): Int =
        synchronized(freno) { freno.enCurso-- }

    /** El estado del add-on en JSON, sin su `mirado`. */
    private fun sinMirado(addon: EstadoAddon): String =
        addon.json().apply { remove("mirado") }.toString()

    /** Apunta el bot añadido (o quitado) en la lista propia del perfil, si la tiene, y en el mapa de fuera. */
    fun alAnadirBot(bot: String, activo: Boolean) {
        val perfil = AddonsDePerfil
        val estado = estadoDelPerfil()
        // The profile's own bot list is used only when a profile is active and it keeps its own
        // list.
        val propia = Ajustes.perfil != null && estado.propia
        if (propia) {
            val bots = perfil.botsTrasAnadir(estado.bots, botsComunes(), bot, activo)
            if (bots != estado.bots) guardarBotsPropios(bots)
        }
        // The time is passed in seconds, the same unit as `mirado`.
        ponerFueraMapa(perfil.fueraTrasAnadir(fueraMapa(), bot, propia, activo, System.currentTimeMillis() / 1000))
        cambiados++
        setVersion(version + 1)
    }

    suspend fun alDia(url: String, forzar: Boolean): Boolean {
        if (desactivado(url)) return false

        val addon = estados.getOrPut(url) { EstadoAddon() }
        // Estado previo, para guardar solo si cambia.
        val antes = if (forzar) sinMirado(addon) else null

        if (Servidor.es(url)) {
            // Player Stream Server: si no hay manifiesto guardado, se arma uno aquí.
            addon.nombre = Servidor.nombreDe(Servidor.accesos()[Servidor.accesoDe(url)])
            // The built manifest is used only when none is stored. One already stored is kept and
            // refreshed below.
            if (Servidor.manifiestoDe(addon.manifiesto) == null)
                addon.manifiesto = JSONObject()
                    .put("name", addon.nombre)
                    .put("resources", JSONArray().put("stream"))
                    .put("types", JSONArray().put("movie").put("series"))
                    .put("idPrefixes", JSONArray().put("tmdb:"))
                    .put("servidor", true)
                    .put("playerstream", JSONObject().put("tipo", "server").put("acceso", Servidor.accesoDe(url)))
            val resultado = try { Servidor.alDia(url) } catch (e: Exception) {
                // Se apunta el fallo y su momento antes de propagarlo.
                addon.error = e.message
                addon.mirado = System.currentTimeMillis() / 1000
                guardarSiCambia(addon, antes)
                throw e
            }
            val calidad = resultado.first
            val titulos = resultado.second
            // El manifiesto del servidor se vuelve a pedir como mucho cada 6 h; si falla, sigue el recordado.
            val recordadoM = Servidor.manifiestoDe(addon.manifiesto)
            if (recordadoM == null ||
                System.currentTimeMillis() - recordadoM.optLong("_recibido") > 6 * 3600_000L) {
                try {
                    val fresco = Servidor.manifiesto(Servidor.accesoDe(url), 60_000L)
                    try {
                        // Re-parses the fresh manifest into a new object before stamping
                        // "_recibido" in milliseconds, so the object returned by the server call
                        // is left as it came.
                        addon.manifiesto = JSONObject(fresco.toString()).put("_recibido", System.currentTimeMillis())
                    } catch (ce: CancellationException) { throw ce }
                    catch (e: Exception) { Log.i("PlayerStream", "Player Stream Server (${addon.nombre}): su manifiesto, ahora no (${e.message})") }
                } catch (ce: CancellationException) { throw ce }
                catch (e: Exception) { Log.i("PlayerStream", "Player Stream Server (${addon.nombre}): su manifiesto, ahora no (${e.message})") }
            }
            addon.error = null
            addon.mirado = System.currentTimeMillis() / 1000
            addon.titulos = titulos
            guardarSiCambia(addon, antes)
            // A pass that reports a change counts toward `cambiados`, the same as in the add-on
            // path.
            if (calidad) cambiados++
            return calidad
        }

        val traido = try { manifiestoYMudanza(url) } catch (e: FalloAddon) {
            // Se apunta el fallo y su momento antes de propagarlo.
            addon.error = e.message
            addon.mirado = System.currentTimeMillis() / 1000
            guardarSiCambia(addon, antes)
            throw e
        }
        val manifiesto = traido.first
        // URL nueva, si el add-on se ha mudado.
        val mudanza = traido.second
        // Only an add-on that is still in the list is moved. Otherwise the new URL is ignored for
        // this pass.
        if (mudanza != null && lista.any { it.url == url }) {
            mudar(url, mudanza)
            // Se sigue ya por la URL nueva; su fallo no cuenta para esta vuelta.
            try { alDia(mudanza, forzar) } catch (_: Exception) { }
            // Reports a change even if the check under the new URL failed.
            return true
        }
        // Taken before the fields are overwritten, so a change in version or capabilities marks
        // the add-on as changed.
        val viejoC = addon.version to capacidades(addon.manifiesto)
        addon.nombre = manifiesto.optString("name")
        addon.version = manifiesto.optString("version")
        addon.error = null
        addon.mirado = System.currentTimeMillis() / 1000
        val dedicada = manifiesto.optJSONObject("dedicada")
        addon.manifiesto = manifiesto
        Enlaces.resetearSiCambioNuestroAddon(url, manifiesto, addon.version)
        if (Gestores.esPorManifiesto(manifiesto)) marcarGestor(url)
        var cambio = viejoC != (addon.version to capacidades(manifiesto))

        if (dedicada != null && dedicada.has("catalogo")) {
            // A JSON null would read through optString as the text "null", so it is treated as no
            // version at all.
            val v = if (dedicada.isNull("version")) "" else dedicada.optString("version")
            if (v.isEmpty()) {
                // Catálogo dedicado aún sin versión: se muestra su estado.
                val estado = dedicada.optString("estado")
                addon.error = "Preparando: " + estado.ifEmpty { "aún no está listo" }
            } else if (v != addon.versionCatalogo || !Dedicados.tiene(url)) {
                // Al forzar, no se reintenta la misma versión antes de 10 min de su último fallo.
                val fallo = catalogoSinBajar[url]
                // Example: a download of version v fails at T. A forced pass at T+5 min for that
                // same v reuses the stored error without downloading. At T+10 min, with another
                // version, or when not forced, it tries again.
                if (!forzar || fallo == null || fallo.first != v ||
                    System.currentTimeMillis() - fallo.second >= 10 * 60_000L) {
                    try {
                        addon.titulos = Dedicados.bajar(url, dedicada.optString("catalogo"))
                        addon.versionCatalogo = v
                        cambio = true
                        catalogoSinBajar.remove(url)
                    } catch (e: Exception) {
                        addon.error = e.message ?: "No se ha podido traer su catálogo."
                        // A cancelled download is not recorded, so the 10-minute wait never
                        // applies to it.
                        if (e !is CancellationException) {
                            catalogoSinBajar[url] = Triple(v, System.currentTimeMillis(), addon.error ?: "")
                        }
                    }
                } else {
                    addon.error = fallo.third
                }
            }
        }
        guardarSiCambia(addon, antes)
        if (cambio) cambiados++
        return cambio
    }

    /** Al entrar en un perfil, recarga sus addons (los tuyos) o los de todos. */
    fun alEntrarEnPerfil() {
        val estado = estadoDelPerfil()
        val clave = Ajustes.perfil?.takeIf { estado.propia }
        // Falls back to the common list when the profile has no list of its own.
        val lista = (if (clave != null) estado.lista else null) ?: comunGuardada()
        val quiere = firma(clave, lista) + firmaBots()
        // Skips reloading only when both the signature and the profile key match what was loaded
        // last.
        if (quiere == firmaCargada && clave == dePerfil) return   // ya cargados, sin cambios
        cargar()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Addons: la lista de este perfil (${if (dePerfil != null) "la propia" else "la común"}, ${this.lista.size})")
    }

}
