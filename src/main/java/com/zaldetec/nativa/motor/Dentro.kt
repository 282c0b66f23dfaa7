/*
 * Finds where a video sits inside a file or a set of parts. queHay sniffs the first bytes, and for
 * a RAR, ZIP, 7z or ARJ the matching walker parses headers into Entrada values and hands each one
 * to a callback, which can stop the walk by returning true. Every read goes through a Ventana,
 * which clamps requests to the file size and tops up short reads, so the walkers only ask for a
 * byte range at an offset. elegir gathers what a walk reports and returns a Donde for the longest
 * video; deLasPartes first checks whether several parts are RAR or ARJ volumes and, if so, joins
 * only each volume's data stretch. Compressed entries carry a Comprimido, and principioDe decodes
 * one from memory, which the 7z walker uses for packed headers.
 */
package com.zaldetec.nativa.motor

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * Qué hay dentro de un archivo (o de sus partes): un vídeo tal cual, o un vídeo dentro de un
 * RAR (3 o 5, también partido en volúmenes), un ZIP, un 7z o un ARJ. Dice dónde empieza el vídeo y
 * cuánto mide; si va comprimido, da su [Comprimido] para [Descomprimido].
 */
object Dentro {

    /** Dónde está el vídeo: desde, cuánto, su nombre y formato si se saben, y su compresión si la lleva. */
    class Donde(val desde: Long, val largo: Long, val nombre: String?, val formato: String?, val comprimido: Comprimido?)

    /** Lo visto en unas partes: dónde está el vídeo dentro de los tramos de las partes puestos seguidos. */
    class Visto(val donde: Donde, val tramos: List<Pair<Long, Long>>)

    /** Los volúmenes de un RAR: el tramo del contenido en cada uno (si se leyeron todos), su nombre y su compresión. */
    class VolumenesRar(val tramos: List<Pair<Long, Long>>?, val nombre: String?, val comprimido: Comprimido?)

    /** Una entrada de un comprimido. */
    class Entrada(
        val nombre: String,
        val desde: Long,
        val largo: Long,
        val comprimido: Comprimido? = null,
        val partido: Boolean = false,
        val traba: String = "",
    )

    /** Lo que se puede leer de un archivo de [total] bytes. */
    class Ventana(val total: Long, private val leer: suspend (Long, Int) -> ByteArray) {
        /** Hasta [max] bytes desde [desde] (menos si se acaba). */
        suspend fun trozo(desde: Long, max: Int): ByteArray {
            // A request starting at or past the end, or asking for zero or fewer bytes, returns an
            // empty array without calling leer.
            if (desde >= total || max <= 0) return ByteArray(0)
            // Clamps the request to what remains: with total 1000, desde 990 and max 4096, n is
            // 10.
            val n = minOf(max.toLong(), total - desde).toInt()
            val primero = leer(desde, n)
            // A reader may return more than was asked; the surplus is cut off so callers never get
            // more than n bytes.
            if (primero.size >= n) return if (primero.size == n) primero else primero.copyOf(n)
            var out = primero
            // Short reads are topped up from where the last one stopped; an empty read ends the
            // loop, so the result can be shorter than n but the loop cannot spin on a stalled
            // reader.
            while (out.size < n) {
                val mas = leer(desde + out.size, n - out.size)
                if (mas.isEmpty()) break
                out += mas
            }
            return out
        }
    }

    /** El formato de vídeo según la extensión del nombre. */
    object PorNombre {
        /**
         * Lowercase extension mapped to a format name; several extensions share one name, such as
         * mts to m2ts and mpeg to mpg.
         */
        private val FORMATOS = mapOf(
            "mkv" to "mkv", "webm" to "webm", "mp4" to "mp4", "m4v" to "m4v", "mov" to "mov", "avi" to "avi",
            "ts" to "ts", "m2ts" to "m2ts", "mts" to "m2ts", "mpg" to "mpg", "mpeg" to "mpg", "wmv" to "wmv", "flv" to "flv",
        )

        /**
         * Takes the text after the last dot, or an empty string when there is none, so a name
         * without an extension maps to null; letter case is ignored.
         */
        fun formato(nombre: String): String? = FORMATOS[nombre.substringAfterLast('.', "").lowercase()]
    }

