package com.zaldetec.nativa.usenet

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlin.math.max

/**
 * La cara de Usenet para el resto de la app: baja articulos a traves de los
 * grupos de conexiones de cada proveedor, por orden, y mira si los tienen.
 * Lleva una memoria de articulos ya bajados para no pedir lo mismo dos veces,
 * y recuerda los que ya sabe que no estan para no volver a preguntar.
 */
class Cliente(proveedores: List<Proveedor>, mb: Int = CACHE_MB) {
    companion object {
        const val CACHE_MB = 64
    }

    val grupos = proveedores.map { Grupo(it) }
    @Volatile
    var articulos = 0
        private set
    /**
     * Size limit in bytes: the default of 64 MB gives 64 shl 20 = 67,108,864 bytes.
     */
    private val tope = mb.toLong() shl 20
    private var cacheBytes = 0L
    /**
     * The third argument true makes iteration go from least to most recently accessed, so trimming
     * from the front of the iterator drops the oldest-used entries first.
     */
    private val cache = LinkedHashMap<String, Yenc.Articulo>(64, 0.75f, true)
    // articulos que algun hilo esta bajando ahora mismo. Si otro los pide a la
    // vez, se espera al que ya va en camino en vez de lanzar otra descarga.
    private val enCamino = ConcurrentHashMap<String, CompletableFuture<Yenc.Articulo>>()
    // articulos que ningun servidor tiene: se recuerdan para no volver a
    // preguntar por ellos.
    private val faltan = ConcurrentHashMap.newKeySet<String>()

    init {
        // Later code relies on there being at least one group; probar reads grupos[0].
        if (proveedores.isEmpty()) throw ErrorUsenet("falta el proveedor de Usenet")
    }

    /**
     * Un articulo: cache, pedirlo a los grupos por orden, guardar.
     * [seguir] se pasa al tomar conexion y se mira cuando el hilo que bajaba
     * el mismo articulo se cancelo; si devuelve false, lanza Cancelado.
     */
    fun articulo(msgid: String, descartable: Boolean = false,
                 seguir: () -> Boolean = { true }): Yenc.Articulo {
        synchronized(cache) { cache[msgid] }?.let { return it }
        if (msgid in faltan) throw FaltaArticulo()
        val propio = CompletableFuture<Yenc.Articulo>()
        // Only the thread whose future gets stored downloads this id; any other thread asking at
        // the same time waits on that future instead.
        val yaHay = enCamino.putIfAbsent(msgid, propio)
        if (yaHay != null) {
            return try {
                yaHay.get()
            } catch (e: ExecutionException) {
                // si quien lo bajaba se cayo por cancelado, no nos alcanza a
                // nosotros: volvemos a mirar a ver si lo pudo dejar en la
                // cache o si hay que ir a por el
                when (val causa = e.cause) {
                    is Cancelado -> { if (!seguir()) throw Cancelado(); return articulo(msgid, descartable, seguir) }
                    is Exception -> throw causa
                    else -> throw e
                }
            }
        }
        try {
            val art = bajar(msgid, descartable, seguir)
            guardar(msgid, art)
            propio.complete(art)
            return art
        } catch (e: Exception) {
            propio.completeExceptionally(e)
            throw e
        } finally {
            // The two-argument remove only drops our own future, so it never removes one that a
            // later retry has already put under this id.
            enCamino.remove(msgid, propio)
        }
    }

    /** Pide un articulo a cada grupo por orden, con dos intentos por grupo. */
    private fun bajar(msgid: String, descartable: Boolean,
                      seguir: () -> Boolean): Yenc.Articulo {
        var ultimo: ErrorUsenet? = null
        for (g in grupos) {
            for (intento in 0..1) {
                try {
                    val art = con(g, descartable, seguir) { it.body(msgid) }
                        ?: break  // este no lo tiene: el siguiente grupo
                    synchronized(this) { articulos++ }
                    return art
                } catch (e: Cancelado) { throw e }
                  catch (e: ErrorUsenet) { ultimo = e }
            }
        }
        // un error que no sea de CRC se lanza tal cual; si fue de CRC, el
        // articulo se da por perdido como si no estuviera
        val error = ultimo
        if (error != null && error.message?.contains("CRC") != true) throw error
        // ningun grupo lo da: se recuerda para no volver a preguntar por el
        faltan.add(msgid)
        throw FaltaArticulo()
    }

    /** Toma una conexion del grupo, la usa y la devuelve (marcada si fallo). */
    private fun <T> con(g: Grupo, descartable: Boolean, seguir: () -> Boolean,
                        uso: (Conexion) -> T): T {
        val conexion = g.tomar(descartable, seguir)
        val resultado = try {
            uso(conexion)
        } catch (e: Throwable) {
            // Any failure marks the connection, including Cancelado and errors thrown from inside
            // uso.
            g.devolver(conexion, descartable, true)
            throw e
        }
        g.devolver(conexion, descartable)
        return resultado
    }

    private fun guardar(msgid: String, art: Yenc.Articulo) {
        synchronized(cache) {
            // Bytes are added only when the key is new.
            if (cache.put(msgid, art) == null) cacheBytes += art.datos.size
            val it = cache.entries.iterator()
            // The cache.size > 1 check and the skip of msgid keep the article just stored, even
            // when it alone is larger than tope.
            while (cacheBytes > tope && cache.size > 1 && it.hasNext()) {
                val e = it.next()
                if (e.key != msgid) { cacheBytes -= e.value.datos.size; it.remove() }
            }
        }
    }

    fun cerrar() = grupos.forEach { it.cerrar() }

    /** Sin pedir datos: este id ya esta en la memoria de bajados? */
    fun enCache(msgid: String): Boolean = synchronized(cache) { cache.containsKey(msgid) }

    /** Prueba la cuenta del primer proveedor: abre una conexion y la cierra. */
    fun probar(): String {
        Conexion(grupos[0].prov).abrir().cerrar()
        return "Bien"
    }

    /**
     * ¿Estos articulos estan? (STAT = solo mirar, nada de datos). Reparte los
     * ids entre [paralelo] hilos, uno por conexion; los que un grupo no tenga
     * se vuelven a preguntar al siguiente grupo.
     */
    fun stat(msgids: List<String>, paralelo: Int = 0): Map<String, Boolean> {
        val resultado = HashMap<String, Boolean>()
        // Going through a set drops duplicate ids while keeping their first order.
        var pendientes = msgids.toMutableSet().toList()
        for (g in grupos) {
            if (pendientes.isEmpty()) break
            // sin [paralelo], una conexion menos de las que admite el grupo
            val n = (if (paralelo > 0) paralelo else max(1, g.max - 1))
                .coerceIn(1, pendientes.size)
            // reparto alterno de los ids entre los hilos
            val trozos = (0 until n).map { i -> pendientes.filterIndexed { j, _ -> j % n == i } }
            val futuros = trozos.map { trozo ->
                CompletableFuture.supplyAsync { con(g, false, { true }) { cli -> cli.statVarios(trozo) } }
            }
            for ((trozo, futuro) in trozos.zip(futuros)) {
                val estados = try { futuro.get() }
                              catch (e: ExecutionException) {
                                  // The task's own exception is rethrown instead of the
                                  // ExecutionException wrapper.
                                  throw (e.cause as? Exception) ?: e
                              }
                for ((mid, existe) in trozo.zip(estados)) resultado[mid] = existe
            }
            // Only ids confirmed present leave the list. Ids marked false are asked again of the
            // next group, which can overwrite them to true.
            pendientes = pendientes.filter { resultado[it] != true }
        }
        return resultado
    }
}
