package com.zaldetec.nativa.usenet

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Vista de un archivo sobre el flujo concatenado de sus artículos de Usenet.
 *
 * Estima qué artículo contiene cada posición a partir del tamaño de las partes y, a medida que
 * lee artículos, guarda sus posiciones reales (las da la cabecera YEnc) para afinar la estimación.
 * Tras cada lectura pide por adelantado los artículos siguientes en hilos de fondo.
 */
class ArchivoUsenet(
    val nzb: ArchivoNzb,
    val cliente: Cliente,
) {
    /** Los artículos no miden todos [parte]: la estimación se apoya en [reales]. */
    @Volatile
    private var irregular = false

    /** Bytes por artículo según el primero; se fija al abrir. */
    private var parte = 0L

    /** Bytes del primer artículo, leídos al abrir. */
    var primero: ByteArray? = null
        private set

    /** Tamaño del archivo según la cabecera YEnc del primer artículo; 0 hasta abrir. */
    @Volatile
    var tamano: Long = 0L
        private set

    val segs = nzb.segmentos

    /** Nombre real del archivo: el del NZB o, si este viene ofuscado, el de la cabecera YEnc. */
    var nombre = nzb.real ?: nzb.nombre
        private set

    /** Inicio y fin reales de cada artículo ya leído, según su cabecera YEnc. */
    private val reales = ConcurrentHashMap<Int, LongArray>()

    /** Posición más avanzada de la lectura en curso; -1 si aún no se ha leído. */
    private var frente = -1L

    /** Lecturas adelantadas en segundo plano, por índice de artículo. */
    private val delante = ConcurrentHashMap<Int, Future<*>>()

    /** Resultado de los últimos 50 artículos vistos: 1 si faltaba, 0 si no. */
    private val huecos = ArrayDeque<Int>()

    /** Artículos ya contados en [huecos]. */
    private val vistos = HashSet<Int>()

    /** Artículos que el servidor no tiene. */
    private val faltanK = HashSet<Int>()

    private fun apuntar(h: Int) {
        huecos.addLast(h)
        if (huecos.size > 50) huecos.removeFirst()
    }

    /**
     * Abre el archivo: lee su primer artículo para conocer el tamaño, el tamaño de cada parte y,
     * si el del NZB viene ofuscado, el nombre real. Idempotente.
     */
    @Synchronized
    fun abrir(): ArchivoUsenet {
        if (tamano > 0) return this
        val art = cliente.articulo(segs[0].id, true)
        primero = art.datos
        // Falls back to the article's own length when the header gives no size.
        tamano = if (art.info.tamano > 0) art.info.tamano else art.datos.size.toLong()
        // At least 1 so that pos / parte never divides by zero.
        parte = maxOf(1L, art.info.end - art.info.begin)
        reales[0] = longArrayOf(art.info.begin, art.info.end)
        val nom = art.info.nombre
        if (nom.isNotEmpty() && nzb.real == null && Publicacion.ofuscado(this.nombre) && !Publicacion.ofuscado(nom)) {
            this.nombre = nom
        }
        // Si el tamaño no cuadra con el número de artículos, las partes no son todas iguales.
        val n = segs.size
        // The parts are taken as equal only if the size fits n articles of parte bytes: with 10
        // articles of 100, 900 < tamano ≤ 1000. Otherwise positions are estimated from the
        // articles already read.
        if ((n - 1) * parte >= tamano || tamano > n * parte) irregular = true
        return this
    }

    /**
     * Adivina qué artículo contiene la posición [pos]; con partes irregulares interpola entre
     * los artículos ya leídos más cercanos.
     */
    private fun estimar(pos: Long): Int {
        // Positions past the last full part go to the last article.
        if (!irregular) return minOf(segs.size - 1L, pos / parte).toInt()
        // With no article read at or before pos, the start of the file (article 0, byte 0) serves
        // as the lower anchor.
        val sep = reales.map { it.key to it.value[0] }.filter { it.second <= pos }
            .maxByOrNull { it.first } ?: (0 to 0L)
        // With no article read after pos, the end of the file (article segs.size, byte tamano)
        // serves as the upper anchor.
        val sig = reales.map { it.key to it.value[0] }.filter { it.second > pos }
            .minByOrNull { it.first } ?: (segs.size to tamano)
        // Guards the division below when the neighbouring starts coincide.
        if (sig.second <= sep.second) return sep.first
        // Linear interpolation: known starts 0 at article 0 and 1000 at article 4 put position 500
        // in article 0 + 500·4/1000 = 2.
        val aprox = sep.first + ((pos - sep.second) * (sig.first - sep.first) /
            (sig.second - sep.second)).toInt()
        return aprox.coerceIn(sep.first, segs.size - 1)
    }

    /** Artículo en el que está el frente de lectura (0 si aún no se ha leído). */
    private fun frenteK(): Int = synchronized(this) { if (frente < 0) 0 else estimar(frente) }

    /** Lee hasta [longitud] bytes desde [posicion]; [lo] devuelve false para cancelar. */
    fun leer(posicion: Long, longitud: Int, lo: () -> Boolean = { true }): ByteArray {
        val total = if (tamano == 0L) abrir().tamano else tamano
        // A position at or past the end gives an empty array.
        val hasta = (total - posicion).coerceAtMost(longitud.toLong()).coerceAtLeast(0L).toInt()
        val datos = ByteArray(hasta)
        val leido = leerEn(posicion, hasta, { fuente, desdeFuente, n, desdeDestino ->
            System.arraycopy(fuente, desdeFuente, datos, desdeDestino, n)
        }, lo)
        // Shorter when the last article is reached before filling the request.
        return if (leido == hasta) datos else datos.copyOf(leido)
    }

    /** Como [leer], pero entrega cada trozo a [sacar] en vez de juntarlos en un array. */
    fun leerEn(
        posicion: Long, longitud: Int,
        sacar: (fuente: ByteArray, desdeFuente: Int, n: Int, desdeDestino: Int) -> Unit,
        lo: () -> Boolean = { true },
    ): Int {
        var pos = posicion
        val serieNueva: Boolean
        if (tamano == 0L) abrir()
        val hasta = minOf(longitud.toLong(), tamano - pos).coerceAtLeast(0L).toInt()
        if (hasta == 0) return 0
        var entregados = 0
        // Un salto lejos del frente de lectura empieza una serie nueva.
        synchronized(this) {
            val f = frente
            // Jumping back more than 32 MiB or forward more than 64 MiB from the front counts as a
            // new series.
            serieNueva = f < 0 || pos < f - SALTO_ATRAS || pos > f + SALTO_DELANTE
            frente = if (serieNueva) pos else maxOf(f, pos)
        }
        var k = estimar(pos)
        var refuerzos = 0
        while (entregados < hasta) {
            if (!lo()) throw Cancelado()
            val (begin, buf) = segmento(k, serieNueva, lo)
            val fin = begin + buf.size
            // The estimate can miss. Then the neighbouring articles are tried, up to 64 times. An
            // empty article can never contain pos, so it fails at once.
            if (pos in begin until fin) {
                val n = minOf(fin - pos, (hasta - entregados).toLong()).toInt()
                sacar(buf, (pos - begin).toInt(), n, entregados)
                entregados += n
                pos += n
                if (entregados < hasta) {
                    k++
                    if (k >= segs.size) break
                }
            } else {
                // El artículo no contiene la posición: se prueba con el vecino.
                if (++refuerzos > 64 || buf.isEmpty()) {
                    throw ErrorUsenet("no encuentro ese trozo del archivo (los artículos no cuadran)")
                }
                if (pos < begin) k-- else k++
                if (k < 0 || k >= segs.size) throw ErrorUsenet("no encuentro ese trozo del archivo")
            }
        }
        // Pide por adelantado los artículos siguientes.
        leerDelante(k)
        return entregados
    }

    /** Manda leer hacia adelante (n artículos, según el cupo del cliente) a unos hilos de
     *  fondo, para que al terminar el bloque actual ya tenga el siguiente listo.
     */
    private fun leerDelante(desde: Int) {
        // At least 2 articles ahead. A client group whose max is 5 gives (5 - 1) · 2 = 8.
        val n = maxOf(2, (cliente.grupos[0].max - 1) * 2)
        // Cancela las lecturas fuera del margen y olvida las terminadas.
        val conLimite = n * 2
        for ((k, fut) in delante) {
            // Keeps reads from 2 behind to 2n + 1 ahead. cancel(false) lets a running read finish.
            val nuevo = k > desde + 1 + conLimite || k < desde - 2
            if (nuevo) fut.cancel(false)
            // Removes only if the entry still holds this same future.
            if (fut.isDone) delante.remove(k, fut)
        }
        for (k in desde + 1 until minOf(segs.size, desde + 1 + n)) {
            // Cada lectura se abandona si el frente de lectura se aleja de su artículo.
            if (!delante.containsKey(k) && !cliente.enCache(segs[k].id)) {
                val id = segs[k].id
                // Failures are ignored. The read stops once the front moves outside the same
                // window.
                delante[k] = LECTORES.submit { try { cliente.articulo(id, false) { val fk = frenteK(); k <= fk + 1 + 2 * n && k >= fk - 2 } } catch (_: Exception) {} }
            }
        }
    }

    /** Longitud de la racha de artículos que faltan alrededor de [k]. */
    private fun racha(k: Int): Int {
        var atras = k
        while (atras - 1 in faltanK) atras--
        var adelante = k
        while (adelante + 1 in faltanK) adelante++
        return adelante - atras + 1
    }

    /** Inicio y fin del artículo [k]: los reales si ya se leyó; si no, los estimados por [parte]. */
    private fun rango(k: Int): LongArray {
        val real = reales[k]
        if (real != null) return real
        val ini = k * parte
        return longArrayOf(ini, minOf(tamano, ini + parte))
    }

    /** Pide el artículo [k] y devuelve su posición y sus bytes; si falta, lo apunta y devuelve
     *  ceros del tamaño esperado, salvo que falten demasiados.
     */
    private fun segmento(k: Int, serieNueva: Boolean, lo: () -> Boolean):
            Pair<Long, ByteArray> =
        try {
            val art = cliente.articulo(
                segs[k].id,
                serieNueva,
                lo
            )
            synchronized(this) {
                // vistos makes each article count only once in the window of the last 50.
                if (vistos.add(k)) apuntar(0)
            }
            val inicio = art.info.begin
            val fin = inicio + art.datos.size
            val esperado = rango(k)
            if (esperado[0] != inicio || esperado[1] != fin) irregular = true
            reales[k] = longArrayOf(
                inicio,
                fin
            )
            inicio to art.datos
        }catch (e: FaltaArticulo) {
            synchronized(this) {
                if (vistos.add(k)) {
                    faltanK += k; apuntar(1)
                }
                // The post is given up as broken when 3 missing articles are adjacent or 8 of the
                // last 50 are missing.
                if (racha(k) >= HUECOS_SEGUIDOS || huecos.sum() >= HUECOS_EN_50) {
                    throw ErrorUsenet("la publicación está dañada: faltan demasiados artículos")
                }
            }
            val rango = rango(k)
            // Zeros of the expected length keep later positions aligned.
            rango[0] to ByteArray((rango[1] - rango[0]).toInt())
        }

    /** Cancela las lecturas adelantadas. */
    fun parar() {
        delante.values.forEach { it.cancel(false) }; delante.clear()
    }

    companion object {
        /**
         * Daemon threads do not keep the process alive.
         */
        val LECTORES: ExecutorService = Executors.newFixedThreadPool(32) { Thread(it, "usenet-delante").apply { isDaemon = true } }
        const val SALTO_ATRAS = 32L * 1024 * 1024
        const val SALTO_DELANTE = 64L * 1024 * 1024
        const val HUECOS_EN_50 = 8
        const val HUECOS_SEGUIDOS = 3
    }
}
