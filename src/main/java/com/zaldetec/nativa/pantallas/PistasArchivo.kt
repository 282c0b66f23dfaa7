package com.zaldetec.nativa.pantallas

/**
 * Pistas de la cabecera de un contenedor (MKV/MP4) y los parches de bytes que
 * encienden la pista elegida y apagan el resto.
 *
 * Los encendidos/apagados de pistas no cambian el tamaño: son bytes a
 * sobrescribir. Los CRC de Matroska se recalculan sobre las regiones ya
 * parcheadas.
 */
object PistasArchivo {

    private const val CLUSTER = 0x1F43B675L
    private const val CRC32 = 0xBFL
    private const val SEEK = 0x4DBBL
    private const val SEEKHEAD = 0x114D9B74L
    private const val SEEK_ID = 0x53ABL
    private const val SEEK_POS = 0x53ACL
    private const val SEGMENT = 0x18538067L
    private const val TRACKS = 0x1654AE6BL

    class Pista(
        val tipo: Int,          // 1 = vídeo, 2 = audio, 17 = subtítulos
        val codec: String,
        val idioma: String,
    ) {
        internal var apagar: List<Cambio> = emptyList()
        internal var encender: List<Cambio> = emptyList()
    }

    class Parche(val sitio: Long, val bytes: ByteArray)

    class Cabecera(
        val sitio: Long,        // offset del buffer en el contenedor
        val bytes: ByteArray,   // tal cual vienen del archivo
        val pistas: List<Pista>,
        internal val crcs: List<Crc> = emptyList(),
    ) {
        val audios get() = pistas.filter { it.tipo == 2 }
        val subs get() = pistas.filter { it.tipo == 17 }
    }

    class Cambio(val en: Int, val bytes: ByteArray)
    class Crc(val en: Int, val desde: Int, val hasta: Int)

    /** Lee la cabecera. Null si no se entiende el contenedor (entonces no se tocan pistas). */
    fun leer(leerDe: (Long, Int) -> ByteArray): Cabecera? {
        return try {
            mkv(leerDe) ?: mp4(leerDe)
        } catch (e: Exception) {
            // Any parse error is treated as an unknown container, so the tracks are left
            // untouched.
            apuntar("Pistas del archivo: no (${e.javaClass.simpleName}: ${e.message})")
            null
        }
    }

    /**
     * Índice de la pista interna que corresponde a la fuente i. Si las listas
     * coinciden una a una se devuelve i; si no, se busca por idioma normalizado
     * y familia de codec, respetando la posición de i entre las fuentes que
     * coinciden. Null si no se encuentra.
     */
    fun cual(
        internas: List<Pista>,
        fuentes: List<Pair<String, String>>,
        i: Int,
        norm: (String) -> String,
    ): Int? {
        val idiomaI = fuentes.getOrNull(i)?.first ?: return null
        val codecI = fuentes.getOrNull(i)?.second ?: return null
        if (internas.size == fuentes.size && internas.indices.all {
                internas[it].cualMismo(norm, fuentes[it])
            }) return i
        val cualFuente = fuentes.indices.filter {
            norm(fuentes[it].first) == norm(idiomaI) && familia(fuentes[it].second) == familia(codecI)
        }
        // fuentes[i] always passes its own filter, so pos is i's rank among the sources with the
        // same language and codec family.
        val pos = cualFuente.indexOf(i).takeIf { it >= 0 } ?: 0
        val cualAudio = internas.indices.filter {
            norm(internas[it].idioma) == norm(idiomaI) && familia(internas[it].codec) == familia(codecI)
        }
        // Fallbacks in order are: strict match at the same rank, then the first strict match, then
        // a lenient match where empty or "und" matches any language, and finally i itself if both
        // lists have the same size.
        val cualResuelta = cualAudio.getOrNull(pos) ?: cualAudio.firstOrNull()
            ?: (internas.indices.filter { internas[it].cualMismo(norm, fuentes[i]) }.let { en ->
                en.getOrNull(pos) ?: en.firstOrNull()
            })
            ?: return if (internas.size == fuentes.size) i else null
        return cualResuelta
    }

