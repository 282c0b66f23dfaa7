package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream

/**
 * Retiene el audio de un fmp4 fragmentado (una pista de video y una de audio)
 * y lo vuelve a empaquetar junto al video en piezas moof+mdat nuevas: cada
 * pieza lleva una tanda de video y solo el audio que empieza antes del final
 * de esa tanda mas ADELANTO segundos. El resto del audio se queda retenido
 * para la siguiente pieza.
 *
 * Las pistas se leen del moov que se le pasa al crearla; despues se le pasa a
 * meter cada trozo recien bajado.
 */
class AudioDelante(primera: ByteArray) {

    class Pista(val escala: Long, val tipo: String) {
        var dur = 0  // trex: duracion por defecto
        var tam = 0      // trex: tamaño por defecto
        var ban = 0     // trex: flags por defecto
    }

    class Caja(val tipo: String, val ini: Int, val fin: Int, val cab: Int)

    class M(
        val hora: Long,
        val dur: Int,
        val de: ByteArray,
        val ini: Int,
        val largo: Int,
        val ban: Int,
        val cto: Int,
    )

    private val pistas: Map<Int, Pista> = try {
        pistasDe(primera)
    } catch (e: Exception) {
        emptyMap()
    }
    /**
     * singleOrNull gives null for two video tracks as well as for none.
     */
    private val videoTrackId = pistas.entries.singleOrNull { it.value.tipo == "vide" }?.key
    private val audioTrackId = pistas.entries.singleOrNull { it.value.tipo == "soun" }?.key

    // Los dos son los de siempre (un video, un audio); si no, no toca nada.
    val vale: Boolean = videoTrackId != null && audioTrackId != null && pistas.size == 2

    private var fragmentCount = 0
    private val videoSamples = mutableListOf<M>()
    private val audioSamples = mutableListOf<M>()

    /**
     * Analiza lo recien bajado y lo devuelve reempaquetado, con el audio
     * retenido hasta que ya toca soltarlo. Lo que no se pueda analizar se
     * devuelve tal cual llego (soltando antes lo retenido).
     */
    fun meter(data: ByteArray): ByteArray {
        // Without exactly one video and one audio track the data passes through untouched.
        if (!vale) return data
        val out = ByteArrayOutputStream()
        val cajas = hijos(data, 0, data.size)
        // hijos stops at the first box that does not fit. A short total means a tail that cannot
        // be parsed, so nothing is rearranged.
        if (cajas.sumOf { it.fin - it.ini } != data.size) {
            // ojo: algun byte sin envolver, pasar intacto
            out.write(vaciar()); out.write(data); return out.toByteArray()
        }
        var i = 0
        while (i < cajas.size) {
            val caja = cajas[i]
            val siguiente = cajas.getOrNull(i + 1)
            val trozo = if (caja.tipo == "moof" && siguiente != null && siguiente.tipo == "mdat") {
                // un moof con su mdat: se sacan sus muestras
                val muestras = try {
                    muestras(data, caja.ini, siguiente.fin)
                } catch (e: Exception) {
                    null
                }
                if (muestras == null) {
                    out.write(vaciar()); out.write(data, caja.ini, siguiente.fin - caja.ini)
                } else {
                    muestras[videoTrackId]?.let { videoSamples += it }
                    muestras[audioTrackId]?.takeIf { it.isNotEmpty() }?.let {
                        audioSamples += it
                        // End of the newest audio in audio timescale units. It stays -1 until some
                        // audio arrives.
                        audioEnd = it.last().hora + (it.last().dur.toLong() and 0xFFFFFFFFL)
                    }
                    out.write(sacar(false))
                }
                2
            } else {
                // algo que no es moof+mdat: antes se SUELTA el audio retenido.
                out.write(vaciar()); out.write(data, caja.ini, caja.fin - caja.ini); 1
            }
            i += trozo
        }
        return out.toByteArray()
    }

