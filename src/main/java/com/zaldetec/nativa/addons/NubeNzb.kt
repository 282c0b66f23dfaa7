package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * Los NZB por la nube del usuario: el debrid (TorBox Pro, Premiumize) se baja
 * el NZB y da el enlace del fichero, como con un torrent.
 *
 * [Servicio] es el molde de cada proveedor.
 */
object NubeNzb {

    private const val SIN_AVANZAR_MS = 600_000L

    /**
     * Quién dijo hace poco que su plan no incluye Usenet
     * ("PLAN_RESTRICTED_FEATURE"): durante una hora no se le vuelve a
     * preguntar. Solo en memoria: reiniciar la app lo olvida.
     */
    private val sinPlan = ConcurrentHashMap<String, Long>()
    private const val SIN_PLAN_MS = 3_600_000L

    /** Clave del mapa: el servicio y el hashCode de la clave, no la clave entera. */
    private fun kPlan(servicio: String, clave: String): String = "$servicio|${clave.hashCode()}"

    private fun apuntarSinPlan(e: SinUsenet, clave: String) {
        sinPlan[kPlan(e.servicio, clave)] = System.currentTimeMillis()
        Log.i("PlayerStream", "Usenet por la nube: ${nombre(e.servicio)} sin Usenet en su plan (una hora sin preguntarle)")
    }

    /** Tiempo entre sondeos del estado. */
    @Volatile
    internal var CADA_MS = 3_000L

    /** Bases de prueba por servicio; sin ella se usa la real. */
    @Volatile
    internal var basePrueba: Map<String, String> = emptyMap()

    internal fun base(id: String, real: String) = basePrueba[id] ?: real

    /** Lo único que el resto de la orla usa de un servicio. */
    interface Servicio {
        val id: String

        /** Los hashes (con el nombre del NZB) que YA tiene. */
        suspend fun cacheados(clave: String, hashes: List<Pair<String, ByteArray?>>): Set<String>

        /** Lo sube a la nube y devuelve SU id del trabajo. */
        suspend fun mandar(clave: String, hash: String, bytes: ByteArray?, nombre: String): String

        /** Cómo va el trabajo [remoto]. */
        suspend fun estado(clave: String, remoto: String): Estado

        /** El enlace del vídeo ya bajado. */
        suspend fun enlace(clave: String, remoto: String, estado: Estado): Desbloqueado
    }

    class Estado(
        val listo: Boolean,
        val progreso: Double?,      // 0..1 si lo dice
        val fallo: String?,         // mensaje del debrid, si lo hay
        /** Los ficheros del trabajo, para elegir el vídeo. */
        val archivos: List<Triple<String, String, Long>> = emptyList(),
    )

    /** El plan del usuario en ese servicio no incluye Usenet. */
    class SinUsenet(val servicio: String) :
        FalloDebrid((Debrid.NOMBRES[servicio] ?: servicio) + ": tu plan no incluye Usenet (PLAN_RESTRICTED_FEATURE)")

    /** Ids de los servicios con clave, separados por comas. */
    fun firma(): String = conClave().joinToString(",") { (s, _) -> s.id }

    /** ¿Hay algún proveedor con el que llevárselo a la nube (con su clave)? */
    fun hay(): Boolean = conClave().isNotEmpty()

    /**
     * Los servicios con clave, en el orden de [SERVICIOS], sin los que hace
     * menos de una hora dijeron no tener Usenet.
     */
    fun conClave(mapa: Map<String, String> = runCatching { Debrid.claves() }.getOrDefault(emptyMap())): List<Pair<Servicio, String>> =
        SERVICIOS.mapNotNull { s ->
            val c = mapa[s.id]?.trim()?.ifEmpty { null } ?: return@mapNotNull null
            // Tener clave NO significa tener Usenet: se aparta el que dijo
            // lo contrario hace poco.
            val noExcluida = sinPlan[kPlan(s.id, c)]?.let { System.currentTimeMillis() - it >= SIN_PLAN_MS } ?: true
            // An exclusion expires 3,600,000 ms (one hour) after it was recorded.
            if (noExcluida) s to c else null
        }

    /**
     * Lowercase hex, two digits per byte: 32 characters.
     */
    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    fun md5(s: String) = md5(s.toByteArray())

    // Lo ya mandado (servicio, clave y hash → id del trabajo): reintentar no lo vuelve a subir.
    private val mandados = ConcurrentHashMap<String, String>()

    internal fun olvidar() { mandados.clear(); sinPlan.clear() }