    // Mismo idioma (o alguno vacío/"und") y misma familia de codec.
    private fun Pista.cualMismo(norm: (String) -> String, fuente: Pair<String, String>): Boolean {
        // An empty or "und" language counts as unknown and matches any language.
        val idioma = norm(idioma).takeUnless { it.isEmpty() || it == "und" }
        val fuenteIdioma = norm(fuente.first).takeUnless { it.isEmpty() || it == "und" }
        return (idioma == fuenteIdioma || idioma == null || fuenteIdioma == null) && familia(codec) == familia(fuente.second)
    }

    /**
     * Order matters because matching is by substring. "eac3" contains "ac3", so it must be tested
     * first. Unknown codecs are returned lowercased as-is.
     */
    fun familia(codec: String): String {
        val c = codec.lowercase()
        return when {
            "eac3" in c || "ec-3" in c || "ec3" in c -> "eac3"
            "ac3" in c || "ac-3" in c -> "ac3"
            "truehd" in c || "true-hd" in c || "mlp" in c -> "truehd"
            "dts" in c || c.startsWith("dts") -> "dts"
            "aac" in c || "mp4a" in c || "latm" in c -> "aac"
            "opus" in c -> "opus"
            "flac" in c -> "flac"
            "vorbis" in c -> "vorbis"
            "mpeg/l3" in c || "mp3" in c || c == "audio/mpeg" -> "mp3"
            "pcm" in c || "raw" in c || "lpcm" in c -> "pcm"
            "pgs" in c || "hdmv" in c -> "pgs"
            "vobsub" in c -> "vobsub"
            "dvb" in c -> "dvb"
            "ass" in c || "ssa" in c -> "ass"
            "subrip" in c || "s_text/utf8" in c || "srt" in c -> "srt"
            "vtt" in c -> "vtt"
            "tx3g" in c || "mov_text" in c -> "tx3g"
            else -> c
        }
    }

    // Subtítulos de imagen (PGS, VobSub, DVB).
    fun deImagen(codec: String): Boolean = familia(codec) in setOf("pgs", "vobsub", "dvb")

    // Parches que encienden la pista elegida de audio/subtítulo (índice dentro
    // de audios/subs) y apagan el resto. Null deja ese tipo sin tocar.
    fun parches(cabecera: Cabecera, audio: Int?, sub: Int?): List<Parche> {
        val src = cabecera.bytes
        // The untouched src is kept so the loop below can diff against it.
        val out = src.copyOf()
        if (audio != null) parchesElegir(out, cabecera.audios, audio)
        if (sub != null) parchesElegir(out, cabecera.subs, sub)
        // CRC32 de Matroska (little-endian) sobre el resto del elemento padre,
        // ya parcheado.
        for (c in cabecera.crcs) {
            val crc32 = java.util.zip.CRC32()
            crc32.update(out, c.desde, c.hasta - c.desde)
            val valor = crc32.value
            // The CRC value is stored least significant byte first.
            for (k in 0..3) out[c.en + k] = (valor shr (8 * k)).toByte()
        }
        val res = mutableListOf<Parche>()
        var i = 0
        while (i < out.size) {
            // Emits only the runs where the patched copy differs from the original. A byte
            // rewritten with its old value makes no patch. For example, if bytes 10–12 and 20
            // change, the result is two patches at sitio+10 (3 bytes) and sitio+20 (1 byte).
            if (out[i] == src[i]) { i++; continue }
            var j = i
            while (j < out.size && out[j] != src[j]) j++
            res.add(Parche(cabecera.sitio + i, out.copyOfRange(i, j)))
            i = j
        }
        return res
    }

    private fun parchesElegir(out: ByteArray, todas: List<Pista>, elegida: Int) {
        // If elegida is out of range, every track of that type gets its apagar changes.
        for ((i, p) in todas.withIndex()) parchesPoner(out, if (i == elegida) p.encender else p.apagar)
    }