    /** Todo lo que se quedo retenido, video y audio, en piezas nuevas. */
    fun vaciar(): ByteArray = if (vale) sacar(true) else ByteArray(0)

    // ---------- el corazon: sacar lo que ya toca ----------

    private var audioEnd = -1L

    private fun sacar(final: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        // A timescale below 1 is taken as 1 so the divisions to seconds never divide by zero.
        val vts = (pistas[videoTrackId]?.escala?.takeIf { it >= 1 } ?: 1L).toDouble()
        val ats = (pistas[audioTrackId]?.escala?.takeIf { it >= 1 } ?: 1L).toDouble()
        while (videoSamples.isNotEmpty()) {
            // RETENER also serves as a sample count here: a batch takes at most 12 video samples,
            // and outside the final flush a batch waits until it has all 12.
            val vtanda = videoSamples.subList(0, minOf(RETENER.toInt(), videoSamples.size)).toList()
            if (vtanda.size < RETENER.toInt() && !final) break
            // limite de la tanda, en segundos: el siguiente video que ya tenemos
            // o, si no lo hay, el final del ultimo; mas ADELANTO
            val limite = (if (videoSamples.size > RETENER.toInt())
                videoSamples[RETENER.toInt()].hora
            else
                vtanda.last().hora + (vtanda.last().dur.toLong() and 0xFFFFFFFFL)) / vts + ADELANTO
            val rodado = (videoSamples.last().hora - videoSamples.first().hora) / vts
            // Hold back while the received audio has not yet reached the limit, unless the
            // buffered video already spans RETENER seconds. A final flush never waits.
            if (!final && (audioEnd < 0 || audioEnd / ats < limite) && rodado < RETENER) break   // aun no toca
            // se suelta el audio que empieza antes del limite; el resto se queda
            // para la siguiente pieza
            var n = 0
            while (n < audioSamples.size && audioSamples[n].hora / ats < limite) n++
            val atanda = audioSamples.subList(0, n).toList()
            out.write(pieza(vtanda, atanda))
            videoSamples.subList(0, vtanda.size).clear()
            audioSamples.subList(0, n).clear()
        }
        // Audio left after all video is gone goes out in a piece of its own, with no video traf.
        if (final && audioSamples.isNotEmpty()) {
            out.write(pieza(emptyList(), audioSamples.toList()))
            audioSamples.clear()
        }
        return out.toByteArray()
    }

    /** Una pieza nueva (moof + mdat) con la tanda elegida: un traf por pista. */
    private fun pieza(vtanda: List<M>, atanda: List<M>): ByteArray {
        fragmentCount++
        val vdatos = vtanda.sumOf { it.largo }
        val adatos = atanda.sumOf { it.largo }
        // el tamaño del moof no depende de los desplazamientos: se mide con 0 y
        // despues se construye con los de verdad (tras el moof y la cabecera del mdat)
        val cuerpo = fmp4(vtanda, atanda, 0, 0)
        // The moof is 8 bytes of mdat header away from the sample data, and offsets count from the
        // moof start. For example, a 200-byte moof puts video at 208 and audio at 208 plus the
        // video byte total.
        val datosVideo = cuerpo.size + 8
        val datosAudio = datosVideo + vdatos
        val out = ByteArrayOutputStream(datosAudio + adatos)
        out.write(fmp4(vtanda, atanda, datosVideo, datosAudio))
        out.write((8 + vdatos + adatos).toBigEndian4())
        out.write("mdat".toByteArray(Charsets.ISO_8859_1))
        for (s in vtanda) out.write(s.de, s.ini, s.largo)
        for (s in atanda) out.write(s.de, s.ini, s.largo)
        return out.toByteArray()
    }

    // ---------- construir el moof ----------

