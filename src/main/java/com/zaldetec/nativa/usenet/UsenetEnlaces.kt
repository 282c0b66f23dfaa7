package com.zaldetec.nativa.usenet

import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.addons.NubeNzb
import com.zaldetec.nativa.addons.UsenetDeServicio
import com.zaldetec.nativa.datos.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enlaces de Usenet: búsqueda en los indexadores, el proveedor NNTP que vale,
 * la caché de NZB descargados y la de veredictos de salud por URL.
 */
object UsenetEnlaces {

    const val TOPE_SALUD = 12
    const val A_LA_VEZ = 4

    const val ADDON = "usenet"
    const val NOMBRE = "Usenet"

    /** Veredictos de SALUD por URL de NZB, con el momento en que se midieron. */
    val porUrl = ConcurrentHashMap<String, Pair<Long, Salud.Veredicto>>()
    /**
     * 21,600,000 ms is 6 hours.
     */
    internal const val TTL_MS = 21_600_000L

    /** Los NZB ya descargados, con TOPE de NZB_MB megas en total: al pasarlo
     *  se tira el menos usado. */
    private const val NZB_MB = 64
    /**
     * Access order is on, so even a get reorders entries; every read and write goes through
     * synchronized(nzbs). Each put re-sums all sizes and drops the least recently used entry while
     * the total exceeds 64 × 1,048,576 bytes.
     */
    private val nzbs = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean {
            var total = values.sumOf { it.size.toLong() }
            val iter = entries.iterator()
            while (total > NZB_MB * 1_048_576L && iter.hasNext()) {
                total -= iter.next().value.size
                iter.remove()
            }
            return false
        }
    }

    /** Puede montarse: hay indexador(es) y, además, un proveedor
     *  (propio o el de servicio) o la nube de servicio. */
    fun activo(): Boolean =
        indexadores().isNotEmpty() && (proveedor() != null || NubeNzb.hay())

    /** Huella de la configuración: proveedor, indexadores y nube. */
    fun firma(): Int =
        ((proveedor()?.let { "${it.servidor}:${it.puerto}:${it.usuario}" } ?: "") +
            indexadores().joinToString { "${it.url}${it.clave}" } +
            "|nube ${NubeNzb.firma()}").hashCode()

    /** El proveedor que vale: el que metiste tú gana, si no el de servicio
     *  (Premiumize). */
    fun proveedor(): Proveedor? =
        (ConexionUsenet.proveedor()
            ?.takeIf { it.servidor.isNotBlank() }
            ?: UsenetDeServicio.premiumize())
            ?.let {
                Proveedor(it.servidor.trim(), it.puerto, it.tls, it.usuario,
                    it.contrasena, it.conexiones)
            }

    /** El NZB de un enlace: de la caché si ya está, si no se baja y se guarda. */
    suspend fun nzb(enlace: String): ByteArray {
        // The lock is not held during the download, so other lookups are not blocked. Two calls
        // for the same link may both fetch it, and the later put wins.
        synchronized(nzbs) { nzbs[enlace] }?.let { return it }
        val cuerpo = Newznab.bajarNzb(enlace)
        synchronized(nzbs) { nzbs[enlace] = cuerpo }
        return cuerpo
    }

    /** El NZB SI ya está en memoria (sin red), o nada. */
    fun nzbGuardado(enlace: String): ByteArray? =
        synchronized(nzbs) { nzbs[enlace] }

    /** Solo busca. La salud es una llamada APARTE. */
    suspend fun buscar(imdb: String?, tvdb: String?,
                       tmdb: String?, temporada: Int?,
                       episodio: Int?) =
        Newznab.buscar(indexadores(), imdb, tvdb, tmdb, temporada, episodio)

    /** Los indexadores que valen, ya limpios (sin URL en blanco). */
    fun indexadores() = ConexionUsenet.indexadores()
        .filter { it.url.isNotBlank() }
        .map { Indexador(it.nombre.trim(), it.url.trim(), it.clave.trim()) }

    /** Los proveedores para los servidores de un stream, junto al propio. */
    fun proveedoresDe(servidores: List<String>): List<Proveedor> =
        Newznab.proveedoresDeStream(servidores, proveedor())

    /** Veredicto guardado MIENTRAS cuente como vigente, o nada.
     *  Mira cuándo se midió. */
    fun saludGuardada(enlace: String): Salud.Veredicto? {
        val (en, valor) = porUrl[enlace] ?: return null
        // An expired entry is reported as absent but left in the map. Only the pruning in sano
        // removes it.
        return valor.takeIf { System.currentTimeMillis() - en < TTL_MS }
    }

    /**
     * Comprueba la salud de un NZB y cachea el resultado.
     *
     * RETORNA `true` si está bien, `false` si no, `null` si no se pudo bajar
     * el NZB o no hubo servidor. Si sale bien, la comprobación completa sigue
     * en segundo plano en [app] con el mismo cliente.
     */
    suspend fun sano(enlace: String, servidores: List<String>,
                     app: kotlinx.coroutines.CoroutineScope): Boolean? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // A live cached verdict answers without touching the network or building a client.
            saludGuardada(enlace)?.let { return@withContext it.bien }
            val prov = proveedoresDe(servidores)
                .map {
                    // Each provider is limited to at most 2 connections for this check.
                    Proveedor(it.servidor, it.puerto, it.tls, it.usuario, it.contrasena,
                        minOf(it.conexiones, 2), it.fabricaTls)
                }
            if (prov.isEmpty()) {
                // Sin servidores: vale si hay nube de servicio.
                return@withContext NubeNzb.hay()
            }
            val cuerpo = try { nzb(enlace) } catch (e: ErrorUsenet) {
                Log.i("PlayerStream", "Usenet, el NZB: ${e.message}")
                return@withContext null
            }
            val cliente = Cliente(prov, 8)
            // The client has exactly one closer. It is either the finally below or the background
            // job, never both.
            var quedarAbierto = false   // el segundo plano cierra el suyo
            try {
                val veredicto = try {
                    Salud.salud(cuerpo, cliente)
                } catch (e: SinServidor) {
                    Log.i("PlayerStream", "Usenet, el servidor: ${e.message}")
                    // Returning here still runs the outer finally, which closes the client.
                    return@withContext null
                }
                porUrl[enlace] =
                    System.currentTimeMillis() to veredicto
                // Si crece demasiado, se podan los caducados.
                if (porUrl.size > 2000) {
                    val ahora = System.currentTimeMillis()
                    porUrl.entries.removeIf { ahora - it.value.first >= TTL_MS } }
                if (veredicto.bien) {
                    // El cliente pasa a la comprobación completa, que lo cierra.
                    quedarAbierto = true
                    // The job is launched in app rather than this context, so it outlives the
                    // caller, which returns right away.
                    app.launch(kotlinx.coroutines.Dispatchers.IO) {
                        try {
                            Salud.comprobarTodo(cuerpo, cliente).let { total ->
                                if (!total.bien)
                                    // Only a failed full check replaces the quick verdict. A
                                    // passing one leaves the earlier timestamp, and the TTL still
                                    // counts from the quick check.
                                    porUrl[enlace] = System.currentTimeMillis() to total
                            }
                        } catch (_: Exception) {
                            // un fallo aquí no cambia el veredicto
                        } finally {
                            cliente.cerrar()
                        }
                    }
                }
                veredicto.bien
            } finally {
                if (!quedarAbierto) cliente.cerrar()
            }
        }

    /** Los servidores de un arreglo JSON, sin los vacíos. */
    fun servidoresDe(arreglo: JSONArray?): List<String> =
        arreglo?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optString(i).ifEmpty { null } }
        } ?: emptyList()

    /** Los resultados como streams JSON. */
    fun streams(resultados: List<ResultadoNzb>): List<JSONObject> =
        resultados.map { nzb ->
            JSONObject()
                .put("name", NOMBRE)
                .put("title", nzb.titulo)
                .put("nzbUrl", nzb.enlace)
                .put("behaviorHints", JSONObject()
                    .put("filename", nzb.titulo)
                    .put("bingeGroup", "usenet")
                    .apply { if (nzb.tamano > 0L) put("videoSize", nzb.tamano) })
                // indexador + edad del NZB
                .put("streamData", JSONObject().put(
                    "addon", listOfNotNull(
                        nzb.indexador.ifEmpty { null },
                        nzb.dias?.let { "${it.toInt()}d" },
                    ).joinToString(" · ")))
        }

}