    private fun parchesPoner(out: ByteArray, cambios: List<Cambio>) {
        for (c in cambios) System.arraycopy(c.bytes, 0, out, c.en, c.bytes.size)
    }

    /** Aplica los parches a un tramo del contenedor (cualquier alineación). */
    fun aplicar(bytes: ByteArray, largo: Int, sitio: Long, parches: List<Parche>) {
        for (p in parches) {
            val desde = maxOf(sitio, p.sitio)
            // Only the overlap between the patch and this buffer is copied. For example, with
            // sitio=1000 and largo=100, a 20-byte patch at 1090 copies its first 10 bytes to
            // bytes[90..99]. Patches outside the buffer are skipped.
            val hasta = minOf(largo + sitio, p.sitio + p.bytes.size)
            if (desde < hasta) {
                System.arraycopy(p.bytes, (desde - p.sitio).toInt(), bytes, (desde - sitio).toInt(), (hasta - desde).toInt())
            }
        }
    }

    // -- Matroska --

    private fun mkv(leerDe: (Long, Int) -> ByteArray): Cabecera? {
        // Only the first 256 KiB is scanned. Tracks beyond it is read separately through leerDe.
        val b = leerDe(0L, 256 * 1024)
        val ebml = elemento(b, 0) ?: return null
        if (ebml.first != 0x1A45DFA3L) return null            // no es Matroska
        // The Segment must directly follow the EBML header, whose end is its data start plus its
        // data size.
        val seg = elemento(b, (ebml.third + ebml.second).toInt()) ?: return null
        if (seg.first != SEGMENT) return null                 // segmento no al inicio: no entendemos

        // Tracks se busca entre los primeros hijos del segmento o por la
        // posición que declara el SeekHead (relativa a los datos del segmento).
        val iSeg = seg.third.toLong()
        var posBuf = seg.third
        var posTracks = -1L
        var intentos = 0
        // At most 32 top-level children are inspected, and the scan stops at the first Cluster.
        // The 12-byte margin leaves room for an element header.
        while (posBuf < b.size - 12 && intentos++ < 32 && posTracks < 0) {
            val (id, tam, desde) = elemento(b, posBuf) ?: break
            when (id) {
                // Stored relative to the segment data, in the same frame as SeekPosition.
                TRACKS -> { posTracks = posBuf - iSeg; break }
                CLUSTER -> break
                SEEKHEAD -> hijos(b, desde, tam) { idSeek, tamSeek, desdeSeek ->
                    if (idSeek == SEEK) {
                        var seekId = 0L
                        var seekPos = -1L
                        hijos(b, desdeSeek, tamSeek) { idE, tamE, desdeE ->
                            if (idE == SEEK_ID) seekId = entero(b, desdeE, tamE.toInt())
                            if (idE == SEEK_POS) seekPos = entero(b, desdeE, tamE.toInt())
                        }
                        if (seekId == TRACKS && seekPos >= 0) posTracks = seekPos
                    }
                }
            }
            posBuf = (desde + tam).toInt()
        }
        if (posTracks < 0) return null
        val pTracks = iSeg + posTracks                        // posición absoluta de Tracks

        // 16 bytes cover the longest ID (4) plus the longest size vint (8).
        val cab = if (16 + pTracks <= b.size) b.copyOfRange(pTracks.toInt(), pTracks.toInt() + 16)
        else leerDe(pTracks, 16)
        val eTracks = elemento(cab, 0) ?: return null
        if (eTracks.first != TRACKS) return null
        // Elemento Tracks entero (cabecera + datos), como mucho 4 MiB.
        val total = eTracks.third + eTracks.second
        // The cap keeps a corrupt size from forcing a huge read.
        if (total > 4L * 1024 * 1024) return null
        val largo = total.toInt()
        val bytes = if (largo + pTracks <= b.size) b.copyOfRange(pTracks.toInt(), pTracks.toInt() + largo)
        else leerDe(pTracks, largo)
        // A short read means the file ends inside Tracks.
        if (bytes.size < largo) return null
        val pistas = mutableListOf<Pista>()
        val crcsPistas = mutableListOf<Crc>()
        val crcs = mutableListOf<Crc>()

        // Por cada TrackEntry: tipo, codec, idioma y banderas. Apagar la vuelve
        // pista de metadatos con codec irreconocible y banderas a 0; encender
        // pone las banderas de habilitada y por defecto a 1.
        hijos(bytes, eTracks.third, eTracks.second) { id, t, o ->
            if (id == CRC32 && t == 4L) crcs.add(Crc(o, o + 4, largo))
            if (id != 0xAEL) return@hijos                     // solo entradas de pista
            val fin = o + t
            // "eng" applies when the entry has no Language element, matching the Matroska default.
            var tipo = 0; var codec = ""; var idioma = "eng"; var idiomaIetf = ""
            val apagar = mutableListOf<Cambio>(); val encender = mutableListOf<Cambio>()
            hijos(bytes, o, t) { i2, t2, o2 ->
                val v = t2.toInt()
                when (i2) {
                    // The value is rewritten at its existing width. For example, a 1-byte
                    // TrackType becomes 0x21.
                    0x83L -> { tipo = entero(bytes, o2, v).toInt(); if (v in 1..8) apagar.add(Cambio(o2, valor(v, 33))) }
                    0x86L -> {
                        codec = String(bytes, o2, v, Charsets.ISO_8859_1).trimEnd('\u0000')
                        // Only the first byte of CodecID changes, so the element length stays the
                        // same.
                        if (v >= 1) apagar.add(Cambio(o2, byteArrayOf(88)))
                    }
                    0x22B59CL -> idioma = String(bytes, o2, v, Charsets.ISO_8859_1).trimEnd('\u0000')
                    0x22B59DL -> idiomaIetf = String(bytes, o2, v, Charsets.ISO_8859_1).trimEnd('\u0000') // IETF
                    0xB9L, 0x88L -> if (v in 1..8) {                 // FlagEnabled, FlagDefault
                        apagar.add(Cambio(o2, valor(v, 0)))
                        encender.add(Cambio(o2, valor(v, 1)))
                    }
                    0x55AAL -> if (v in 1..8) apagar.add(Cambio(o2, valor(v, 0)))  // FlagForced
                    // A CRC inside a TrackEntry covers the rest of that entry.
                    CRC32 -> if (v == 4) crcsPistas.add(Crc(o2, o2 + 4, fin.toInt()))
                }
            }
            // The IETF language tag takes precedence over the legacy Language element when
            // present.
            pistas.add(Pista(tipo, codec, idiomaIetf.ifEmpty { idioma }).also { it.apagar = apagar; it.encender = encender })
        }
        // Per-entry CRCs come before the Tracks-level CRC, so the outer CRC is computed over inner
        // CRCs that are already updated. Reversing this order would leave the outer CRC stale.
        return Cabecera(pTracks, bytes, pistas, crcsPistas + crcs)
    }