    private fun fmp4(vtanda: List<M>, atanda: List<M>, datosVideo: Int, datosAudio: Int): ByteArray {
        val cuerpo = mutableListOf<ByteArray>()
        if (vtanda.isNotEmpty()) {
            val t = ByteArrayOutputStream()
            val compositions = vtanda.any { it.cto < 0 }
            for (s in vtanda) {
                t.write(s.dur.toBigEndian4())
                t.write(s.largo.toBigEndian4())
                t.write(s.ban.toBigEndian4())
                t.write(s.cto.toBigEndian4())
            }
            val traf = caja(
                "traf",
                caja("tfhd", 131072.toBigEndian4(), vtrack().toBigEndian4()),   // default-base-is-moof
                caja("tfdt", 16777216.toBigEndian4(), vtanda[0].hora.toBigEndian8()),  // version 1
                caja(
                    "trun",
                    (0xf01 or if (compositions) 16777216 else 0).toBigEndian4(),  // offset + duration + size + flags + compositions (version 1 si hay negativas)
                    vtanda.size.toBigEndian4(),
                    datosVideo.toBigEndian4(),
                    t.toByteArray(),
                ),
            )
            cuerpo += traf
        }
        if (atanda.isNotEmpty()) {
            val t = ByteArrayOutputStream()
            for (s in atanda) {
                t.write(s.dur.toBigEndian4())
                t.write(s.largo.toBigEndian4())
                t.write(s.ban.toBigEndian4())
            }
            cuerpo += caja(
                "traf",
                caja("tfhd", 131072.toBigEndian4(), atrack().toBigEndian4()),
                caja("tfdt", 16777216.toBigEndian4(), atanda[0].hora.toBigEndian8()),
                caja(
                    "trun",
                    (0x701).toBigEndian4(),   // offset + duration + size + flags
                    atanda.size.toBigEndian4(),
                    datosAudio.toBigEndian4(),
                    t.toByteArray(),
                ),
            )
        }
        // The sequence number is taken from fragmentCount, which pieza raises once per piece, so
        // the measuring build and the real build agree.
        return caja("moof", caja("mfhd", 0.toBigEndian4(), fragmentCount.toBigEndian4()), *cuerpo.toTypedArray())
    }

    private fun vtrack() = videoTrackId!!
    private fun atrack() = audioTrackId!!

    private fun Int.toBigEndian4() = byteArrayOf(
        (this ushr 24).toByte(), (this ushr 16).toByte(), (this ushr 8).toByte(), toByte()
    )
    /**
     * The high 32 bits come first, then the low 32 bits.
     */
    private fun Long.toBigEndian8() = ((this ushr 32).toInt().toBigEndian4()) + (toInt().toBigEndian4())

    // ---------- lectura de cajas (recorridos defensivos) ----------

    /** tamaño (4) + tipo (4) + contenidos. */
    private fun caja(type: String, vararg contenido: ByteArray): ByteArray {
        val tam = 8 + contenido.sumOf { it.size }
        val out = ByteArrayOutputStream(tam)
        out.write(tam.toBigEndian4())
        out.write(type.toByteArray(Charsets.ISO_8859_1))
        for (c in contenido) out.write(c)
        return out.toByteArray()
    }

    private fun hijos(data: ByteArray, desde: Int, hasta: Int): List<Caja> {
        val lista = mutableListOf<Caja>()
        var pos = desde
        while (pos + 8 <= hasta) {
            var tam: Long = data.u32(pos)
            var cab = 8
            // Size 1 means a 64-bit size follows the type. Size 0 means the box runs to the end of
            // the range.
            if (tam == 1L) {
                if (pos + 16 > hasta) return lista
                tam = data.u64(pos + 8)
                cab = 16
            } else if (tam == 0L) {
                tam = (hasta - pos).toLong()
            }
            if (tam < cab || pos + tam > hasta) return lista
            lista.add(Caja(String(data, pos + 4, 4, Charsets.ISO_8859_1), pos, (pos + tam).toInt(), cab))
            pos += tam.toInt()
        }
        return lista
    }

