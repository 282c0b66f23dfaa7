package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.pantallas.QueVer
import com.zaldetec.nativa.pantallas.apuntarProveedor
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Throws
import kotlin.jvm.Volatile
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Historial funcional: qué se ha empezado/visto y dónde se dejó.
 * Vive en memoria y se guarda en disco tras cada cambio.
 */
object Progreso {

    class Hecho(
        val cambios: Long,
        val lista: List<Pair<String, Avance>>,
    )

    /** Avance de cada clave ("movie/tmdb" o "tv/tmdb:T:E"). */
    private val datos = ConcurrentHashMap<String, JSONObject>()

    /** Para repintar la biblioteca cuando cambia el historial. */
    var version by mutableIntStateOf(0)
        private set

    /** Perfil activo: sus marcas se guardan en su cajón. */
    private var perfil: String? = null

    @Volatile private var cambios = 0L  // sube con cada cambio

    /** Caché de todo() por número de cambios. */
    @Volatile private var hecho: Hecho? = null

    /** Caché por versión de "vistas" (evitar re-calcular por celda). */
    @Volatile private var vistasHechas: Pair<Long, Set<String>>? = null

    /** Claves marcadas como vistas sin retomar: al volver a ponerlas arrancan desde 0. */
    private val vistoAhora = HashSet<String>()

    // MARK: - Carga

