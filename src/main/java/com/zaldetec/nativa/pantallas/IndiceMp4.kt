package com.zaldetec.nativa.pantallas

import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Indexado de MP4 leyendo solo el moov: pistas, muestras clave y subtítulos tx3g.
 *
 * Devuelve null para todo lo que no sabe leer.
 */
object IndiceMp4 {

    /** Tabla del moov que no cabe en su caja o que declara demasiadas muestras. */
    class Rota(msg: String) : Exception(msg)

    /** Una pista del moov ya resuelta: tiempos en µs y posición en el .mp4 de
     * cada muestra. */
    class Pista(
        val tipo: String,                 // handler de hdlr: "vide", "sbtl", "text"…
        val escala: Long,
        val idioma: String,
        val formato: String,              // código de stsd, p. ej. tx3g
        val tiempos: LongArray,
        val duraciones: LongArray,
        val claves: IntArray?,           // índices 0-based de muestras clave; null = todas son clave
        val posiciones: LongArray,        // byte absoluto de cada muestra
        val tamanos: IntArray
    )

    class Caja(val tipo: String, val datos: Int, val fin: Int)

    /** Tope de muestras por pista: un moov roto no puede forzar arrays enormes. */
    private const val MAX_MUESTRAS = 3_000_000L

    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xff) shl 24) or ((b[o + 1].toLong() and 0xff) shl 16) or
            ((b[o + 2].toLong() and 0xff) shl 8) or (b[o + 3].toLong() and 0xff)

    private fun u64(b: ByteArray, o: Int): Long = (u32(b, o) shl 32) or u32(b, o + 4)

    private fun cajas(b: ByteArray, inicio: Int, fin: Int): List<Caja> {
        val lista = ArrayList<Caja>()
        var o = inicio
        while (o + 8 <= fin) {
            var tam = u32(b, o)
            val tipo = String(b, o + 4, 4, Charsets.ISO_8859_1)
            var cab = 8
            if (tam == 1L) { tam = u64(b, o + 8); cab = 16 }
            // Size 0 means the box runs to the end of the parent.
            if (tam == 0L) tam = (fin - o).toLong()   // 0 = la caja llega al final
            val hasta = o + tam
            // A box that overruns its parent, or is smaller than its own header, ends the scan;
            // the boxes before it are still returned.
            if (hasta > fin || tam < cab) return lista
            lista.add(Caja(tipo, o + cab, hasta.toInt()))
            o += tam.toInt()
        }
        return lista
    }

    private fun hijo(b: ByteArray, p: Caja?, tipo: String, iCaja: Int = 0): Caja? =
        p?.let { cajas(b, it.datos + iCaja, it.fin) }?.firstOrNull { it.tipo == tipo }

    private fun pista(b: ByteArray, trak: Caja, escalaPeli: Long): Pista? {
        val mdia = hijo(b, trak, "mdia") ?: return null
        val mdhd = hijo(b, mdia, "mdhd") ?: return null
        // Version 1 stores creation, modification and duration as 64-bit values, which moves
        // timescale from offset 12 to offset 20.
        val v1 = b[mdhd.datos].toInt() == 1
        val escala = u32(b, mdhd.datos + if (v1) 20 else 12)
        // idioma ISO-639-2 empaquetado en tres letras de 5 bits
        val idioma = (((b[mdhd.datos + (if (v1) 32 else 20)].toInt() and 0xff) shl 8) or
              (b[mdhd.datos + (if (v1) 32 else 20) + 1].toInt() and 0xff)).let { i ->
            if (i == 0 || i == 0x7fff) "und" else
                String(charArrayOf((0x60 + ((i shr 10) and 0x1f)).toChar(),
                    (0x60 + ((i shr 5) and 0x1f)).toChar(), (0x60 + (i and 0x1f)).toChar()))
        }
        val tipo = hijo(b, mdia, "hdlr")?.let { String(b, it.datos + 8, 4, Charsets.ISO_8859_1) }
            ?: return null
        val mdinf = hijo(b, mdia, "minf") ?: return null
        val stbl = hijo(b, mdinf, "stbl") ?: return null
        // Only the first sample entry's format is read, past version/flags, entry count and entry
        // size.
        val formato = hijo(b, stbl, "stsd")
            ?.let { String(b, it.datos + 12, 4, Charsets.ISO_8859_1) } ?: ""

        // stts: tiempo de decodificación acumulado y duración de cada muestra.
        val stts = hijo(b, stbl, "stts") ?: return null
        val deltas = ArrayList<Long>(); val cnts = ArrayList<Long>()
        val nStts = u32(b, stts.datos + 4).toInt()
        var t = 0L
        for (i in 0 until nStts) {
            val c = u32(b, stts.datos + 8 + i * 8).toInt()
            val d = u32(b, stts.datos + 12 + i * 8)
            // toInt() turns counts of 2^31 and above negative, so c < 0 also catches them, and the
            // cap applies to the total across all stts entries.
            if (c < 0 || deltas.size.toLong() + c > MAX_MUESTRAS) throw Rota("demasiadas muestras")
            for (j in 0 until c) { deltas.add(t); cnts.add(d); t += d }
        }
        val tiempos = LongArray(deltas.size) { deltas[it] }

        // ctts: desplazamiento de composición por muestra (con signo en la versión 1).
        hijo(b, stbl, "ctts")?.let { ctts ->
            val v = b[ctts.datos].toInt()
            var mi = 0
            for (i in 0 until u32(b, ctts.datos + 4).toInt()) {
                val c = u32(b, ctts.datos + 8 + i * 8).toInt()
                // Sign extension through toInt() lets version 1 offsets move a sample back in
                // time.
                val off = u32(b, ctts.datos + 12 + i * 8).let { o -> if (v == 1) o.toInt().toLong() else o }
                // ctts entries past the stts sample count are ignored.
                for (j in 0 until minOf(c, tiempos.size - mi)) if (mi < tiempos.size) tiempos[mi++] += off
            }
        }

        // elst: las ediciones vacías (media_time -1) retrasan la pista en la escala
        // de la película; la primera no vacía fija el corte en la escala de la pista.
        var paso = 0L; var corte = 0L
        run elst@{
            val e = hijo(b, hijo(b, trak, "edts"), "elst") ?: return@elst
            val v = b[e.datos].toInt()
            var o = e.datos + 8
            for (i in 0 until u32(b, e.datos + 4).toInt()) {
                val dur = if (v == 1) u64(b, o) else u32(b, o)
                // In version 0, media_time is a signed 32-bit field, so toInt() turns 0xFFFFFFFF
                // into -1 and the empty-edit test below matches.
                val med = if (v == 1) u64(b, o + 8) else u32(b, o + 4).toInt().toLong()
                o += if (v == 1) 20 else 12
                // Only the first non-empty edit counts, and it ends the loop, so any later edits
                // are ignored.
                if (med != -1L) { corte = med; return@elst }
                paso += dur
            }
        }

        // Presentation time in µs: the track's decode time minus the cut, in the track scale, plus
        // the empty edits, in the movie scale. With escala 90000, tiempos 180000, corte 0, paso
        // 1000 and escalaPeli 1000, that gives 2_000_000 + 1_000_000 = 3_000_000 µs.
        val presentaciones = LongArray(tiempos.size) {
            val previo = paso * 1_000_000L / escalaPeli
            (tiempos[it] - corte) * 1_000_000L / escala + previo
        }
        // For example, 3003 at escala 90000 gives 33366 µs, with the remainder truncated.
        val duraciones = LongArray(tiempos.size) { cnts[it] * 1_000_000L / escala }

        // stss: índices 1-based de las muestras clave; sin stss, todas lo son.
        var claves: IntArray? = null
        hijo(b, stbl, "stss")?.let { stss ->
            val k = cuenta(u32(b, stss.datos + 4), stss, 8, 4)
            // Converts stss's 1-based indices to the 0-based ones Pista expects.
            claves = IntArray(k) { (u32(b, stss.datos + 8 + it * 4) - 1).toInt() }
        }

        // stsz: tamaño fijo en la cabecera o uno por muestra.
        val tam = hijo(b, stbl, "stsz")?.let { sz ->
            val porDefecto = u32(b, sz.datos + 4).toInt()
            // With a fixed size there is no per-sample table to check the count against, so only
            // MAX_MUESTRAS bounds it.
            val n = if (porDefecto != 0) u32(b, sz.datos + 8).let {
                if (it > MAX_MUESTRAS) throw Rota("demasiadas muestras") else it.toInt() }
                else cuenta(u32(b, sz.datos + 8), sz, 12, 4)
            IntArray(n) { if (porDefecto != 0) porDefecto else u32(b, sz.datos + 12 + it * 4).toInt() }
        } ?: IntArray(0)

        // stsc+stco: la posición de cada muestra es la de su chunk más los
        // tamaños de las muestras anteriores en él.
        val offs = hijo(b, stbl, "stco")?.let { c ->
            LongArray(cuenta(u32(b, c.datos + 4), c, 8, 4)) { u32(b, c.datos + 8 + it * 4) } }
            ?: hijo(b, stbl, "co64")?.let { c ->
                LongArray(cuenta(u32(b, c.datos + 4), c, 8, 8)) { u64(b, c.datos + 8 + it * 8) } }
            ?: LongArray(0)
        val posMuestra = LongArray(tam.size)
        hijo(b, stbl, "stsc")?.let { sc ->
            val n = u32(b, sc.datos + 4).toInt()
            var muestra = 0
            for (i in 0 until n) {
                val desde = u32(b, sc.datos + 8 + i * 12).toInt() - 1
                val porChunk = u32(b, sc.datos + 12 + i * 12).toInt()
                // A run of chunks ends where the next stsc entry starts; the last run goes on to
                // the final chunk.
                val hasta = if (i + 1 < n) u32(b, sc.datos + 8 + (i + 1) * 12).toInt() - 1
                    else offs.size
                for (chunk in desde until minOf(hasta, offs.size)) {
                    var pos = offs[chunk]
                    // Samples not covered by stsc or stco keep position 0.
                    for (k in 0 until minOf(porChunk, tam.size - muestra)) {
                        if (muestra >= tam.size) break
                        posMuestra[muestra++] = pos; pos += tam[muestra - 1]
                    }
                }
            }
        }

        return Pista(tipo, escala, idioma, formato, presentaciones, duraciones, claves,
            posMuestra, tam)
    }

    /**
     * Checks that the declared entry count fits in the box after its header. For example, fin -
     * datos = 48 with salto 8 and 4-byte entries gives a capacity of 10.
     */
    private fun cuenta(n: Long, caja: Caja, salto: Int, tamEntrada: Int): Int {
        val capacidad = (caja.fin - caja.datos - salto) / tamEntrada
        if (n < 0 || n > capacidad) throw Rota("tabla rota")
        return n.toInt()
    }

    private fun pistas(b: ByteArray, i: Int, fin: Int): List<Pista> {
        val cil = cajas(b, i, fin)
        val mvhd = cil.firstOrNull { it.tipo == "mvhd" }
        // Without mvhd, empty edits are converted with a scale of 1000.
        val escala = mvhd?.let { if (b[it.datos].toInt() == 1) u32(b, it.datos + 20) else u32(b, it.datos + 12) } ?: 1000L
        return cil.filter { it.tipo == "trak" }
            .mapNotNull { try { pista(b, it, escala) } catch (e: Exception) { null } }
    }

    /** Recorre las cajas de primer nivel hasta el moov y lo lee entero. */
    fun leer(lectura: (Long, Int) -> ByteArray, hasta: Long = Long.MAX_VALUE): List<Pista>? {
        var o = 0L
        var vueltas = 0
        while (o < hasta) {
            // Caps the number of top-level boxes visited at 64.
            if (vueltas++ >= 64) break
            var cab = 16
            // Sixteen bytes are enough to cover a 64-bit size header.
            val cabecera = try { lectura(o, 16) } catch (e: Exception) { return null }
            if (cabecera.size < 8) return null
            var tam = u32(cabecera, 0)
            val tipo = String(cabecera, 4, 4, Charsets.ISO_8859_1)
            if (tam == 1L) {
                if (cabecera.size < 16) return null
                tam = u64(cabecera, 8)
            } else cab = 8
            // la primera caja tiene que parecer un MP4
            if (vueltas == 1 && tipo !in listOf("ftyp", "moov", "free", "wide", "mdat", "skip")) return null
            if (tipo == "moov") {
                // The limit also keeps tam.toInt() positive.
                if (tam > 100_663_296L) return null   // 96 MiB
                val moov = lectura(o, tam.toInt())
                // Parsing starts after the moov header and stops at the bytes actually returned.
                return pistas(moov, cab, moov.size)
            }
            // A box that runs to the end of the file before moov leaves nowhere for moov to be.
            if (tam == 0L) return null
            if (tam < 8L) return null
            o += tam
        }
        return null
    }

    /** Los subtítulos tx3g del idioma pedido convertidos a SRT. */
    fun srt(lectura: (Long, Int) -> ByteArray, idioma: String, idx: Int, norm: (String) -> Any?,
            hilos: Int = 8): ByteArray? {
        val pistas = leer(lectura) ?: return null
        val ts = pistas.filter {
            (it.tipo == "sbtl" || it.tipo == "text") && it.formato == "tx3g" &&
                norm(it.idioma) == norm(idioma)
        }
        // If idx is out of range, the first matching track is used.
        val t = ts.getOrNull(idx) ?: ts.firstOrNull() ?: return null
        val s = Executors.newFixedThreadPool(hilos)
        try {
            val futuros = t.posiciones.indices.map { n ->
                s.submit(Callable<Triple<Long, Long, String>?> {
                    // A sample under 2 bytes cannot hold the 16-bit length.
                    if (t.tamanos[n] < 2) return@Callable null
                    // At most 64 KiB is read; longer text fails the check below and is dropped.
                    val pre = lectura(t.posiciones[n], minOf(t.tamanos[n], 0x10000))
                    // cada muestra tx3g empieza con la longitud del texto en 16 bits
                    val lon = ((pre[0].toInt() and 0xff) shl 8) or (pre[1].toInt() and 0xff)
                    if (lon <= 0 || lon + 2 > pre.size) return@Callable null
                    val texto = String(pre, 2, lon, Charsets.UTF_8).replace("\r\n", "\n").trim()
                    if (texto.isEmpty()) null
                    else Triple(t.tiempos[n], t.tiempos[n] + t.duraciones[n], texto)
                })
            }
            // Futures are read in submission order, so cues keep sample order; a failed or
            // timed-out sample is skipped.
            val cues = futuros.mapNotNull { try { it.get(60, TimeUnit.SECONDS) } catch (_: Exception) { null } }
            return if (cues.isNotEmpty()) IndiceMkv.aSrt(cues) else null
        } finally {
            // Interrupts any reads still pending, including when an exception was thrown.
            s.shutdownNow()
        }
    }

    /** Inicio → fin (µs) de cada subtítulo tx3g del idioma pedido. */
    fun finesSubs(pistas: List<Pista>, idioma: String, idx: Int, norm: (String) -> Any?): TreeMap<Long, Long>? {
        val ts = pistas.filter {
            (it.tipo == "sbtl" || it.tipo == "text") && it.formato == "tx3g" &&
                norm(it.idioma) == norm(idioma)
        }
        val t = ts.getOrNull(idx) ?: ts.firstOrNull() ?: return null
        val fines = TreeMap<Long, Long>()
        // Samples with the same start time overwrite each other, and the last one wins.
        for (n in t.tiempos.indices) fines[t.tiempos[n]] = t.tiempos[n] + t.duraciones[n]
        return fines
    }

    /** Los instantes de las muestras clave de la pista de vídeo; sin stss, los de
     * todas las muestras. Null si no hay al menos dos. */
    fun claves(pistas: List<Pista>): List<Long>? {
        val v = pistas.firstOrNull { it.tipo == "vide" } ?: return null
        // stss indices with no matching sample are dropped.
        val arriba = v.claves?.toList()?.mapNotNull { v.tiempos.getOrNull(it) } ?: v.tiempos.toList()
        // Sorted because composition offsets can take times out of decode order.
        return arriba.distinct().sorted().takeIf { it.size >= 2 }
    }

    fun claves(url: String): List<Long>? =
        pistas(url)?.let { claves(it) }

    fun pistas(url: String): List<Pista>? =
        try {
            leer(IndiceMkv.porHttp(url))
        } catch (e: Exception) {
            apuntar("Índice MP4: no (${e.javaClass.simpleName}: ${e.message})")
            null
        }

}