    private fun busca(data: ByteArray, desde: Int, hasta: Int, ruta: List<String>): List<Caja> {
        // Each path step looks only among the direct children of the previous match.
        var encontradas = hijos(data, desde, hasta).filter { it.tipo == ruta[0] }
        val resto = ruta.drop(1)
        return encontradas.flatMap { c ->
            if (resto.isEmpty()) listOf(c) else busca(data, c.ini + c.cab, c.fin, resto)
        }
    }

    // ---------- moov: las pistas ----------

    private fun pistasDe(data: ByteArray): Map<Int, Pista> {
        val tracks = HashMap<Int, Pista>()
        for (moov in busca(data, 0, data.size, listOf("moov"))) {
            for (trak in busca(data, moov.ini + moov.cab, moov.fin, listOf("trak"))) {
                // first() throws when a box is missing. The constructor catches it and leaves no
                // tracks, so vale is false.
                val tkhd = busca(data, trak.ini + trak.cab, trak.fin, listOf("tkhd")).first()
                // In version 1, creation and modification times take 8 bytes each, which moves
                // track_ID from +12 to +20.
                val tv = data[tkhd.ini + tkhd.cab].toInt() == 1
                val idPos = tkhd.ini + tkhd.cab + 4 + if (tv) 16 else 8
                val id = data.u32(idPos).toInt()
                val mdhd = busca(data, trak.ini + trak.cab, trak.fin, listOf("mdia", "mdhd")).first()
                val mv = data[mdhd.ini + mdhd.cab].toInt() == 1
                // The timescale follows the same version rule as track_ID in tkhd.
                val ts = data.u32(mdhd.ini + mdhd.cab + 4 + if (mv) 16 else 8)
                val hdlr = busca(data, trak.ini + trak.cab, trak.fin, listOf("mdia", "hdlr")).first()
                // The handler type comes after version/flags and pre_defined, 8 bytes in.
                val tipo = String(data, hdlr.ini + hdlr.cab + 8, 4, Charsets.ISO_8859_1)
                tracks[id] = Pista(ts, tipo)
            }
            // valores por defecto de cada pista (trex), para los moof que los omiten
            for (trex in busca(data, moov.ini + moov.cab, moov.fin, listOf("mvex", "trex"))) {
                // trex layout after the header: version/flags, track_ID (+4), description index
                // (+8), duration (+12), size (+16), flags (+20).
                val pos = trex.ini + trex.cab
                val pista = tracks[data.u32(pos + 4).toInt()] ?: continue
                pista.dur = data.u32(pos + 12).toInt()
                pista.tam = data.u32(pos + 16).toInt()
                pista.ban = data.u32(pos + 20).toInt()
            }
        }
        return tracks
    }

    // ---------- moof+mdat: las muestras ----------

