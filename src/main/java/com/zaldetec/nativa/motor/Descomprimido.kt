/*
 * Gives random-access reads over a stream that can only be decoded forward, by keeping checkpoints
 * of decoder state along the output. On the first pass, each checkpoint stores a snapshot from its
 * start plus every earlier dictionary byte the decoder later reads back, copied from the ring into
 * 64 KiB pages and saved as runs. A backward or far jump restores the nearest earlier checkpoint,
 * puts those bytes back, and decodes forward again. Checkpoint spacing adapts to the map's size,
 * and past its limit every other intermediate checkpoint is merged away. Public calls lock on the
 * instance.
 */
package com.zaldetec.nativa.motor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.BitSet
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

class Descomprimido(
    private val comprimido: Comprimido,
    origen: suspend (Long, Int) -> ByteArray,
    private val conMapa: Boolean = true,
    private val mapaMax: Long? = null,
) {
    /**
     * Thrown when the caller's seguir callback returns false. Unlike other errors, it leaves the
     * decoder marked usable.
     */
    class Cancelado : InterruptedIOException("cancelado")

    /**
     * Checkpoint at output offset salida. estado is the serialized decoder state, trozos are
     * serialized runs of earlier bytes, and bytes is their total size as counted in largoMapa.
     */
    class Punto(val salida: Long) {
        var estado: ByteArray? = null
        val trozos = ArrayList<ByteArray>()
        var bytes = 0L
    }

    /**
     * Without a map the step is so large that only the starting checkpoint is ever made. Dividing
     * by 4 keeps sums such as fin + paso from overflowing.
     */
    private var paso = if (conMapa) PASO else Long.MAX_VALUE / 4
    private val adelanteMax = if (conMapa) ADELANTE_MAX else Long.MAX_VALUE / 4

    val tamano = comprimido.largo

    /**
     * These are daemon threads, so an instance that is never closed does not keep the process
     * alive. The pool feeds LectorSeguido's read-ahead, which bridges the suspend source with
     * runBlocking.
     */
    private val hilos = Executors.newFixedThreadPool(HILOS) { r ->
        Thread(r, "descomprimido").apply { isDaemon = true }
    }
    private val lector =
        LectorSeguido({ p, n -> runBlocking { origen(p, n) } }, comprimido.desde, comprimido.desde + comprimido.empaquetado, hilos, ADELANTE_BLOQUES)
    /**
     * If the decoder cannot be built, the reader and pool are released before rethrowing, since
     * cerrar can never be called on a half-built object.
     */
    private val dec = try {
        Decodificador.de(comprimido, lector)
    } catch (e: Throwable) {
        lector.cerrar()
        hilos.shutdownNow()
        throw e
    }
    private val diccionario = dec.diccionario
    private val tamAnillo = dec.anillo.size
    private val puntos = ArrayList<Punto>()
    /**
     * Floor for paso. caber doubles it on every thinning, so later adaptation cannot shrink the
     * step below the thinned spacing.
     */
    private var pasoMin = paso
    /**
     * Bit i stands for output byte inicioPunto - diccionario + i. marcas holds bytes already
     * copied for the current checkpoint, and nuevas holds those not yet serialized.
     */
    private val marcas = BitSet()
    private val nuevas = BitSet()
    /**
     * One page per 64 KiB of the dictionary window. Each page is allocated only when a byte in it
     * is first copied.
     */
    private val paginas = arrayOfNulls<ByteArray>((diccionario + PAGINA - 1) / PAGINA)
    private var estadoActual = ByteArray(0)
    private var actualEscrito = false
    private var inicioPunto = 0L

    /**
     * Set after an unexpected failure, so the next read restores a checkpoint instead of trusting
     * the decoder.
     */
    private var estropeado = false
    /**
     * repaso is where the last restore started. Bytes before it are missing from the ring and must
     * be put back by hand.
     */
    private var repaso = 0L
    private var validoDesde = 0L
    private var largoMapa = 0L

    /**
     * Farthest output decoded so far. Only decoding at this frontier cuts checkpoints or records
     * look-backs.
     */
    var masLejos = 0L
        private set

    init {
        nuevoPunto()
        // Look-backs are recorded only while the decoder is at or past masLejos, and only the part
        // before inicioPunto is kept. Replays after a restore therefore add nothing.
        dec.alMirarAtras = MiraAtras { pos, cuanto ->
            if (pos < inicioPunto && dec.salida >= masLejos) apuntar(pos, minOf(pos + cuanto, inicioPunto))
        }
    }

    // Copia del anillo a las páginas los bytes del diccionario que se leen hacia atrás.
    private fun apuntar(desde: Long, hasta: Long) {
        // Offsets are relative to the window start and clamped at 0. Example: with diccionario 1
        // MiB, inicioPunto 8 MiB and desde 7.5 MiB, i = 512 KiB.
        var i = (maxOf(desde, inicioPunto - diccionario) - (inicioPunto - diccionario)).toInt()
        val fin = (hasta - (inicioPunto - diccionario)).toInt()
        while (i < fin) {
            if (marcas[i]) {
                i++
                continue
            }
            // Takes the next run of unmarked bytes [i, j), so no byte is stored twice for one
            // checkpoint.
            var j = i + 1
            while (j < fin && !marcas[j]) j++
            marcas.set(i, j)
            nuevas.set(i, j)
            while (i < j) {
                val pag = i ushr 16
                var enP = i and 0xFFFF
                // A piece never crosses a page boundary, while its source in the ring may wrap
                // back to offset 0.
                val pedazo = minOf(j - i, PAGINA - enP)
                val pagina = paginas[pag] ?: ByteArray(PAGINA).also { paginas[pag] = it }
                var off = (((inicioPunto - diccionario) + i) % tamAnillo).toInt()
                var resto = pedazo
                while (resto > 0) {
                    val n = minOf(resto, tamAnillo - off)
                    System.arraycopy(dec.anillo, off, pagina, enP, n)
                    enP += n
                    resto -= n
                    off = 0
                }
                i += pedazo
            }
            i = j
        }
    }

    private fun avanzar(hasta: Long, seguir: () -> Boolean) {
        while (dec.listo < hasta && !dec.acabado) {
            if (!seguir()) throw Cancelado()
            // When replaying reaches a later checkpoint, decoding stops exactly there and that
            // checkpoint's saved bytes before repaso are put back. Bytes from repaso onward were
            // rebuilt by decoding, but earlier ones were never in the ring.
            val pto = puntos.firstOrNull { it.salida > dec.salida }
            if (pto != null && pto.salida <= hasta) {
                dec.sacar(pto.salida - dec.salida)
                for ((pos, trozo) in leerPunto(pto).second) {
                    if (pos < repaso) dec.ponerAtras(pos, trozo, 0, minOf(trozo.size.toLong(), repaso - pos).toInt())
                }
                continue
            }
            val fin = puntos.last().salida
            // At the frontier the step is capped at fin + paso so a checkpoint can be cut there. A
            // destino at or behind salida still advances one page.
            var destino = if (dec.salida >= fin) minOf(hasta, fin + paso) else hasta
            if (destino <= dec.salida) destino = dec.salida + PAGINA
            dec.sacar(destino - dec.salida)
            if (dec.salida > masLejos) masLejos = dec.salida
            if (dec.salida >= fin + paso && dec.salida >= masLejos && !dec.acabado) nuevoPunto()
        }
        if (dec.salida > masLejos) masLejos = dec.salida
    }

    // Mientras el mapa pase del tope, quita uno de cada dos puntos intermedios y dobla el paso.
    private fun caber() {
        // Keeps the first and last checkpoints. Removing index i shifts the next one down, and i++
        // then skips it, so points 0..4 become 0, 2, 4.
        while (largoMapa > topeAhora() && puntos.size > 2) {
            var i = 1
            while (i < puntos.size - 1) {
                quitar(i)
                i++
            }
            pasoMin *= 2
            if (paso < pasoMin) paso = pasoMin
        }
    }

    private fun colocar(pos: Long, seguir: () -> Boolean) {
        // Restoring is needed when the decoder is unusable, the target lies behind it, or the
        // target is more than 16 MiB ahead.
        if (estropeado || pos < dec.salida || pos - dec.salida > CERCA) {
            val i = puntos.indexOfLast { it.salida <= pos }
            // If the decoder is already past the best checkpoint, decoding on from where it stands
            // is no slower than a restore.
            if (!estropeado && pos >= dec.salida && dec.salida >= puntos[i].salida) return
            val pto = puntos[i]
            val (est, trozos) = leerPunto(pto)
            dec.volverDe(DataInputStream(ByteArrayInputStream(est)))
            for ((pos2, trozo) in trozos) dec.ponerAtras(pos2, trozo)
            repaso = pto.salida
            validoDesde = pto.salida
            estropeado = false
            if (!seguir()) throw Cancelado()
        }
    }

    /**
     * Unsigned varint: 7 low bits first, with the high bit meaning more bytes follow. For example,
     * 300 becomes 0xAC, 0x02.
     */
    private fun DataOutputStream.corto(v: Int) {
        var x = v
        while (x >= 128) {
            writeByte(x and 0x7F or 0x80)
            x = x ushr 7
        }
        writeByte(x)
    }

    private fun DataInputStream.corto(): Int {
        var v = 0
        var s = 0
        while (true) {
            val b = readUnsignedByte()
            v = v or ((b and 0x7F) shl s)
            if (b < 128) break
            s += 7
        }
        return v
    }

    /**
     * Moves the pending snapshot (only once) and any newly marked bytes into the last checkpoint,
     * keeping bytes and largoMapa in step.
     */
    private fun escribirActual() {
        val pto = puntos.last()
        if (!actualEscrito) {
            pto.estado = estadoActual
            pto.bytes += estadoActual.size
            largoMapa += estadoActual.size
            actualEscrito = true
        }
        if (!nuevas.isEmpty) {
            val trozo = tramosDe(nuevas)
            pto.trozos.add(trozo)
            pto.bytes += trozo.size
            largoMapa += trozo.size
            nuevas.clear()
        }
    }

    /**
     * Joins overlapping or touching runs after sorting, and earlier bytes win on overlap. Example:
     * 4 bytes at 0 and 4 bytes at 2 give 6 bytes at 0.
     */
    private fun juntar(lista: List<Pair<Long, ByteArray>>): List<Pair<Long, ByteArray>> {
        val res = ArrayList<Pair<Long, ByteArray>>()
        var ini = -1L
        var fin = -1L
        var mem = ByteArrayOutputStream()
        for ((pos, trozo) in lista.sortedBy { it.first }) {
            if (ini < 0 || pos > fin) {
                if (ini >= 0) res.add(ini to mem.toByteArray())
                ini = pos
                fin = pos + trozo.size
                mem = ByteArrayOutputStream(trozo.size)
                mem.write(trozo)
            } else if (pos + trozo.size > fin) {
                mem.write(trozo, (fin - pos).toInt(), (pos + trozo.size - fin).toInt())
                fin = pos + trozo.size
            }
        }
        if (ini >= 0) res.add(ini to mem.toByteArray())
        return res
    }

    /**
     * For the last checkpoint, also includes the snapshot and marks not yet written, so it can be
     * restored while still open. Fails once cerrar has dropped the data.
     */
    private fun leerPunto(pto: Punto): Pair<ByteArray, List<Pair<Long, ByteArray>>> {
        val lista = ArrayList<Pair<Long, ByteArray>>()
        for (trozo in pto.trozos) leerTramos(DataInputStream(ByteArrayInputStream(trozo)), lista)
        var est = pto.estado
        if (pto == puntos.last()) {
            if (!actualEscrito) est = estadoActual
            if (!nuevas.isEmpty) leerTramos(DataInputStream(ByteArrayInputStream(tramosDe(nuevas))), lista)
        }
        if (est == null) error("el mapa del comprimido está mal")
        return est to lista
    }

    // Formato: base (long), marca de vacío (int) y pares (salto, largo) en varint con sus bytes, hasta largo 0.
    private fun leerTramos(ent: DataInputStream, lista: MutableList<Pair<Long, ByteArray>>) {
        val base = ent.readLong()
        // salto is counted from the end of the previous run.
        if (ent.readInt() == 0) return
        var pos = 0L
        while (true) {
            val salto = ent.corto()
            val largo = ent.corto()
            if (largo == 0) break
            pos += salto
            val trozo = ByteArray(largo)
            ent.readFully(trozo)
            lista.add(base + pos to trozo)
            pos += largo
        }
    }

    private fun nuevoPunto() {
        if (puntos.isNotEmpty()) {
            escribirActual()
            if (conMapa) {
                // The step doubles when the map exceeds 5% of the output decoded so far and halves
                // below a third of that. Example: at 200 MiB decoded, the bound is 10 MiB.
                if (largoMapa > masLejos * MAPA_PROPORCION && paso < PASO_MAX) paso *= 2
                else if (largoMapa < masLejos * MAPA_PROPORCION / 3 && paso > pasoMin) paso /= 2
                caber()
            }
        }
        val salida = dec.salida
        val vaciar = ByteArrayOutputStream()
        dec.guardarEn(DataOutputStream(vaciar))
        estadoActual = vaciar.toByteArray()
        puntos.add(Punto(salida))
        inicioPunto = salida
        // Marks are relative to the new window start, so the old ones no longer apply.
        marcas.clear()
        nuevas.clear()
        actualEscrito = false
        // The byte just before the checkpoint, and the region from pendienteDesde onward, are
        // stored at once without waiting for a look-back.
        if (salida > 0) apuntar(salida - 1, salida)
        val pd = dec.pendienteDesde
        if (pd != null && pd < salida) apuntar(pd, salida)
        if (masLejos < salida) masLejos = salida
    }

    // Quita el punto i y pasa al anterior los tramos que quedan antes de su salida.
    private fun quitar(i: Int) {
        val antes = puntos[i - 1]
        val pto = puntos[i]
        val lista = ArrayList<Pair<Long, ByteArray>>()
        for ((pos, trozo) in leerPunto(pto).second) {
            // Runs at or after the previous checkpoint are rebuilt by decoding from it, so they
            // are dropped. Runs that straddle its start are cut at antes.salida.
            if (pos >= antes.salida) continue
            if (pos + trozo.size <= antes.salida) lista.add(pos to trozo)
            else lista.add(pos to Arrays.copyOf(trozo, (antes.salida - pos).toInt()))
        }
        largoMapa -= pto.bytes
        puntos.removeAt(i)
        if (lista.isEmpty()) return
        val todos = leerPunto(antes).second + lista
        val tras = tramosDeLista(juntar(todos))
        largoMapa += tras.size + (antes.estado?.size ?: 0) - antes.bytes
        antes.trozos.clear()
        antes.trozos.add(tras)
        antes.bytes = tras.size + (antes.estado?.size ?: 0).toLong()
    }

    private fun topeAhora(): Long {
        // With no fixed limit, the cap is a quarter of the map plus the smaller of free heap and
        // free device space, clamped to 64–512 MiB. Example: a 10 MiB map with 300 MiB of free
        // heap gives 77.5 MiB.
        mapaMax?.let { return it }
        val runtime = Runtime.getRuntime()
        val espacio = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val disco = try { libreDelAparato() } catch (e: Exception) { 0L }
        val queda = minOf(espacio, disco)
        return ((largoMapa + maxOf(0L, queda)) / 4).coerceIn(MAPA_MAX, MAPA_MAX_GRANDE)
    }

    private fun tramosDe(marcas: BitSet): ByteArray {
        val trozo = ByteArrayOutputStream(marcas.cardinality() + 64)
        val ent = DataOutputStream(trozo)
        // Uses the window start as base. Pages for every set bit exist because apuntar created
        // them.
        ent.writeLong(inicioPunto - diccionario)
        ent.writeInt(if (marcas.cardinality() == 0) 0 else -1)
        var i = marcas.nextSetBit(0)
        var ya = 0
        while (i >= 0) {
            val j = marcas.nextClearBit(i)
            ent.corto(i - ya)
            ent.corto(j - i)
            var k = i
            while (k < j) {
                val enP = k and 0xFFFF
                val pedazo = minOf(j - k, PAGINA - enP)
                ent.write(paginas[k ushr 16]!!, enP, pedazo)
                k += pedazo
            }
            ya = j
            i = marcas.nextSetBit(j)
        }
        ent.corto(0)
        ent.corto(0)
        return trozo.toByteArray()
    }

    private fun tramosDeLista(lista: List<Pair<Long, ByteArray>>): ByteArray {
        // Expects the list sorted and without overlaps, as juntar returns it.
        var ya = lista.firstOrNull()?.first ?: 0L
        val res = ByteArrayOutputStream(lista.sumOf { it.second.size } + 16 + lista.size * 4)
        val ent = DataOutputStream(res)
        ent.writeLong(ya)
        ent.writeInt(if (lista.isEmpty()) 0 else -1)
        for ((pos, trozo) in lista) {
            ent.corto((pos - ya).toInt())
            ent.corto(trozo.size)
            ent.write(trozo)
            ya = pos + trozo.size
        }
        ent.corto(0)
        ent.corto(0)
        return res.toByteArray()
    }

    fun cerrar() {
        // After this call, restoring any checkpoint fails in leerPunto.
        synchronized(this) {
            lector.cerrar()
            hilos.shutdownNow()
            for (pto in puntos) {
                pto.estado = null
                pto.trozos.clear()
            }
            largoMapa = 0
            marcas.clear()
            nuevas.clear()
            Arrays.fill(paginas, null)
        }
    }

    val tamanoMapa: Long get() = largoMapa

    /**
     * Returns the count copied to dest at destPos, which can be less than cuanto because each call
     * decodes at most 2 MiB past the start. dest's own position is left unchanged.
     */
    fun leer(posicion: Long, cuanto: Int, dest: ByteBuffer, destPos: Int, seguir: () -> Boolean): Int {
        synchronized(this) {
            if (posicion >= tamano || cuanto <= 0) throw NoAdelantar("pasado el final")
            val desde = comprimido.saltar + posicion
            val topeD = minOf(cuanto + desde, comprimido.saltar + tamano)
            try {
                // The ring holds only the last tamAnillo decoded bytes, and after a restore it
                // holds nothing before validoDesde.
                if (estropeado || desde < maxOf(validoDesde, dec.salida - tamAnillo + 1) || desde >= dec.listo) {
                    if (desde > masLejos + adelanteMax) {
                        throw NoAdelantar("En un comprimido de verdad no se puede adelantar más allá de lo ya visto.")
                    }
                    colocar(desde, seguir)
                }
                avanzar(minOf(topeD, desde + LOTE), seguir)
            } catch (e: Exception) {
                // Cancellations and refused jumps leave the decoder intact. Any other failure
                // forces a restore on the next read.
                if (e !is NoAdelantar && e !is Cancelado) estropeado = true
                throw e
            }
            val tope = minOf(topeD, dec.listo)
            val anillo = dest.duplicate()
            anillo.position(destPos)
            var p = desde
            while (p < tope) {
                val off = (p % tamAnillo).toInt()
                val n = minOf(tope - p, (tamAnillo - off).toLong()).toInt()
                anillo.put(dec.anillo, off, n)
                p += n
            }
            // Lays the buffers reported by parches over the ring copy, clipped to [desde, tope).
            dec.parches(desde, tope) { posA, buf ->
                val a = maxOf(posA, desde)
                val b = minOf(posA + buf.size, tope)
                if (a < b) {
                    anillo.position(destPos + (a - desde).toInt())
                    anillo.put(buf, (a - posA).toInt(), (b - a).toInt())
                }
            }
            return (tope - desde).toInt()
        }
    }

    companion object {
        const val PASO = 8L shl 20
        const val PASO_MAX = PASO * 4
        const val ADELANTE_MAX = 600L shl 20
        const val MAPA_MAX = 64L shl 20
        const val MAPA_MAX_GRANDE = MAPA_MAX * 8
        const val MAPA_PROPORCION = 0.05

        /**
         * Query for free device space. It can be replaced from any thread, and the default makes
         * only free heap count.
         */
        @Volatile var libreDelAparato: () -> Long = { Long.MAX_VALUE }

        private const val HILOS = 6
        private const val ADELANTE_BLOQUES = 6

        private const val PAGINA = 1 shl 16
        private const val CERCA = 1L shl 24
        private const val LOTE = 1L shl 21
    }
}