    // Entero big-endian de `largo` bytes con valor `v` en el último.
    private fun valor(largo: Int, v: Int): ByteArray {
        // For example, valor(2, 1) gives 00 01. Values above 255 would be truncated to their low
        // byte.
        val b = ByteArray(largo)
        b[largo - 1] = v.toByte()
        return b
    }

    // Recorre los hijos de un master: acción(id, tamaño de datos, inicio de datos).
    private inline fun hijos(bytes: ByteArray, desde: Int, tam: Long, accion: (Long, Long, Int) -> Unit) {
        var p = desde
        // Clamped to the buffer so a master whose declared size runs past the buffer does not
        // overrun it.
        val fin = minOf(bytes.size.toLong(), desde + tam).toInt()
        while (p < fin) {
            val e = elemento(bytes, p) ?: break
            accion(e.first, e.second, e.third)
            p = (e.third + e.second).toInt()
        }
    }

    private fun elemento(b: ByteArray, desde: Int): Triple<Long, Long, Int>? {
        if (desde >= b.size) return null
        // IDs keep their marker bits so they compare directly with constants such as SEGMENT.
        val id = vint(b, desde, true) ?: return null
        val sz = vint(b, desde + id.second, false) ?: return null
        return Triple(id.first, sz.first, desde + id.second + sz.second)
    }