    /**
     * Carga el cajón del perfil: el local o, si no lo hay, el de la copia.
     * Después aplica la posición pendiente si procede.
     */
    @Throws(JSONException::class)
    fun cargar(perfil: String) {
        this.perfil = perfil
        // Cleared first so entries from the previous profile don't stay in the new profile's
        // drawer.
        datos.clear()
        // The copy is used only when there is no local drawer.
        val local = Datos.cargar("progreso_$perfil") ?: Sincro.deLaCopia("progreso_$perfil")
        // Values that are not objects are dropped.
        local.keys().forEach { k -> local.optJSONObject(k)?.let { datos[k] = it } }
        // Posición pendiente: la apuntada durante la reproducción que aún no pasó al historial.
        val pendiente = Datos.leer("posicion_$perfil")
        val pendHay = if (pendiente.has("clave")) pendiente else null
        val aplicada = pendHay?.let { p ->
            val k = p.optString("clave")
            val tenKey = datos[k]
            val existia = tenKey != null
            val visto = tenKey?.optBoolean("visto") == true
            when (ReglaRescate.que(existia, visto, tenKey?.optLong("cuando") ?: 0L,
                p.optLong("cuando"), p.optDouble("pos"), p.optJSONObject("nuevo") != null)) {
                ReglaRescate.Que.NUEVO -> {
                    // The entry is rebuilt from text, so it is a separate object from the pending
                    // one.
                    datos[k] = JSONObject(p.getJSONObject("nuevo").toString())
                        .put("pos", p.optDouble("pos")).put("dur", p.optDouble("dur"))
                        .put("cuando", p.optLong("cuando"))
                    true
                }
                ReglaRescate.Que.POSICION -> {
                    tenKey?.put("pos", p.optDouble("pos"))
                        ?.put("dur", p.optDouble("dur"))?.put("cuando", p.optLong("cuando"))
                    true
                }
                ReglaRescate.Que.NADA -> false
            }
        } ?: false
        // Pone la referencia de enlace («ref») a las entradas que no la tienen,
        // una sola vez por clave; «cuando» sube 1 para que la entrada se reenvíe.
        val puestas = Datos.leer("refs_puestas_$perfil").optJSONArray("hechas")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toHashSet() } ?: hashSetOf()
        // Each key gets its «ref» only once. Keys are remembered in «refs_puestas» even if the
        // «ref» later disappears, so they are never stamped again.
        var puestasNuevo = 0
        datos.entries.forEach { (k, p) ->
            if (p.has("ref") || k in puestas) return@forEach
            val v = p.optJSONObject("v") ?: return@forEach
            val enl = enlaceDe(v) ?: return@forEach
            // «cuando» goes up by 1 so that juntar() on another device, which needs a strictly
            // greater «cuando», accepts the entry. For example, 1000 becomes 1001.
            p.put("ref", referenciaJson(enl)).put("cuando", p.optLong("cuando") + 1)
            puestas.add(k); puestasNuevo++
        }
        if (puestasNuevo > 0) {
            Log.i("PlayerStream", "Progreso: $puestasNuevo con su referencia de enlace (para los demás dispositivos)")
            Datos.guardar("refs_puestas_$perfil") { JSONObject().put("hechas", JSONArray(puestas.sorted())) }
        }
        // Disk is written only if the rescue or the «ref» stamping changed something.
        if (puestasNuevo > 0 || aplicada) { guardar() }
        // La pendiente ya está decidida: se retira.
        if (pendHay != null) {
            if (aplicada) { Datos.vaciar("progreso_$perfil") }
            // The pending position is removed whether or not it was applied, so it is decided only
            // once.
            Datos.borrar("posicion_$perfil")
        }
        // This always runs so the caches are rebuilt and the library repaints after a profile
        // switch.
        haCambiado()
    }

    /**
     * Pega el cajón de una copia y devuelve cuántas claves ha cambiado.
     * Solo entra una entrada si aquí no estaba o si la de la copia es más
     * reciente y distinta.
     */
    fun juntar(copia: Map<String, JSONObject>): Int {
        var nueva = 0
        copia.forEach { (k, e) ->
            val mio = datos[k]
            // An existing entry is replaced only if the copy has a strictly newer «cuando» and
            // different contents. With an equal «cuando», the local entry wins.
            if (mio == null || (e.optLong("cuando") > mio.optLong("cuando") &&
                e.toString() != mio.toString())) {
                datos[k] = e; nueva++
            }
        }
        if (nueva > 0) { guardar() }
        return nueva
    }

    /** Retira la posición pendiente del perfil activo si haConfirmado acepta su clave. */
    fun olvidarPosicion(haConfirmado: (clave: String) -> Boolean) {
        val pf = perfil ?: return
        val clave = Datos.leer("posicion_$pf").optString("clave")
        // An empty key means there is no pending position.
        if (clave.isEmpty()) { return }
        if (haConfirmado(clave)) { Datos.borrar("posicion_$pf") }
    }

    /** Copia en memoria del cajón del perfil activo. */
    fun crudo(): Map<String, JSONObject> = HashMap(datos)

    // MARK: - Consultas

    fun de(clave: String): Avance? {
        val o = datos[clave] ?: return null
        // v puede faltar: entonces no hay enlace.
        val vObj = o.optJSONObject("v")
        val enl = vObj?.let { enlaceDe(it) }
        return Avance(
            o.optDouble("pos", 0.0), o.optDouble("dur", 0.0), o.optLong("cuando"),
            o.optBoolean("visto"), enl, o.optString("titulo"),
            o.optString("tipo"), o.optString("tmdb"),
            if (o.has("temporada")) o.optInt("temporada") else null,
            if (o.has("episodio")) o.optInt("episodio") else null,
            o.optBoolean("fuera"),
            o.optJSONObject("ref")?.let { r -> referenciaDe(r) }
                ?: o.optJSONObject("v")?.let { enlaceDe(it) },
        )
    }

    /** Vuelve a permitir retomar la clave. */
    fun empezar(clave: String) { vistoAhora.remove(clave) }
    fun estaVisto(clave: String): Boolean = datos[clave]?.optBoolean("visto") == true

    /** Claves de películas (sin ':') marcadas como vistas. */
    fun peliculasVistas(): Set<String> {
        val c = cambios
        // The cache stays valid while «cambios» has not moved. Every write moves it.
        vistasHechas?.let { (n, s) -> if (n == c) return s }
        // Episode keys contain ':'. Movie keys do not.
        val vistas = datos.entries.filter { (k, o) -> !k.contains(':') && o.optBoolean("visto") }
            .mapTo(HashSet()) { it.key }
        vistasHechas = c to vistas
        return vistas
    }

    /** Proveedor apuntado para la clave ("tmdb" si no hay) y su número, si es positivo. */
    fun proveedorDe(clave: String): Pair<String, Int?> {
        val o = datos[clave] ?: return "tmdb" to null
        val prov = o.optString("prov").ifEmpty { "tmdb" }
        // A missing, zero or negative number becomes null.
        val n = o.optInt("n", 0).takeIf { it > 0 }
        return prov to n
    }

    /** TODO el progreso, del MÁS RECIENTE al más viejo (lo que se ha visto + lo empezado). */
    fun todo(): List<Pair<String, Avance>> {
        val c = cambios
        hecho?.let { h -> if (h.cambios == c) return h.lista }
        // Sorted by «cuando» descending, newest first. Keys whose entry vanished meanwhile are
        // skipped.
        val lista = datos.keys.mapNotNull { k -> de(k)?.let { a -> k to a } }.sortedByDescending { it.second.cuando }
        hecho = Hecho(c, lista)
        return lista
    }

    // MARK: - Escrituras

    /**
     * Marca una entrada como vista. Con v = false no avisa al seguimiento y
     * la clave queda para arrancar desde cero la próxima vez.
     */
    fun visto(ver: QueVer, v: Boolean = true) {
        // With v = false the tracker is not told, but the entry is still saved as «visto».
        if (v) { Seguimiento.alMarcar(ver.clave, true) } else { vistoAhora.add(ver.clave) }
        // An existing entry is modified in place, so its pos, dur and link are kept.
        val o = datos[ver.clave] ?: JSONObject().put("titulo", ver.titulo).put("tipo", ver.tipo).put("tmdb", ver.tmdb)
        o.put("visto", true).put("cuando", now())
        if (ver.tipo == "serie") apuntarProveedor(o, ver.tmdb, ver.temporada, ver.episodio)
        datos[ver.clave] = o
        guardar()
    }

    /** Desmarca una entrada (clave exacta "movie/tmdb" o "tv/tmdb:T:E"): vuelve al estado normal. */
    fun desmarcar(clave: String) {
        Seguimiento.alMarcar(clave, false)
        // The tracker is told even when the key was not in the history. Disk is written only if
        // something was removed.
        if (datos.remove(clave) != null) {
            guardar()
        }
    }

    /** Borra una entrada del historial. */
    fun borrarDelHistorial(clave: String) {
        if (datos.remove(clave) != null) {
            guardar()
        }
    }

    /** Vacía el historial del perfil activo. */
    fun borrarTodo() {
        if (datos.isNotEmpty()) {
            datos.clear()
            guardar()
        }
    }

    /** Aplica un cambio al cajón si el perfil es el activo; guarda si el cambio lo pide (o si falla). */
    fun cambiar(perfil: String, cambio: (MutableMap<String, JSONObject>) -> Boolean): Boolean {
        // A different profile touches nothing and reports no change.
        if (this.perfil != perfil) return false
        // If «cambio» throws, it may have already modified «datos». That partial state is saved
        // before the exception is rethrown.
        val cambiado = try {
            cambio(datos)
        } catch (e: Throwable) {
            guardar()
            throw e
        }
        if (cambiado) guardar()
        return cambiado
    }

    /** Marca «fuera» todos los episodios de una serie (clave "tv/<tmdb>:*"). */
    fun quitarSerie(tmdb: String) {
        // The ':' keeps one series from catching another whose id starts the same way.
        val prefijo = "tv/$tmdb:"
        val ahora = now()
        val exclu = ArrayList<String>()
        datos.keys.filter { it.startsWith(prefijo) }.forEach { k ->
            datos[k]?.put("fuera", true)?.put("cuando", ahora)
            exclu += k
        }
        if (exclu.isNotEmpty()) guardar()
    }

    /** Quita la clave de «seguidas» (marca «fuera») sin tocar visto ni avance. */
    fun quitar(clave: String) {
        val o = datos[clave] ?: return
        o.put("fuera", true).put("cuando", now())
        guardar()
    }

    // MARK: - Idiomas empezados (multi-idioma)

    /** Claves de los capítulos que tienes EMPEZADOS de una obra (!visto, pos>0). */
    fun empezadosDe(tipo: String, tmdb: String): List<String> {
        // Series use a prefix ending in ':' so "tv/12:" does not match "tv/123:…".
        val raiz = if (tipo == "pelicula") "movie/$tmdb" else "tv/$tmdb:"
        return datos.entries.filter { e ->
            (if (tipo == "pelicula") e.key == raiz else e.key.startsWith(raiz)) &&
                e.value.optBoolean("visto") != true && (e.value.optDouble("pos", 0.0) > 0)
        }.map { it.key }
    }

    /** Pone a cero la posición de las claves dadas que no estén vistas. */
    fun borrarPosicion(claves: Collection<String>) {
        val ahora = now()
        var cambio = 0
        claves.forEach { clave ->
            val o = datos[clave] ?: return@forEach
            if (o.optBoolean("visto")) return@forEach
            // «cuando» is refreshed so the reset counts as newer when another device merges it.
            o.put("pos", 0.0).put("cuando", ahora)
            cambio++
        }
        if (cambio > 0) guardar()
    }

    /** Guarda el avance (si supera el umbral o la clave ya estaba). */
    fun poner(ver: QueVer, pos: Double, dur: Double, enlace: Enlace?) {
        // A key not yet present is stored only past 30. A key already present is updated at any
        // position.
        if (pos <= 30.0 && datos[ver.clave] == null) return
        // Si se marcó visto sin retomar, la posición vuelve a 0.
        val o = datos[ver.clave]
        // The entry stays «visto» if it was marked without resuming, or if it was already seen and
        // playback is still under 30. At pos 12 it stays seen; at pos 45 it counts as resumed and
        // «visto» becomes false.
        val revistoSinRetomar = ver.clave in vistoAhora || (o?.optBoolean("visto") == true && pos < 30.0)
        // Keys marked without resuming are always stored at position 0, whatever the player
        // reports.
        datos[ver.clave] = avance(ver, if (ver.clave in vistoAhora) 0.0 else pos, dur, now(), revistoSinRetomar, enlace)
        guardar()
    }

    /** Apunta la posición en curso aparte del historial, para rescatarla en el próximo cargar(). */
    fun apuntarPosicion(ver: QueVer, pos: Double, dur: Double, enlace: Enlace? = null) {
        val pf = perfil ?: return
        // Keys marked without resuming leave no pending position, so their rescue can't bring back
        // a position.
        if (ver.clave in vistoAhora) return
        val ahora = now()
        val o = JSONObject().put("clave", ver.clave).put("pos", pos).put("dur", dur).put("cuando", ahora)
        // «nuevo» is written only when the key is missing, so cargar() can build the whole entry
        // and not just move the position.
        if (!datos.containsKey(ver.clave)) {
            o.put("nuevo", avance(ver, pos, dur, ahora, false, enlace))
        }
        Datos.guardar("posicion_$pf") { o }
    }

    private fun avance(ver: QueVer, pos: Double, dur: Double, cuando: Long,
                       vistoFinal: Boolean, enlace: Enlace?): JSONObject =
        JSONObject()
            .put("pos", pos).put("dur", dur).put("cuando", cuando)
            .put("visto", vistoFinal).put("titulo", ver.titulo)
            .put("tipo", ver.tipo).put("tmdb", ver.tmdb)
            .also { if (ver.temporada != null) it.put("temporada", ver.temporada) }
            .also { if (ver.episodio != null) it.put("episodio", ver.episodio) }
            .also { e -> enlace?.let { e.put("v", enlaceJson(it)).put("ref", referenciaJson(it)) } }
            .also { e -> if (ver.tipo == "serie") apuntarProveedor(e, ver.tmdb, ver.temporada, ver.episodio) }

    // MARK: - Enlaces

    fun enlaceDe(o: JSONObject): Enlace? {
        // Returns null only when both url and magnet are missing or null.
        if (o.isNull("url") && o.isNull("magnet")) return null
        val cabeceras = o.optJSONObject("cabeceras")
            ?.let { c -> c.keys().asSequence().associateWith { c.optString(it) } } ?: emptyMap()
        val idiomas = o.optJSONArray("idiomas")
            ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        // Como mucho 60 subtítulos: (url no vacía y de menos de 2048, idioma de hasta 16).
        val subs = o.optJSONArray("subs")?.let { a ->
            (0 until min(a.length(), 60)).mapNotNull { i ->
                val par = a.optJSONArray(i) ?: return@mapNotNull null
                // Only urls of 1 to 2047 characters are kept. The language is cut to 16
                // characters.
                val url = par.optString(0).takeIf { it.length in 1 until 2048 } ?: return@mapNotNull null
                url to par.optString(1).take(16)
            }
        } ?: emptyList()
        return Enlace(
            o.optString("addon"), o.optString("fuente"),
            if (o.isNull("url")) null else o.optString("url"),
            if (o.isNull("magnet")) null else o.optString("magnet"),
            o.optBoolean("hoster"),
            if (o.isNull("indice")) null else o.optInt("indice"),
            cabeceras, idiomas,
            o.optString("resolucion"), o.optString("peso"), o.optString("fichero"),
            o.optBoolean("sin_nombre"), o.optString("rango"), o.optString("audio"),
            false, true,
            o.optString("clave"), o.optLong("tamano"),
            o.optString("clave_archivo"), o.optString("grupo"),
            subs,
        )
    }

    /**
     * A missing url, magnet or index is stored as JSON null, so enlaceDe() can tell it apart with
     * isNull().
     */
    @Throws(JSONException::class)
    fun enlaceJson(enlace: Enlace): JSONObject =
        JSONObject()
            .put("addon", enlace.addon).put("fuente", enlace.nombreAddon)
            .put("url", enlace.url ?: JSONObject.NULL)
            .put("magnet", enlace.magnet ?: JSONObject.NULL)
            .put("hoster", enlace.hoster)
            .put("indice", enlace.indice ?: JSONObject.NULL)
            .put("cabeceras", JSONObject(enlace.cabeceras))
            .put("idiomas", JSONArray(enlace.idiomas))
            .put("resolucion", enlace.resolucion)
            .put("peso", enlace.peso).put("fichero", enlace.fichero)
            .put("sin_nombre", enlace.sinNombre).put("rango", enlace.rango)
            .put("audio", enlace.audio).put("clave", enlace.clave).put("tamano", enlace.tamano)
            .put("grupo", enlace.grupo).put("clave_archivo", enlace.claveArchivo)
            .put("subs", JSONArray(enlace.subs.map { (url, idioma) -> JSONArray(listOf(url, idioma)) }))

    /** Enlace «identidad» (sin url ni tokens) a partir de su referencia. */
    fun referenciaDe(o: JSONObject): Enlace? {
        // Without «fuente» there is no usable reference.
        if (o.optString("fuente").isEmpty()) return null
        val btih = o.optString("btih")
        return Enlace(
            "", o.optString("fuente"), null,
            if (btih.isNotEmpty()) "magnet:?xt=urn:btih:$btih" else null,
            false, null, emptyMap(), emptyList(),
            o.optString("resolucion"), o.optString("peso"), o.optString("fichero"),
            false, "", "", false, true, "", 0L,
            o.optString("clave_archivo"), o.optString("grupo"),
        )
    }

    /** Referencia portable del enlace: fuente, archivo y, si es magnet, su btih en minúsculas. */
    @Throws(JSONException::class)
    fun referenciaJson(enlace: Enlace): JSONObject {
        // The btih is lowercased, e.g. "…btih:ABC123" gives "abc123". Without a magnet or a match
        // it is "".
        val btih = enlace.magnet?.let { m ->
            Regex("btih:([0-9a-zA-Z]+)").find(m)?.groupValues?.get(1)?.lowercase()
        } ?: ""
        return JSONObject().put("fuente", enlace.nombreAddon)
            .put("clave_archivo", enlace.claveArchivo).put("resolucion", enlace.resolucion)
            .put("peso", enlace.peso).put("fichero", enlace.fichero).put("grupo", enlace.grupo)
            .put("btih", btih)
    }

    // MARK: - Guardado

    /** Guarda el cajón del perfil activo; sin perfil solo cuenta el cambio. */
    private fun guardar() {
        // With no active profile nothing is written and only «cambios» moves, so the caches
        // rebuild but «version» stays put and the library is not repainted.
        val pf = perfil ?: run { cambios++; return }
        // The key set is copied now, so later puts or removes in «datos» don't change which keys
        // get written. The JSONObject values are still the same shared objects.
        val copia = HashMap(datos)
        Datos.guardar("progreso_$pf") { JSONObject().apply { copia.forEach { (k, v) -> put(k, v) } } }
        haCambiado()
    }

    /**
     * «cambios» invalidates the caches. «version» makes the library repaint.
     */
    private fun haCambiado() {
        cambios++
        version++
    }

    /**
     * Seconds since the epoch. Every «cuando» uses this unit.
     */
    private fun now() = System.currentTimeMillis() / 1000
}