    /**
     * Fixed leading byte sequences that queHay and entradasRar compare against the start of the
     * content.
     */
    private val RAR3 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)
    private val RAR5 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)
    private val ZIP = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val SIETE = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)
    private val MKV = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
    private val ASF = byteArrayOf(0x30, 0x26, 0xB2.toByte(), 0x75)

    /**
     * True only when the array is long enough to hold m at offset en and every byte matches, so a
     * short array gives false instead of throwing.
     */
    private fun ByteArray.empieza(m: ByteArray, en: Int = 0) =
        size >= en + m.size && m.indices.all { this[en + it] == m[it] }

    /**
     * Qué es por sus primeros bytes: ("video", formato), ("comprimido", "RAR" | "ZIP" | "7z" | "ARJ")
     * o ("", "") si no se reconoce.
     */
    fun queHay(b: ByteArray): Pair<String, String> = when {
        // The first matching branch wins, and the archive checks come before the video checks.
        b.empieza(RAR3) || b.empieza(RAR5) -> "comprimido" to "RAR"
        b.empieza(ZIP) -> "comprimido" to "ZIP"
        b.empieza(SIETE) -> "comprimido" to "7z"
        b.size >= 2 && b[0] == 0x60.toByte() && b[1] == 0xEA.toByte() -> "comprimido" to "ARJ"
        b.empieza(MKV) -> "video" to "mkv"
        // Compares a four-character tag at offset 4 but still demands 12 bytes.
        b.size >= 12 && String(b, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "video" to "mp4"
        b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "AVI " -> "video" to "avi"
        // Needs the same byte at offsets 0, 188 and 376, one stride of 188 apart, so a single
        // chance match is not enough.
        b.size > 376 && b[0] == 0x47.toByte() && b[188] == 0x47.toByte() && b[376] == 0x47.toByte() -> "video" to "ts"
        // Same idea with a stride of 192 starting at offset 4, checking offsets 4 and 196.
        b.size > 196 && b[4] == 0x47.toByte() && b[196] == 0x47.toByte() -> "video" to "m2ts"
        b.size >= 4 && b[0] == 0.toByte() && b[1] == 0.toByte() && b[2] == 1.toByte() && b[3] == 0xBA.toByte() -> "video" to "mpg"
        b.size >= 3 && String(b, 0, 3, Charsets.ISO_8859_1) == "FLV" -> "video" to "flv"
        // Anything unmatched yields two empty strings, which dondeEn and deLasPartes treat as
        // content of unknown kind.
        b.empieza(ASF) -> "video" to "wmv"
        else -> "" to ""
    }

    /** Dónde está el vídeo en un archivo de [total] bytes que se lee con [leer]. */
    suspend fun dondeEsta(leer: suspend (Long, Int) -> ByteArray, total: Long): Donde = dondeEn(Ventana(total, leer))

    /**
     * Sniffs at most the first 4096 bytes. A video, or content of unknown kind, is returned as the
     * whole window from offset 0; each archive kind walks its own entries through elegir.
     */
    private suspend fun dondeEn(v: Ventana): Donde {
        val (cual, extra) = queHay(v.trozo(0, 4096))
        return when {
            cual == "video" -> Donde(0, v.total, null, extra, null)
            extra == "RAR" -> elegir(v, "RAR") { w, alVer -> entradasRar(w, alVer) }
            extra == "ZIP" -> elegir(v, "ZIP") { w, alVer -> entradasZip(w, alVer) }
            extra == "7z" -> elegir(v, "7z") { w, alVer -> entradas7z(w, alVer) }
            extra == "ARJ" -> elegir(v, "ARJ") { w, alVer -> entradasArj(w, alVer) }
            else -> Donde(0, v.total, null, null, null)
        }
    }

    /** Recorre las entradas y se queda con el vídeo mayor; si no lo hay, falla con la traba mayor. */
    private suspend fun elegir(
        v: Ventana, que: String,
        recorrer: suspend (Ventana, suspend (Entrada) -> Boolean) -> Unit,
    ): Donde {
        // Both lists start empty and are handed to the callback built for the walk; they are only
        // inspected after recorrer returns.
        val trabas = ArrayList<Pair<Long, String>>()
        val videos = ArrayList<Pair<Entrada, String>>()
        recorrer(v, DentroElegirAlVer1(trabas, v, que, videos))
        // The longest video wins whatever its position in the archive, so an entry of 900 MB beats
        // one of 700 MB. With no video, the message paired with the largest number is raised, or a
        // generic one naming the archive kind.
        val (e, formato) = videos.maxByOrNull { it.first.largo }
            ?: throw NoSePuedeVer(trabas.maxByOrNull { it.first }?.second ?: "no hay ningún vídeo dentro del $que")
        // A compressed entry gets desde 0 because its offsets refer to the decoded output, while
        // its place in the archive lives in the Comprimido; a stored entry keeps its byte offset
        // in the archive.
        return if (e.comprimido != null) Donde(0, e.largo, e.nombre, formato, e.comprimido)
        else Donde(e.desde, e.largo, e.nombre, formato, null)
    }

    /** Los primeros [n] bytes de lo que saca [c], con sus datos empaquetados a partir de [vivo]; vacío si no se puede. */
    fun principioDe(c: Comprimido, vivo: ByteArray, n: Int): ByteArray = try {
        // El lector pide bloques enteros desde antes de [c.desde]: lo de antes va a ceros y se descarta.
        val lector = LectorSeguido({ pos, cuanto ->
            ByteArray(cuanto) { k -> vivo.getOrElse((pos - c.desde + k).toInt()) { 0 } }
        }, c.desde, c.desde + vivo.size)
        // The decoder reads from the in-memory reader built above, so nothing beyond vivo is
        // consulted.
        val dec = Decodificador.de(c, lector)
        // Output is needed up to saltar plus n, but never past the whole output: with saltar 100,
        // n 50 and salidaTotal 120, the target is 120.
        val quiero = minOf(c.saltar + n, c.salidaTotal)
        // Pulls output in chunks until the target or the end is reached; a call that adds nothing
        // breaks the loop instead of repeating forever.
        while (dec.salida < quiero && !dec.acabado) {
            val antes = dec.salida
            dec.sacar(quiero - dec.salida)
            if (dec.salida == antes) break
        }
        val desde = c.saltar
        // Bytes available after saltar, limited to n and to the ring size, since older output has
        // been overwritten; a negative count clamps to 0. In the example above, 120 minus 100
        // gives 20 bytes.
        val largo = (minOf(dec.salida, quiero) - desde).toInt().coerceIn(0, minOf(n, dec.anillo.size))
        // Reads the ring at output position modulo the ring size, starting at saltar.
        ByteArray(largo) { dec.anillo[((desde + it) % dec.anillo.size).toInt()] }
    } catch (e: Exception) {
        // Any exception, including a damaged stream reported through fallo or an unknown method
        // from Decodificador.de, yields an empty array; the 7z caller then sees a size mismatch
        // and stops.
        ByteArray(0)
    }

    /* ===================== PARTES Y VOLÚMENES ===================== */

    /** Lo que hay en unas partes leídas por su posición total. */
    suspend fun deLasPartes(tamanos: List<Long>, leer: suspend (Long, Int) -> ByteArray): Visto {
        // Running sums of the part sizes: parts of 100, 200 and 50 give 0, 100, 300 and 350, so
        // part i starts at inicios[i] in the joined positions.
        val inicios = tamanos.runningFold(0L) { a, t -> a + t }
        return deLasPartes(tamanos) { i, pos, n -> leer(inicios[i] + pos, n) }
    }

    /**
     * Lo que hay en unas partes: si son volúmenes de un RAR o de un ARJ, el vídeo está en un tramo
     * de cada una; si no, las partes van seguidas enteras.
     */
    suspend fun deLasPartes(tamanos: List<Long>, leerParte: suspend (Int, Long, Int) -> ByteArray): Visto {
        // Up to 64 KiB of the first part for sniffing; with no parts it stays null and nothing is
        // treated as volumes.
        val primera = if (tamanos.isEmpty()) null else leerParte(0, 0L, minOf(65536L, tamanos[0]).toInt())
        // Default layout: every part contributes its whole length from its offset 0.
        var tramos: List<Pair<Long, Long>> = tamanos.map { 0L to it }
        var deVolumenes: String? = null
        // Only two or more parts can be volumes; a single part goes straight to the generic path.
        if (primera != null && tamanos.size > 1) {
            val que = queHay(primera).second
            val r = when (que) {
                "RAR" -> volumenesDeRar(tamanos, leerParte, true).tramos
                "ARJ" -> volumenesDeArj(tamanos, leerParte, primera)
                else -> null
            }
            // The volume layout is kept only when a stretch was found for every part; otherwise
            // the parts are joined whole.
            if (r != null && r.size == tamanos.size) { tramos = r; deVolumenes = que }
        }
        // The summed length of all stretches, held in a LongRef that is passed to the reader; the
        // Ventana takes the value it has at this point.
        val total = Ref.LongRef().apply { element = tramos.sumOf { it.second } }
        // Start of each stretch in the joined content: stretches of 500 and 300 give 0 and 500;
        // the final sum is dropped.
        val inicios = ArrayList(tramos.runningFold(0L) { a, t -> a + t.second }.dropLast(1))
        val leer = DentroDeLasPartesLeer1(primera, total, inicios, tramos, leerParte, deVolumenes)
        val v = Ventana(total.element, leer)
        // Without volumes, the joined content is sniffed and walked like a single file.
        val donde = if (deVolumenes == null) dondeEn(v) else {
            // Los tramos ya son el contenido: un vídeo tal cual o comprimido por el RAR/ARJ.
            val r = if (deVolumenes == "RAR") volumenesDeRar(tamanos, leerParte, false) else null
            // For ARJ the compression is rebuilt across all volumes by comprimidoArj; primera is
            // non-null here because the volume layout could only be accepted after it was read.
            val c = if (r != null) r.comprimido else comprimidoArj(tamanos, leerParte, primera!!, total.element)
            // Compressed: the Comprimido is rebuilt to start at 0 and span the whole joined
            // content, keeping the method, props and output sizes of the volume entry; the format
            // can only come from the entry name.
            if (c != null) Donde(0, c.largo, r?.nombre, r?.nombre?.let { PorNombre.formato(it) }, Comprimido(
                c.metodo, c.props, 0, total.element, c.salidaTotal, c.saltar, c.largo))
            else {
                // Stored: the joined content itself is sniffed, and a recognised video format
                // takes precedence over the one guessed from the name.
                val (cual, extra) = queHay(v.trozo(0, 4096))
                Donde(0, total.element, r?.nombre, if (cual == "video") extra else r?.nombre?.let { PorNombre.formato(it) }, null)
            }
        }
        // The stretches are returned with the answer, so offsets in the joined content can be
        // mapped back to the parts.
        return Visto(donde, tramos)
    }

    /** La cabeza (los primeros 64 KiB como mucho) del volumen [k]. */
    suspend fun volumenesDeRarCabeza(leerParte: suspend (Int, Long, Int) -> ByteArray, tamanos: List<Long>, k: Int): ByteArray =
        leerParte(k, 0L, minOf(65536L, tamanos[k]).toInt())

    /**
     * Los volúmenes de un RAR partido: de la primera cabeza sale la entrada (y si va comprimida o
     * con contraseña); con [todos], se leen las cabezas de los demás para el tramo de cada uno.
     */
    suspend fun volumenesDeRar(tamanos: List<Long>, leerParte: suspend (Int, Long, Int) -> ByteArray, todos: Boolean = false): VolumenesRar {
        // Handed to the entry callback; its element is read afterwards as the first volume's
        // entry.
        val primero = Ref.ObjectRef<Entrada?>()
        val v0 = Ventana(tamanos[0]) { pos, n -> leerParte(0, pos, n) }
        entradasRar(v0, DentroEntradaDeVolumenRar2(primero), todos)
        val e = primero.element ?: throw NoSePuedeVer("el RAR no trae ningún archivo")
        // A blocking message on the entry, such as a password, stops everything with that message.
        if (e.traba.isNotEmpty()) throw NoSePuedeVer(e.traba)
        val c = e.comprimido
        if (!todos) return VolumenesRar(null, e.nombre, c)
        val leidas = HashMap<Int, ByteArray>()
        // Volumes 1 onward still need their heads; the remaining indexes and the map are handed to
        // the concurrent reader.
        val faltan = Ref.ObjectRef<Iterable<Int>>().apply { element = 1 until tamanos.size }
        coroutineScope { DentroVolumenesDeRar4(faltan, leerParte, tamanos, leidas).invoke(this) }
        val tramos = ArrayList<Pair<Long, Long>>()
        // The first volume's stretch: start and packed length of the data when compressed,
        // otherwise the entry's own start and length.
        tramos += (c?.desde ?: e.desde) to (c?.empaquetado ?: e.largo)
        for (k in 1 until tamanos.size) {
            // A missing head or a volume without an entry drops the stretch list, but the name and
            // the compression are still returned.
            val cabeza = leidas[k] ?: return VolumenesRar(null, e.nombre, c)
            val otro = Ref.ObjectRef<Entrada?>()
            // Reads that fit inside the cached head are served from memory; anything past it goes
            // to leerParte.
            entradasRar(Ventana(tamanos[k]) { pos, n ->
                if (pos + n <= cabeza.size) cabeza.copyOfRange(pos.toInt(), (pos + n).toInt()) else leerParte(k, pos, n)
            }, DentroEntradaDeVolumenRar2(otro), true)
            val o = otro.element ?: return VolumenesRar(null, e.nombre, c)
            // Same rule as for the first volume: the packed stretch if compressed, else the
            // entry's own.
            tramos += (o.comprimido?.desde ?: o.desde) to (o.comprimido?.empaquetado ?: o.largo)
        }
        return VolumenesRar(tramos, e.nombre, c)
    }

    /** Los tramos de datos de cada volumen de un ARJ partido, o null si no lo es. */
    private suspend fun volumenesDeArj(tamanos: List<Long>, leerParte: suspend (Int, Long, Int) -> ByteArray, primera: ByteArray): List<Pair<Long, Long>>? {
        val cabezas = HashMap<Int, ByteArray>()
        // The first part's head is already in hand, so only the other parts are fetched.
        cabezas[0] = primera
        coroutineScope { DentroVolumenesDeArj2(tamanos, leerParte, cabezas).invoke(this) }
        // One stretch per part; a missing head, or a head without a file entry, makes the whole
        // result null through the non-local return.
        return tamanos.indices.map { k ->
            val cab = cabezas[k] ?: return null
            // The window is limited both to the cached head and to the part size, so parsing never
            // asks for bytes that were not fetched.
            val e = primeraArj(Ventana(minOf(tamanos[k], cab.size.toLong())) { pos, n ->
                cab.copyOfRange(pos.toInt(), minOf(cab.size, (pos + n).toInt()))
            }) ?: return null
            (e.comprimido?.desde ?: e.desde) to (e.comprimido?.empaquetado ?: e.largo)
        }
    }

    /** La compresión del vídeo de un ARJ partido, con sus trozos puestos seguidos; null si va tal cual. */
    private suspend fun comprimidoArj(tamanos: List<Long>, leerParte: suspend (Int, Long, Int) -> ByteArray, primera: ByteArray, total: Long): Comprimido? {
        // The first file entry of the first part; if it is not compressed the result is null,
        // meaning the volumes hold the video as is.
        val e = primeraArj(Ventana(minOf(tamanos[0], primera.size.toLong())) { pos, n ->
            primera.copyOfRange(pos.toInt(), minOf(primera.size, (pos + n).toInt()))
        }) ?: return null
        val c = e.comprimido ?: return null
        // The method byte sits at index 0 of the props that entradasArj builds for a compressed
        // entry.
        val metodo = c.props[0]
        val trozos = ArrayList<Pair<Long, Long>>()
        var real = 0L
        for (k in tamanos.indices) {
            // Later heads come through volumenesDeRarCabeza, which reads only the first 64 KiB of
            // part k and does nothing RAR specific.
            val cab = if (k == 0) primera else volumenesDeRarCabeza(leerParte, tamanos, k)
            val o = primeraArj(Ventana(minOf(tamanos[k], cab.size.toLong())) { pos, n ->
                cab.copyOfRange(pos.toInt(), minOf(cab.size, (pos + n).toInt()))
            })?.comprimido ?: return null
            // Each part adds its packed and unpacked sizes; a part whose first entry is not
            // compressed makes the whole result null.
            trozos += o.empaquetado to o.salidaTotal
            real += o.salidaTotal
        }
        // Props layout: the method byte, then 16 bytes per part holding packed and unpacked size
        // as little-endian 64-bit values. Two parts give 33 bytes, the second pair at offsets 17
        // and 25.
        val props = ByteArray(1 + 16 * trozos.size)
        props[0] = metodo
        trozos.forEachIndexed { i, (comp, r) -> le64(props, 1 + i * 16, comp); le64(props, 9 + i * 16, r) }
        // Spans the whole joined content from 0; output size and length both equal the summed
        // unpacked sizes.
        return Comprimido("arj", props, 0, total, real, 0, real)
    }

    /* ===================== RAR ===================== */

    /**
     * Las entradas de un RAR (3 o 5) hasta que [alVer] diga basta. Con [seguidas], también las que
     * vienen del volumen anterior.
     */
    private suspend fun entradasRar(v: Ventana, alVer: suspend (Entrada) -> Boolean, seguidas: Boolean = false) {
        // Eight bytes are enough to tell the RAR5 signature apart; anything else is parsed as
        // RAR3.
        val cab = v.trozo(0, 8)
        if (cab.empieza(RAR5)) entradasRar5(v, alVer, seguidas) else entradasRar3(v, alVer, seguidas)
    }

    private suspend fun entradasRar3(v: Ventana, alVer: suspend (Entrada) -> Boolean, seguidas: Boolean) {
        // Headers start right after the 7-byte signature.
        var p = 7L
        // Each round needs at least the 7-byte base header; a header claiming fewer than 7 bytes
        // ends the walk.
        while (p + 7 <= v.total) {
            val h = v.trozo(p, 4096)
            if (h.size < 7) return
            // Little-endian base fields: type at 2, flags at 3, header size at 5.
            val tipo = h.u8(2)
            val flags = h.u16(3)
            val tam = h.u16(5)
            if (tam < 7) return
            // Size of the data following the header, read when flag 0x8000 is set or for type
            // 0x74; other blocks count as having none.
            var datos = if (flags and 0x8000 != 0 || tipo == 0x74) h.u32(7) else 0L
            when (tipo) {
                // Type 0x73 with flag 0x0080 reports one blocking entry over the whole file and
                // ends the walk.
                0x73 -> if (flags and 0x0080 != 0) { alVer(Entrada("", p, v.total, traba = "el RAR va cifrado: lleva contraseña")); return }
                0x74 -> {
                    // The fixed file fields up to the name need 32 bytes.
                    if (h.size < 32) return
                    val unp = h.u32(11)
                    val metodo = h.u8(25)
                    val largoNombre = h.u16(26)
                    var i = 32
                    var empaquetado = datos
                    var real = unp
                    // Flag 0x100 adds high 32-bit halves for the packed and unpacked sizes and
                    // moves the name 8 bytes later: high half 1 and low half 16 give 4294967312.
                    if (flags and 0x100 != 0) { empaquetado += h.u32(32) shl 32; real += h.u32(36) shl 32; i += 8 }
                    // The step to the next header uses the full 64-bit packed size.
                    datos = empaquetado
                    // The name is cut at the buffer end and at the first NUL.
                    val nombre = String(h, i, minOf(largoNombre, h.size - i), Charsets.UTF_8).substringBefore('\u0000')
                    // Only all three bits of the 0xE0 mask together mark a directory, which is
                    // skipped.
                    val dir = flags and 0xE0 == 0xE0
                    val inicio = p + tam
                    // Entries continued from an earlier volume (flag 0x01) are taken only when
                    // seguidas is set.
                    if (!dir && (seguidas || flags and 0x01 == 0)) {
                        val e = when {
                            flags and 0x04 != 0 -> Entrada(nombre, inicio, real, traba = "el RAR lleva contraseña")
                            // Stored: a continued entry's length is the packed piece in this
                            // volume; partido is set when flag 0x02 says it goes on in the next
                            // volume and this piece is shorter than the whole.
                            metodo == 0x30 -> Entrada(nombre, inicio, if (seguidas) empaquetado else real, partido = flags and 0x02 != 0 && !seguidas && empaquetado < real)
                            else -> {
                                // Dictionary is 64 KiB doubled per step of flag bits 5 to 7: value
                                // 3 gives 512 KiB. It travels as 8 big-endian bytes in the props.
                                val dic = 65536L shl ((flags shr 5) and 7)
                                // Flag 0x10 adds a blocking message for solid compression while
                                // still carrying the Comprimido.
                                Entrada(nombre, inicio, real, Comprimido("rar3", be64(dic), inicio, empaquetado, real, 0, real),
                                    traba = if (flags and 0x10 != 0) "el RAR va comprimido en sólido" else "")
                            }
                        }
                        // The callback returning true stops the walk at once.
                        if (alVer(e)) return
                    }
                }
                // Type 0x7B ends the walk.
                0x7B -> return
            }
            // Next header is this one's size plus its data; tam is at least 7 here, so the walk
            // always moves forward.
            p += tam + datos
        }
    }

    private suspend fun entradasRar5(v: Ventana, alVer: suspend (Entrada) -> Boolean, seguidas: Boolean) {
        // Headers start right after the 8-byte signature.
        var p = 8L
        while (p + 7 <= v.total) {
            val h = v.trozo(p, 4096)
            if (h.size < 7) return
            // Fields start at offset 4: header size, type, flags, then the extra size and the data
            // size only when flag bits 1 and 2 are set.
            val lector = Vint(h, 4)
            val tamCab = lector.leer()
            val inicioCab = lector.i
            val tipo = lector.leer().toInt()
            val flags = lector.leer()
            val extra = if (flags and 1L != 0L) lector.leer() else 0L
            val datos = if (flags and 2L != 0L) lector.leer() else 0L
            // The header size counts from just after its own vint, so the header ends at p plus
            // that position plus the size.
            val finCab = p + inicioCab + tamCab
            when (tipo) {
                // Type 4 reports one blocking entry over the whole file and ends the walk; type 5
                // ends it without reporting.
                4 -> { alVer(Entrada("", p, v.total, traba = "el RAR va cifrado: lleva contraseña")); return }
                5 -> return
                2 -> {
                    // File fields in order: file flags, unpacked size, attributes, optional 4-byte
                    // fields for file flags 2 and 4, compression info, a field read and dropped,
                    // then the name length and name.
                    val fflags = lector.leer()
                    val real = lector.leer()
                    lector.leer() // atributos
                    if (fflags and 2L != 0L) lector.i += 4
                    if (fflags and 4L != 0L) lector.i += 4
                    val comp = lector.leer()
                    lector.leer() // sistema
                    val largoNombre = lector.leer().toInt()
                    // The name is clamped to the bytes in the buffer, while the cursor still moves
                    // by the full declared length.
                    val nombre = String(h, lector.i, minOf(largoNombre, maxOf(0, h.size - lector.i)), Charsets.UTF_8)
                    lector.i += largoNombre
                    // En la zona extra, el registro 1 es el cifrado del archivo.
                    var cifrado = false
                    val finExtra = lector.i + extra.toInt()
                    // Each extra record is a size vint counted from after itself, then a type
                    // vint; the loop also stops at the buffer end.
                    while (lector.i < finExtra && lector.i < h.size) {
                        val tamReg = lector.leer().toInt()
                        val inicioReg = lector.i
                        if (lector.leer() == 1L) cifrado = true
                        // Jumps to the next record by its declared size, whatever was read inside
                        // it.
                        lector.i = inicioReg + tamReg
                    }
                    val dir = fflags and 1L != 0L
                    // Header flag 0x08 marks data continued from an earlier volume.
                    val antes = flags and 0x08L != 0L
                    // Method is bits 7 to 9 of the compression info; 0 means stored.
                    val metodo = ((comp shr 7) and 7).toInt()
                    if (!dir && (seguidas || !antes)) {
                        val e = when {
                            cifrado -> Entrada(nombre, finCab, real, traba = "el RAR lleva contraseña")
                            // Stored: partido is set when flag 0x10 says the data goes on in the
                            // next volume and this piece is shorter than the whole.
                            metodo == 0 -> Entrada(nombre, finCab, if (seguidas) datos else real, partido = flags and 0x10L != 0L && !seguidas && datos < real)
                            else -> {
                                // Dictionary is 128 KiB shifted by bits 10 to 13 of the
                                // compression info: value 2 gives 512 KiB.
                                val dic = (128L * 1024) shl ((comp shr 10) and 15).toInt()
                                // Props are the dictionary as 8 big-endian bytes plus the low 6
                                // bits of the compression info as a ninth byte, which
                                // Decodificador.de reads at index 8.
                                val props = be64(dic) + byteArrayOf((comp and 0x3F).toByte())
                                // Bit 0x40 of the compression info adds a blocking message for
                                // solid compression.
                                Entrada(nombre, finCab, real, Comprimido("rar5", props, finCab, datos, real, 0, real),
                                    traba = if (comp and 0x40L != 0L) "el RAR va comprimido en sólido" else "")
                            }
                        }
                        if (alVer(e)) return
                    }
                }
            }
            // The next header starts after this header's data.
            p = finCab + datos
        }
    }

    /** Enteros de tamaño variable de RAR5. */
    private class Vint(val b: ByteArray, var i: Int) {
        /**
         * Little-endian base 128: each byte gives its low 7 bits and its top bit says another
         * follows. Bytes 0x96 0x01 give 22 + 128 = 150. Stops at the buffer end or after 64 bits,
         * returning a partial value instead of throwing.
         */
        fun leer(): Long {
            var v = 0L
            var s = 0
            while (i < b.size && s < 64) {
                val x = b[i++].toInt() and 0xFF
                v = v or ((x and 0x7F).toLong() shl s)
                if (x and 0x80 == 0) break
                s += 7
            }
            return v
        }
    }

    /* ===================== ZIP ===================== */

    private suspend fun entradasZip(v: Ventana, alVer: suspend (Entrada) -> Boolean) {
        // El directorio central dice la verdad de los tamaños; sin él, las cabeceras locales.
        val colaLargo = minOf(v.total, 65536L + 22).toInt()
        // Reads the tail of the file, at most 65536 + 22 bytes.
        val cola = v.trozo(v.total - colaLargo, colaLargo)
        var fin = -1
        // Scans backwards from the last position where 22 bytes fit, so the match closest to the
        // end wins.
        for (i in cola.size - 22 downTo 0) if (cola.u32(i) == 0x06054b50L) { fin = i; break }
        // Without that record, the walk falls back to local headers read from the start.
        if (fin < 0) { entradasZipLocales(v, alVer); return }
        // Entry count, directory size and directory offset, read as 16- and 32-bit values.
        var cuantas = cola.u16(fin + 10).toLong()
        var tamDir = cola.u32(fin + 12)
        var dir = cola.u32(fin + 16)
        // A record 20 bytes earlier with its own signature gives, through a 64-bit offset, a
        // larger record whose 64-bit count, size and offset replace the short ones.
        if (fin >= 20 && cola.u32(fin - 20) == 0x07064b50L) {
            val z = v.trozo(cola.u64(fin - 12), 56)
            if (z.size >= 56 && z.u32(0) == 0x06064b50L) { cuantas = z.u64(32); tamDir = z.u64(40); dir = z.u64(48) }
        }
        // The directory read is capped at 16 MiB; records beyond what was read end the walk.
        val d = v.trozo(dir, minOf(tamDir, 16L shl 20).toInt())
        var i = 0
        repeat(cuantas.toInt()) {
            // A truncated or mismatched record returns from entradasZip itself, not only from the
            // repeat.
            if (i + 46 > d.size || d.u32(i) != 0x02014b50L) return
            val flags = d.u16(i + 8)
            val metodo = d.u16(i + 10)
            var comp = d.u32(i + 20)
            var real = d.u32(i + 24)
            // Lengths of the name, the extra field and the comment that follow the 46 fixed bytes.
            val n = d.u16(i + 28); val x = d.u16(i + 30); val k = d.u16(i + 32)
            var local = d.u32(i + 42)
            val nombre = String(d, i + 46, n, Charsets.UTF_8)
            var j = i + 46 + n
            // Walks the extra fields; id 1 holds 64-bit values that replace, in this order, each
            // field set to 0xFFFFFFFF: unpacked size, packed size, then local offset.
            while (j + 4 <= i + 46 + n + x) {
                val id = d.u16(j); val tam = d.u16(j + 2)
                if (id == 1) {
                    var q = j + 4
                    if (real == 0xFFFFFFFFL) { real = d.u64(q); q += 8 }
                    if (comp == 0xFFFFFFFFL) { comp = d.u64(q); q += 8 }
                    if (local == 0xFFFFFFFFL) { local = d.u64(q) }
                }
                j += 4 + tam
            }
            // Moves past the fixed part, name, extra field and comment to the next record.
            i += 46 + n + x + k
            // Names ending in a slash are directories and are skipped.
            if (nombre.endsWith("/")) return@repeat
            val lh = v.trozo(local, 30)
            if (lh.size < 30 || lh.u32(0) != 0x04034b50L) return@repeat
            // Data starts after the 30-byte local header and its own name and extra field, whose
            // lengths can differ from the directory's.
            val inicio = local + 30 + lh.u16(26) + lh.u16(28)
            // The callback returning true stops the walk.
            if (alVer(entradaZip(v, nombre, flags, metodo, inicio, comp, real))) return
        }
    }

    private suspend fun entradasZipLocales(v: Ventana, alVer: suspend (Entrada) -> Boolean) {
        var p = 0L
        // Walks local headers back to back from offset 0; a signature mismatch ends the walk.
        while (p + 30 <= v.total) {
            val h = v.trozo(p, 30)
            if (h.size < 30 || h.u32(0) != 0x04034b50L) return
            val n = h.u16(26); val x = h.u16(28)
            val nombre = String(v.trozo(p + 30, n), Charsets.UTF_8)
            val inicio = p + 30 + n + x
            val comp = h.u32(18)
            // Flags at 6, method at 8, packed size at 18 and unpacked size at 22 of the local
            // header.
            if (alVer(entradaZip(v, nombre, h.u16(6), h.u16(8), inicio, comp, h.u32(22)))) return
            // With flag 8 set and a packed size of 0, the next header cannot be located, so the
            // walk ends.
            if (h.u16(6) and 8 != 0 && comp == 0L) return
            // The next local header follows the packed data.
            p = inicio + comp
        }
    }

    private suspend fun entradaZip(v: Ventana, nombre: String, flags: Int, metodo: Int, inicio: Long, comp: Long, real: Long): Entrada = when {
        // Flag bit 1 gives a password block; method 0 is stored, 8 is deflate over the packed
        // bytes, 14 is LZMA, anything else is blocked.
        flags and 1 != 0 -> Entrada(nombre, inicio, real, traba = "el ZIP lleva contraseña")
        metodo == 0 -> Entrada(nombre, inicio, real)
        metodo == 8 -> Entrada(nombre, inicio, real, Comprimido("deflate", ByteArray(0), inicio, comp, real, 0, real))
        metodo == 14 -> {
            // LZMA en ZIP: 2 bytes de versión, 2 del tamaño de las propiedades y las propiedades.
            val h = v.trozo(inicio, 9)
            // Properties length from bytes 2 and 3, or 5 when fewer than 4 bytes could be read.
            val largoProps = if (h.size >= 4) h.u16(2) else 5
            val props = v.trozo(inicio + 4, largoProps)
            // The LZMA stream starts after the 4-byte prefix and the properties, and its packed
            // size shrinks by the same amount: with 5 bytes of properties and comp 1000, 991 bytes
            // remain.
            Entrada(nombre, inicio, real, Comprimido("lzma", props, inicio + 4 + largoProps, comp - 4 - largoProps, real, 0, real))
        }
        else -> Entrada(nombre, inicio, real, traba = "el ZIP va comprimido con un método que no sé leer ($metodo)")
    }

    /* ===================== 7z ===================== */

    private class Carpeta(val coders: List<Pair<ByteArray, ByteArray>>, val desempaquetado: Long, val complejo: Boolean, val paquetes: Int)

    /** Una información de flujos: dónde empiezan los paquetes y sus tamaños, las carpetas y sus subcorrientes. */
    private class Flujos(val paquetes: Pair<Long, List<Long>>, val carpetas: List<Carpeta>,
                         val porCarpeta: List<Int>, val tamanos: List<Long>)

    /**
     * A cursor over a header buffer; every read advances i and throws once past the end.
     */
    private class Leer7z(val b: ByteArray, var i: Int = 0) {
        fun byte(): Int = b[i++].toInt() and 0xFF
        /** Número de 7z: el primer byte dice cuántos bytes más lleva. */
        fun numero(): Long {
            // Leading one bits of the first byte, from the top, count the extra little-endian
            // bytes; the first zero bit stops them and the remaining low bits become the top part.
            // 0x81 0x23 gives 0x23 plus 1 shifted by 8, which is 291.
            val primero = byte()
            var mascara = 0x80
            var v = 0L
            for (k in 0 until 8) {
                if (primero and mascara == 0) {
                    val alto = (primero and (mascara - 1)).toLong()
                    return v or (alto shl (8 * k))
                }
                v = v or (byte().toLong() shl (8 * k))
                mascara = mascara shr 1
            }
            return v
        }
        /**
         * One flag per item, most significant bit first, taking a new byte every 8 items.
         */
        fun bits(n: Int): BooleanArray {
            val r = BooleanArray(n); var m = 0; var x = 0
            for (k in 0 until n) { if (m == 0) { x = byte(); m = 0x80 }; r[k] = x and m != 0; m = m shr 1 }
            return r
        }
        /**
         * A nonzero leading byte means every item is set and no bit vector follows.
         */
        fun todosOBits(n: Int): BooleanArray = if (byte() != 0) BooleanArray(n) { true } else bits(n)
    }

    private suspend fun entradas7z(v: Ventana, alVer: suspend (Entrada) -> Boolean) {
        // The 32-byte start header holds the offset of the next header at 12, counted from byte
        // 32, and its size at 20.
        val firma = v.trozo(0, 32)
        if (firma.size < 32) return
        val desde = 32 + firma.u64(12)
        val tam = firma.u64(20)
        // The header read is capped at 64 MiB; an empty read ends the walk.
        var cab = Leer7z(v.trozo(desde, minOf(tam, 64L shl 20).toInt()))
        if (cab.b.isEmpty()) return
        var id = cab.byte()
        if (id == 0x17) {
            // La cabecera va comprimida: se describe como una carpeta y se saca con su descompresor.
            val f = flujos7z(cab)
            val paquetes = f.paquetes
            val c = f.carpetas.firstOrNull() ?: return
            // Only a single known coder can unpack the header; otherwise one blocking entry over
            // the whole file is reported.
            val (metodo, props) = metodo7z(c) ?: run { alVer(Entrada("", 0, v.total, traba = "el 7z lleva la cabecera cifrada")); return }
            // Packed data positions are counted from byte 32.
            val inicio = 32 + paquetes.first
            val vivo = v.trozo(inicio, paquetes.second.firstOrNull()?.toInt() ?: 0)
            val claro = principioDe(Comprimido(metodo, props, inicio, vivo.size.toLong(), c.desempaquetado, 0, c.desempaquetado),
                vivo, c.desempaquetado.toInt())
            // Anything short of the full unpacked size means decoding failed, and the walk stops
            // without reporting.
            if (claro.size.toLong() != c.desempaquetado) return
            cab = Leer7z(claro)
            id = cab.byte()
        }
        // Anything other than 0x01 here ends the walk silently.
        if (id != 0x01) return
        var paquetes: Pair<Long, List<Long>> = 0L to emptyList()
        var carpetas: List<Carpeta> = emptyList()
        var porCarpeta: List<Int> = emptyList()
        var tamanos: List<Long> = emptyList()
        var nombres: List<String> = emptyList()
        var vacios = BooleanArray(0)
        while (true) {
            // Property ids: 0x02 skipped, 0x03 parsed and discarded, 0x04 the main streams, 0x05
            // the file list; 0x00 ends the list and any other id ends the walk.
            when (cab.byte()) {
                0x00 -> break
                0x02 -> saltarPropiedades(cab)
                0x03 -> flujos7z(cab)
                0x04 -> {
                    val r = flujos7z(cab)
                    paquetes = r.paquetes; carpetas = r.carpetas
                    // Without substream info each folder holds one file of the folder's full
                    // unpacked size.
                    porCarpeta = r.porCarpeta.ifEmpty { carpetas.map { 1 } }
                    tamanos = r.tamanos.ifEmpty { carpetas.map { it.desempaquetado } }
                }
                0x05 -> {
                    val n = cab.numero().toInt()
                    vacios = BooleanArray(n)
                    while (true) {
                        val tipo = cab.byte()
                        if (tipo == 0) break
                        // The declared size lets the cursor jump to fin afterwards, skipping
                        // unknown properties and any bytes left unread.
                        val largo = cab.numero().toInt()
                        val fin = cab.i + largo
                        when (tipo) {
                            // One bit per file marks the ones with no data stream.
                            0x0E -> vacios = cab.bits(n)
                            0x11 -> {
                                cab.byte()
                                // Skips one byte, then reads largo minus 1 bytes of UTF-16LE names
                                // separated by NUL, keeping at most n.
                                val texto = String(cab.b, cab.i, largo - 1, Charsets.UTF_16LE)
                                nombres = texto.split('\u0000').take(n)
                            }
                        }
                        cab.i = fin
                    }
                }
                else -> return
            }
        }
        // Cada archivo con datos es la siguiente subcorriente de su carpeta.
        var archivo = 0
        // The first folder's packed data starts at byte 32 plus the pack position.
        var paquete = 32 + paquetes.first
        var sub = 0
        var primero = 0 // el primer paquete de la carpeta
        for ((k, c) in carpetas.withIndex()) {
            var saltar = 0L
            val empaquetado = paquetes.second.getOrElse(primero) { 0L }
            // One entry per substream; files without data are skipped so each name lines up with
            // the next file that has data.
            repeat(porCarpeta.getOrElse(k) { 1 }) {
                while (archivo < vacios.size && vacios[archivo]) archivo++
                val nombre = nombres.getOrElse(archivo) { "" }
                val largo = tamanos.getOrElse(sub) { 0L }
                // A folder whose only coder has id 0 is stored, and the file sits at paquete plus
                // the bytes of earlier files in that folder. Otherwise the entry points at the
                // folder's packed start and carries saltar, so earlier files must be decoded and
                // discarded: files of 100 and 50 give saltar 0, then 100.
                val e = if (c.coders.size == 1 && c.coders[0].first.contentEquals(byteArrayOf(0))) Entrada(nombre, paquete + saltar, largo)
                else metodo7z(c)?.let { (m, p) -> Entrada(nombre, paquete, largo, Comprimido(m, p, paquete, empaquetado, c.desempaquetado, saltar, largo)) }
                    ?: Entrada(nombre, paquete, largo, traba = "el 7z va cifrado o con filtros que no sé leer")
                // The callback returning true stops the walk.
                if (alVer(e)) return
                saltar += largo; archivo++; sub++
            }
            // The next folder's packed data follows all of this folder's packed streams; primero
            // indexes its first packed size.
            paquete += paquetes.second.drop(primero).take(c.paquetes).sum()
            primero += c.paquetes
        }
    }

    /** Lee una información de flujos. */
    private fun flujos7z(cab: Leer7z): Flujos {
        // Accumulates pack info, folders and substream info until a 0x00 byte returns them.
        var paquetes: Pair<Long, List<Long>> = 0L to emptyList()
        val carpetas = ArrayList<Carpeta>()
        var sub: Pair<List<Int>, List<Long>> = emptyList<Int>() to emptyList()
        while (true) {
            when (cab.byte()) {
                0x00 -> return Flujos(paquetes, carpetas, sub.first, sub.second)
                0x06 -> {
                    // Pack position and stream count; 0x09 brings their sizes and 0x0A has 4 bytes
                    // skipped for each set item.
                    val pos = cab.numero(); val n = cab.numero().toInt()
                    var tams: List<Long> = emptyList()
                    while (true) {
                        when (cab.byte()) {
                            0x00 -> break
                            0x09 -> tams = List(n) { cab.numero() }
                            0x0A -> { val def = cab.todosOBits(n); repeat(def.count { it }) { cab.i += 4 } }
                        }
                    }
                    paquetes = pos to tams
                }
                0x07 -> {
                    cab.byte() // 0x0B
                    val n = cab.numero().toInt()
                    cab.byte() // externo
                    // Per folder: a coder count, then per coder a flag byte whose low 4 bits are
                    // the id length, 0x10 adds explicit input and output counts and marks the
                    // folder complex, and 0x20 adds props.
                    val leidas = List(n) {
                        val coders = ArrayList<Pair<ByteArray, ByteArray>>()
                        var salidas = 0
                        var complejo = false
                        var entradas = 0
                        repeat(cab.numero().toInt()) {
                            val f = cab.byte()
                            val id = cab.b.copyOfRange(cab.i, cab.i + (f and 0x0F)); cab.i += f and 0x0F
                            if (f and 0x10 != 0) { entradas += cab.numero().toInt(); salidas += cab.numero().toInt(); complejo = true } else { entradas++; salidas++ }
                            val props = if (f and 0x20 != 0) { val t = cab.numero().toInt(); cab.b.copyOfRange(cab.i, cab.i + t).also { cab.i += t } } else ByteArray(0)
                            coders += id to props
                        }
                        // One pair fewer than the outputs is read and dropped.
                        repeat(salidas - 1) { cab.numero(); cab.numero() }
                        // Inputs not taken by those pairs are the packed streams; more than one
                        // brings explicit indexes, which are skipped. A plain one-coder folder
                        // gives 1.
                        val empaquetadas = entradas - (salidas - 1)
                        if (empaquetadas > 1) repeat(empaquetadas) { cab.numero() }
                        Triple(coders, salidas to complejo, maxOf(empaquetadas, 1))
                    }
                    cab.byte() // 0x0C
                    for ((coders, s, empaquetadas) in leidas) {
                        val tams = List(s.first) { cab.numero() }
                        // One unpacked size per output, the largest taken as the folder size; the
                        // folder counts as complex when any coder declared counts or it has more
                        // than one coder.
                        carpetas += Carpeta(coders, tams.maxOrNull() ?: 0L, s.second || coders.size > 1, empaquetadas)
                    }
                    while (true) {
                        when (cab.byte()) {
                            0x00 -> break
                            0x0A -> { val def = cab.todosOBits(n); repeat(def.count { it }) { cab.i += 4 } }
                        }
                    }
                }
                0x08 -> {
                    // Default of one substream per folder until 0x0D says otherwise.
                    var cuantas = carpetas.map { 1 }
                    val tams = ArrayList<Long>()
                    while (true) {
                        when (cab.byte()) {
                            0x00 -> break
                            0x0D -> cuantas = carpetas.map { cab.numero().toInt() }
                            0x09 -> for ((k, c) in carpetas.withIndex()) {
                                var suma = 0L
                                // Sizes are listed for all but the last substream of a folder,
                                // which gets the remainder: a folder of 300 with sizes 100 and 50
                                // yields 100, 50 and 150.
                                repeat(cuantas[k] - 1) { val t = cab.numero(); tams += t; suma += t }
                                if (cuantas[k] > 0) tams += c.desempaquetado - suma
                            }
                            0x0A -> { val n = cuantas.sum(); val def = cab.todosOBits(n); repeat(def.count { it }) { cab.i += 4 } }
                        }
                    }
                    // When no sizes were listed, only folders holding exactly one substream
                    // contribute their full size.
                    if (tams.isEmpty()) carpetas.forEachIndexed { k, c -> if (cuantas[k] == 1) tams += c.desempaquetado }
                    sub = cuantas to tams
                }
            }
        }
    }

    private fun saltarPropiedades(cab: Leer7z) {
        // Skips id, size and payload triples until a 0x00 id.
        while (true) { if (cab.byte() == 0) return; cab.i += cab.numero().toInt() }
    }

    /** El método de una carpeta de un solo descompresor que se sabe leer, con sus propiedades. */
    private fun metodo7z(c: Carpeta): Pair<String, ByteArray>? {
        // Only a folder with one coder that is not complex qualifies.
        if (c.complejo || c.coders.size != 1) return null
        val (id, props) = c.coders[0]
        return when {
            // Three coder ids map to method names accepted by Decodificador.de; any other id gives
            // null.
            id.contentEquals(byteArrayOf(0x03, 0x01, 0x01)) -> "lzma" to props
            id.contentEquals(byteArrayOf(0x21)) -> "lzma2" to props
            id.contentEquals(byteArrayOf(0x04, 0x01, 0x08)) -> "deflate" to props
            else -> null
        }
    }

    /* ===================== ARJ ===================== */

    private suspend fun entradasArj(v: Ventana, alVer: suspend (Entrada) -> Boolean) {
        // The first header in the walk belongs to the archive itself and is skipped by primera.
        var p = 0L
        var primera = true
        while (p + 4 <= v.total) {
            // Reads up to 2600 bytes for the header; the walk ends on a short read or a signature
            // mismatch.
            val h = v.trozo(p, 2600)
            if (h.size < 4 || h.u8(0) != 0x60 || h.u8(1) != 0xEA) return
            val tam = h.u16(2)
            // A zero header size ends the walk.
            if (tam == 0) return
            val base = 4
            // Fields counted from the basic header at offset 4: flags at +4, method at +5, packed
            // size at +12, unpacked size at +16; its first byte is the size of the fixed part,
            // after which the name starts.
            val flags = h.u8(base + 4)
            val metodo = h.u8(base + 5)
            val comp = h.u32(base + 12)
            val real = h.u32(base + 16)
            val primerTam = h.u8(base)
            // The name is clamped to the header and the buffer, then cut at the first NUL.
            val nombre = String(h, base + primerTam, maxOf(0, minOf(tam - primerTam, h.size - base - primerTam)), Charsets.ISO_8859_1).substringBefore('\u0000')
            // Tras la cabecera: CRC (4) y las cabeceras extendidas, cada una con su tamaño (2).
            var q = p + 4 + tam + 4
            // After the header and 4 more bytes, each extended header is a 2-byte size followed by
            // that many bytes plus 4; a size of 0 ends them, and the data starts right after.
            while (true) {
                val ext = v.trozo(q, 2)
                if (ext.size < 2) return
                val t = ext.u16(0)
                q += 2
                if (t == 0) break
                q += t + 4
            }
            // The archive's own header only moves the position on.
            if (primera) { primera = false; p = q; continue }
            val e = when {
                // Flag 0x01 gives a password block; flag 0x04 marks an entry that goes on in the
                // next volume.
                flags and 0x01 != 0 -> Entrada(nombre, q, real, traba = "el ARJ lleva contraseña")
                metodo == 0 -> Entrada(nombre, q, real, partido = flags and 0x04 != 0)
                metodo in 1..4 -> {
                    // Props: the method byte, then packed and unpacked size as little-endian
                    // 64-bit values, 17 bytes in all.
                    val props = ByteArray(17); props[0] = metodo.toByte(); le64(props, 1, comp); le64(props, 9, real)
                    Entrada(nombre, q, real, Comprimido("arj", props, q, comp, real, 0, real), partido = flags and 0x04 != 0)
                }
                else -> Entrada(nombre, q, real, traba = "el ARJ usa un método que no sé leer")
            }
            if (alVer(e)) return
            // The next header follows the packed data.
            p = q + comp
        }
    }

    /** La primera entrada de un ARJ (la de después de la cabecera del archivo). */
    private suspend fun primeraArj(v: Ventana): Entrada? {
        var e: Entrada? = null
        // The callback keeps the first file entry and returns true, stopping the walk there.
        entradasArj(v) { e = it; true }
        // The length becomes the packed size when compressed, or the unpacked size clamped to what
        // the window holds, so it describes the stretch of data in this volume; name, start and
        // compression are kept.
        return e?.let { Entrada(it.nombre, it.desde, it.comprimido?.empaquetado ?: minOf(it.largo, v.total - it.desde), it.comprimido) }
    }

    /* ===================== BYTES ===================== */

    private fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF
    /**
     * Little-endian readers built from single bytes; u32 returns a Long, so values of 2^31 and
     * above stay positive.
     */
    private fun ByteArray.u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
    private fun ByteArray.u32(i: Int) = (u16(i).toLong()) or (u16(i + 2).toLong() shl 16)
    private fun ByteArray.u64(i: Int) = u32(i) or (u32(i + 4) shl 32)

    /**
     * Big-endian, the order Decodificador.de uses when reading the dictionary back from the props.
     */
    private fun be64(v: Long) = ByteArray(8) { (v ushr (56 - 8 * it)).toByte() }

    /**
     * Writes v as 8 little-endian bytes at i, the layout the ARJ props use for their sizes.
     */
    private fun le64(b: ByteArray, i: Int, v: Long) { for (k in 0 until 8) b[i + k] = (v ushr (8 * k)).toByte() }
}