    private fun entero(b: ByteArray, desde: Int, tam: Int): Long {
        var v = 0L
        for (k in 0 until tam) v = (v shl 8) or (b[desde + k].toLong() and 0xFF)
        return v
    }

    // Devuelve (valor, bytes consumidos). mantenerMarca=true para IDs.
    private fun vint(b: ByteArray, desde: Int, mantenerMarca: Boolean): Pair<Long, Int>? {
        if (desde >= b.size) return null
        val first = b[desde].toInt() and 0xFF
        var largo = 1
        var marca = 0x80
        // The position of the first set bit gives the length. For example, 0x42 gives length 2 and
        // 0x81 gives length 1.
        while (largo <= 8 && (first and marca) == 0) { largo++; marca = marca shr 1 }
        if (largo > 8 || desde + largo > b.size) return null
        // Sizes drop the marker bit. For example, 0x81 is size 1 and 0x40 0x02 is size 2.
        var v = if (mantenerMarca) first.toLong() else (first and (marca - 1)).toLong()
        for (k in 1 until largo) v = (v shl 8) or (b[desde + k].toLong() and 0xFF)
        return v to largo
    }

    private fun mp4(leerDe: (Long, Int) -> ByteArray): Cabecera? {
        var pos = 0L
        var caja = 0
        while (caja++ < 64) {
            val h = leerDe(pos, 16)
            if (h.size < 8) return null
            var tam = u32(h, 0)
            val tipo = String(h, 4, 4, Charsets.ISO_8859_1)
            // A size of 1 means a 64-bit largesize follows the type.
            if (tam == 1L) { if (h.size < 16) return null; tam = (u32(h, 8) shl 32) or u32(h, 12) }
            // The first box must be a known top-level type, otherwise the file is not treated as
            // MP4.
            if (caja == 1 && tipo !in setOf("ftyp", "moov", "free", "wide", "mdat", "skip")) return null
            if (tipo == "moov") {
                if (tam > 96 * 1024 * 1024) return null
                // The buffer starts at the moov header, which is why pistasMp4 looks for "moov"
                // again at offset 0.
                val moov = leerDe(pos, tam.toInt())
                if (moov.size < tam) return null
                return Cabecera(pos, moov, pistasMp4(moov))
            }
            // A size of 0 (box runs to end of file) or any size below 8 stops the scan.
            if (tam < 8) return null
            pos += tam
        }
        return null
    }

    // Cajas hermanas entre desde y hasta: (tipo, inicio de datos, fin).
    private fun cajas(bytes: ByteArray, desde: Int, hasta: Int): List<Triple<String, Int, Int>> {
        val res = mutableListOf<Triple<String, Int, Int>>()
        var p = desde
        while (p + 8 <= hasta) {
            val s32 = u32(bytes, p); val tipo = String(bytes, p + 4, 4, Charsets.ISO_8859_1)
            var cab = 8; var tam = s32
            if (s32 == 1L) {
                if (p + 16 > hasta) break
                cab = 16; tam = (u32(bytes, p + 8) shl 32) or u32(bytes, p + 12)
            }
            // Inside a parent, size 0 means the box extends to hasta.
            if (tam == 0L) tam = (hasta - p).toLong()
            if (tam < cab) break
            if (p + tam > hasta) break
            res.add(Triple(tipo, p + cab, (p + tam).toInt()))
            p += tam.toInt()
        }
        return res
    }