    /**
     * Lleva ese HASH por uno de sus proveedores y saca el vídeo.
     * [cargarBytes] trae el NZB UNA sola vez entre todos; si falla, se manda
     * sin bytes. [onProgreso] cada rato con el avance real.
     */
    suspend fun abrir(
        hash: String,
        nombre: String,
        cargarBytes: suspend () -> ByteArray,
        onProgreso: (String) -> Unit,
        proveedores: List<Pair<Servicio, String>> = conClave(),
    ): Desbloqueado {
        if (proveedores.isEmpty())
            throw FalloDebrid("Para ver esto sin proveedor de Usenet hace falta un servicio que lo baje (TorBox Pro): pon su clave en Ajustes → Conexiones.")
        val fallos = mutableListOf<String>()
        var bytes: ByteArray? = null
        var cargado = false
        for ((servicio, clave) in proveedores) {
            val metodo = servicio.id
            val serv = nombre(metodo)
            // Same key as the submitted-jobs map: service, the key's hashCode (not the key itself)
            // and the NZB hash, so a retry with the same account reuses the remote job.
            val mem = "$metodo|${clave.hashCode()}|$hash"
            try {
                intentos@ for (intentoUrl in 0..1) {
                    val remoto = mandados[mem] ?: run {
                        onProgreso("Mandándolo a $serv…")
                        // The NZB is fetched at most once across all providers. If the fetch
                        // fails, bytes stay null and later providers get null too; there is no
                        // second try.
                        if (!cargado) {
                            cargado = true
                            // Cancellation is rethrown so it is not mistaken for a failed fetch.
                            bytes = try { cargarBytes() }
                            catch (e: CancellationException) { throw e }
                            catch (e: Exception) { null }
                        }
                        servicio.mandar(clave, hash, bytes, nombre).also {
                            mandados[mem] = it
                            // The whole map is dropped past 500 entries. Forgotten jobs are simply
                            // submitted again.
                            if (mandados.size > 500) mandados.clear()
                        }
                    }
                    // Starting below 0 makes the first poll count as progress, even at 0.0, so the
                    // stall timer starts from that poll.
                    var ultimoPct = -1.0
                    var haAvanzado = System.currentTimeMillis()
                    while (true) {
                        val e = try { servicio.estado(clave, remoto) }
                        catch (e: FalloDebrid) {
                            val m = e.message ?: ""
                            // A not-found job gets one resubmit, only on the first attempt. A
                            // second not-found propagates as this provider's failure.
                            if (intentoUrl == 0 && (m.contains("ITEM_NOT_FOUND") || m.contains("not_found"))) {
                                // El id recordado ya no existe: se olvida y se manda otra vez.
                                mandados.remove(mem); continue@intentos
                            }
                            throw e
                        }
                        // The job is forgotten so the next call submits a fresh one instead of
                        // polling a failed id.
                        if (e.fallo != null) { mandados.remove(mem); throw FalloDebrid(e.fallo) }   // se olvida: otra vuelta manda uno nuevo
                        if (e.listo) {
                            val u = servicio.enlace(clave, remoto, e)
                            Log.i("PlayerStream", "Usenet por la nube: listo en $serv")
                            return u
                        }
                        val pct = e.progreso ?: 0.0
                        // A missing progress counts as 0. If it does not rise for over 600,000 ms
                        // (10 minutes), this provider is abandoned.
                        if (pct > ultimoPct) { ultimoPct = pct; haAvanzado = System.currentTimeMillis() }
                        else if (System.currentTimeMillis() - haAvanzado > SIN_AVANZAR_MS)
                            throw FalloDebrid("no avanza")
                        onProgreso(textoEspera(serv, e.progreso))
                        delay(CADA_MS)
                    }
                }
                // Dos vueltas sin enlace: al siguiente proveedor.
                fallos.add("$serv: no dio el enlace")
            } catch (e: CancellationException) {
                throw e
            } catch (e: SinUsenet) {
                apuntarSinPlan(e, clave)
                fallos.add(e.message ?: "")
            } catch (e: FalloDebrid) {
                fallos.add("$serv: ${e.message}")
            } catch (e: Exception) {
                // Unexpected errors record only the class name and move on to the next provider.
                fallos.add("$serv: ${e.javaClass.simpleName}")
            }
        }
        // Reached only when every provider failed. Their messages are joined in provider order.
        throw FalloDebrid(fallos.joinToString(" · "))
    }

    fun nombre(metodo: String) = Debrid.NOMBRES[metodo] ?: metodo

    /**
     * Qué NZB de la lista tiene cada debrid de Usenet YA en su caché:
     * hash → id del servicio. Lo que no sale aquí no cuenta como bajado.
     */
    suspend fun cacheados(
        hashes: List<Pair<String, ByteArray?>>,
        proveedores: List<Pair<Servicio, String>> = conClave(),
    ): Map<String, String> {
        val cubierto = mutableMapOf<String, String>()
        for ((servicio, clave) in proveedores) {
            val metodo = servicio.id
            // Hashes already found by an earlier provider are skipped, so list order sets
            // priority; putIfAbsent keeps the first service.
            val todavia = hashes.filter { it.first !in cubierto }
            if (todavia.isEmpty()) break
            try {
                // En lotes de 40 hashes por petición.
                todavia.chunked(40).forEach { lote ->
                    servicio.cacheados(clave, lote).forEach { cubierto.putIfAbsent(it, metodo) }
                }
            } catch (se: SinUsenet) {
                // Su plan no incluye Usenet: no se le vuelve a preguntar en un rato.
                apuntarSinPlan(se, clave)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PlayerStream", "Usenet por la nube: ${nombre(metodo)} no dice qué tiene (${e.message ?: e.javaClass.simpleName})")
            }
        }
        return cubierto
    }

    fun textoEspera(a: String, pct: Double?): String {
        return if (pct != null && pct > 0.0) {
            // Nunca más de 99 %, aunque el proveedor cuente de más.
            val p = (pct * 100).toInt().coerceIn(0, 99)
            "$a lo está bajando: $p %"
        } else "$a lo está bajando…"
    }

    /**
     * This order is the priority used by conClave, abrir and cacheados.
     */
    val SERVICIOS: List<Servicio> = listOf(PremiumizeNzb, TorBoxNzb)
}