    /** Las muestras de un moof+mdat, por pista; null si algo no cuadra. */
    private fun muestras(data: ByteArray, pos: Int, hasta: Int): Map<Int, List<M>>? {
        val cajas = hijos(data, pos, hasta)
        val moof = cajas.firstOrNull()?.takeIf { it.tipo == "moof" } ?: return null
        val resultado = mutableMapOf<Int, MutableList<M>>()
        var base = 0

        for (traf in hijos(data, moof.ini + moof.cab, moof.fin)) {
            if (traf.tipo != "traf") continue
            val tfhd = busca(data, traf.ini + traf.cab, traf.fin, listOf("tfhd")).firstOrNull() ?: return null
            var p = tfhd.ini + tfhd.cab
            val flags = (data.u32(p) and 0xFFFFFF).toInt(); p += 4
            val trackId = data.u32(p).toInt(); p += 4
            val pista = pistas[trackId] ?: return null
            // An explicit base-data-offset is refused, so the whole moof+mdat is passed through
            // unchanged.
            if (flags and 0x01 != 0) return null   // base-data-offset: no se admite
            var duracionDef = pista.dur
            var tamDef = pista.tam
            var flagsDef = pista.ban
            if (flags and 0x02 != 0) p += 4        // sample-description-index
            val bDef = flags and 0x08 != 0
            val bTam = flags and 0x10 != 0
            val bFlags = flags and 0x20 != 0
            if (bDef) { duracionDef = data.u32(p).toInt(); p += 4 }
            if (bTam) { tamDef = data.u32(p).toInt(); p += 4 }
            if (bFlags) { flagsDef = data.u32(p).toInt(); p += 4 }
            val defaultBase = flags and 0x20000 != 0
            // The data base is the moof start when the flag says so or for the first traf.
            // Otherwise it continues from the end of the previous traf's data.
            if (defaultBase || resultado.isEmpty()) base = moof.ini

            var tiempo: Long = 0
            val tfdt = busca(data, traf.ini + traf.cab, traf.fin, listOf("tfdt")).firstOrNull() ?: return null
            var q = tfdt.ini + tfdt.cab
            tiempo = if (data[q].toInt() == 1) data.u64(q + 4) else data.u32(q + 4)

            val lista = mutableListOf<M>()
            var datos = base
            for (trun in busca(data, traf.ini + traf.cab, traf.fin, listOf("trun"))) {
                q = trun.ini + trun.cab
                val tflags = (data.u32(q) and 0xFFFFFF).toInt(); q += 4
                val cuantas = data.u32(q).toInt(); q += 4
                if (tflags and 0x01 != 0) { datos = data.u32(q).toInt() + base; q += 4 }
                var flagsPrimero: Int? = null
                if (tflags and 0x04 != 0) { flagsPrimero = data.u32(q).toInt(); q += 4 }
                repeat(cuantas) { i ->
                    var dur = duracionDef
                    var tam = tamDef
                    var fl = flagsDef
                    var ct = 0
                    if (tflags and 0x100 != 0) { dur = data.u32(q).toInt(); q += 4 }
                    if (tflags and 0x200 != 0) { tam = data.u32(q).toInt(); q += 4 }
                    if (tflags and 0x400 != 0) { fl = data.u32(q).toInt(); q += 4 }
                    else if (i == 0 && flagsPrimero != null) fl = flagsPrimero
                    if (tflags and 0x800 != 0) { ct = data.u32(q).toInt(); q += 4 }
                    // Each sample must lie after the moof and inside the given range, otherwise
                    // the whole fragment is rejected.
                    if (tam < 0 || datos < moof.fin || datos + tam > hasta) return null
                    val datosOrig = datos
                    datos += tam
                    // The sample keeps a reference into data together with its offset; its bytes
                    // are copied only when a piece is written.
                    lista.add(M(tiempo, dur, data, datosOrig, tam, fl, ct))
                    // The duration is read as unsigned 32-bit, so a large value does not make the
                    // time go backwards.
                    tiempo += dur.toLong() and 0xFFFFFFFFL
                }
            }
            // A track appearing in two trafs of one moof is rejected.
            if (resultado.containsKey(trackId)) return null   // pista repetida
            resultado[trackId] = lista
            base = datos
        }
        return resultado
    }

    // ---------- unos numeritos ----------

    private fun ByteArray.u32(pos: Int) =
        ((this[pos].toLong() and 0xFF) shl 24) or
        ((this[pos + 1].toLong() and 0xFF) shl 16) or
        ((this[pos + 2].toLong() and 0xFF) shl 8) or
        (this[pos + 3].toLong() and 0xFF)

    private fun ByteArray.u64(pos: Int) = (u32(pos) shl 32) or u32(pos + 4)

    companion object {
        // Serves both as seconds of buffered video and as samples per piece.
        const val RETENER = 12.0  // segundos de video que se retienen como mucho (y muestras de video por pieza)
        const val ADELANTO = 5.0  // segundos que puede ir por delante el audio que se suelta
    }
}