    // Pistas de un moov: tipo por hdlr, idioma por mdhd y codec por la
    // primera entrada de stsd.
    private fun pistasMp4(moov: ByteArray): List<Pista> {
        val caja = cajas(moov, 0, moov.size).firstOrNull { it.first == "moov" } ?: return emptyList()
        val res = mutableListOf<Pista>()
        for ((tipo, ini, fin) in cajas(moov, caja.second, caja.third)) {
            if (tipo != "trak") continue
            val partes = cajas(moov, ini, fin)
            val tkhd = partes.firstOrNull { it.first == "tkhd" } ?: continue
            val mdia = partes.firstOrNull { it.first == "mdia" } ?: continue
            val mdiaC = cajas(moov, mdia.second, mdia.third)
            val hdlr = mdiaC.firstOrNull { it.first == "hdlr" } ?: continue
            if (hdlr.second + 12 > hdlr.third) continue
            val handler = String(moov, hdlr.second + 8, 4, Charsets.ISO_8859_1)
            val tipoPista = when (handler) {
                "soun" -> 2          // audio
                "text", "sbtl", "subt" -> 17 // subtítulos
                "vide" -> 1           // vídeo
                else -> 0
            }
            // Idioma (ISO 639-2/T codificado en 5 bits del mdhd).
            var idioma = ""
            mdiaC.firstOrNull { it.first == "mdhd" }?.let { mdhd ->
                var p = mdhd.second
                // Skips the fields before language. Version 1 has 4+8+8+4+8 = 32 bytes and version
                // 0 has 20.
                p += if (moov[p].toInt() == 1) 4 + 8 + 8 + 4 + 8 else 4 + 4 + 4 + 4 + 4
                if (p + 2 <= mdhd.third) {
                    val lang = ((moov[p].toInt() and 0xFF) shl 8) or (moov[p + 1].toInt() and 0xFF)
                    // Each 5-bit value plus 0x60 maps 1..26 to 'a'..'z'.
                    val c1 = ((lang shr 10) and 0x1F) + 0x60
                    val c2 = ((lang shr 5) and 0x1F) + 0x60
                    val c3 = (lang and 0x1F) + 0x60
                    idioma = String(intArrayOf(c1, c2, c3), 0, 3)
                }
            }
            // Codec: primera entrada de stsd (XXXX de 4 caracteres).
            var codec = ""
            var offsetCodec = -1
            mdiaC.firstOrNull { it.first == "minf" }?.let { minf ->
                cajas(moov, minf.second, minf.third).firstOrNull { it.first == "stbl" }?.let { stbl ->
                    cajas(moov, stbl.second, stbl.third).firstOrNull { it.first == "stsd" }?.let { stsd ->
                        if (stsd.second + 16 <= stsd.third) {
                            // Skips the version/flags field, entry_count and the first entry's
                            // size to reach its 4-byte format.
                            offsetCodec = stsd.second + 4 + 4 + 4
                            codec = String(moov, offsetCodec, 4, Charsets.ISO_8859_1)
                        }
                    }
                }
            }
            // Byte 0 of tkhd is the version, so +3 is the lowest flags byte.
            val off = tkhd.second + 3  // tkhd: último byte de flags (bit 0 = habilitada)
            val pista = Pista(tipoPista, codec, idioma)
            // Apagar: quita el bit de habilitada, pasa el handler a metadato y
            // anula el codec. Encender: pone el bit de habilitada.
            if (tipoPista == 2 || tipoPista == 17) {
                // The flag byte is read once here. Both changes keep its other bits as they are.
                val ab = moov[off].toInt() and 0xFF
                pista.apagar = listOfNotNull(
                    Cambio(off, byteArrayOf((ab and 0xFE).toByte())), // deshabilitada
                    Cambio(hdlr.second + 8, "meta".toByteArray(Charsets.ISO_8859_1)), // handler a metadato
                    if (offsetCodec >= 0) Cambio(offsetCodec, "xxxx".toByteArray(Charsets.ISO_8859_1)) else null,
                )
                pista.encender = listOf(Cambio(off, byteArrayOf((ab or 1).toByte())))
            }
            res.add(pista)
        }
        return res
    }

    private fun u32(b: ByteArray, p: Int): Long =
        ((b[p].toLong() and 0xFF) shl 24) or ((b[p + 1].toLong() and 0xFF) shl 16) or
            ((b[p + 2].toLong() and 0xFF) shl 8) or (b[p + 3].toLong() and 0xFF)
}
