package com.zaldetec.nativa.pantallas

/**
 * Empaquetador de MPEG-TS (ISO/IEC 13818-1). Emite un trozo autocontenido por llamada:
 * PAT (PID 0) + PMT (PID 4096) + frames de video (PID 256) + pistas de audio elementales (PID 257).
 * Los contadores de continuidad se conservan entre llamadas.
 *
 * PES de video sin length (0 = ilimitado). Los PTS van en 90 kHz relativos a base90 más un margen fijo
 * de DESFASE_90K; el DTS de video es el PTS ordenado menos dtsOff.
 */
class MuxTs(
    private val hevc: Boolean,
    private val audio: AudioTs?,
    var base90: Long = 0L,
    private val pcrAntes: Long = 0L,
) {
    // Retardo entre PTS y DTS de video; solo crece si la reordenación de un trozo lo supera.
    var dtsOff: Long = 0L
    private val continuidad = IntArray(8192)

    class V(val pts: Long, val clave: Boolean, val datos: ByteArray)

    fun trozo(video: List<V>, aes: List<Pair<Long, ByteArray>>, params: ByteArray, esTs: Boolean): ByteArray {
        val out = java.io.ByteArrayOutputStream(video.sumOf { it.datos.size } + aes.sumOf { it.second.size } + 65536)
        tabla(out, 0, pat()); tabla(out, 4096, pmt(esTs))
        // PTS = relativo a base90 en 90 kHz + margen fijo.
        val portePresent = video.map { it.pts * 9 / 100 + 90000L - base90 }
        val porteOrd = portePresent.sorted()
        // Retardo máximo entre el PTS en orden de salida y el de presentación (reordenación por B-frames).
        var maxLag = 0L
        for (i in video.indices) {
            val lag = porteOrd[i] - portePresent[i]; if (lag > maxLag) maxLag = lag
        }
        // dtsOff = máx retardo del trozo + una trama (duración media, mínimo 1).
        val tramaC = if (video.size > 1) maxOf((porteOrd.last() - porteOrd.first()) / (video.size - 1), 1L) else 3600L
        val junta = maxLag + tramaC
        if (junta > dtsOff) dtsOff = junta
        // Delimitador de unidad de acceso según el códec.
        val es = if (hevc) byteArrayOf(0, 0, 0, 1, 0x46, 0x01, 0x50) else byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte())
        var aei = 0
        val aid = audio?.sid ?: 0xC0
        for (i in video.indices) {
            val dts = porteOrd[i] - dtsOff
            while (aei < aes.size && aes[aei].first * 9 / 100 + 90000L - base90 <= dts) {
                pes(out, PID_AUDIO, aid, aes[aei].second, aes[aei].first * 9 / 100 + 90000L - base90, null, null); aei++
            }
            val f = video[i]
            val payload = if (f.clave) es + params + f.datos else es + f.datos
            val ptsVideo = portePresent[i]
            // PCR = DTS menos pcrAntes, sin bajar de 0.
            var pcr = dts - pcrAntes
            if (pcr < 0L) pcr = 0L
            pes(out, PID_VIDEO, 0xE0, payload, ptsVideo, dts, pcr)
        }
        while (aei < aes.size) {
            pes(out, PID_AUDIO, aid, aes[aei].second, aes[aei].first * 9 / 100 + 90000L - base90, null, null); aei++
        }
        return out.toByteArray()
    }

    /** 33 bits de 90 kHz en 5 bytes del PES (prefijo en el nibble alto). */
    private fun encodeTimestamp(t: Long): ByteArray {
        val v = t and 0x1FFFFFFFFL
        return byteArrayOf(
            ((2 shl 4) or (((v shr 30) and 7).toInt() shl 1) or 1).toByte(),
            ((v shr 22) and 0xFF).toByte(),
            ((((v shr 15) and 0x7F).toInt() shl 1) or 1).toByte(),
            ((v shr 7) and 0xFF).toByte(),
            (((v and 0x7F).toInt() shl 1) or 1).toByte(),
        )
    }

    // Escribe el PES en paquetes de 188 bytes con el contador de continuidad de su PID; el primero
    // lleva el PCR en el campo de adaptación si se indica.
    private fun pes(out: java.io.ByteArrayOutputStream, pid: Int, sid: Int, pay: ByteArray, pts: Long, dts: Long?, pcr: Long?) {
        val h = java.io.ByteArrayOutputStream()
        h.write(byteArrayOf(0, 0, 1, sid.toByte()))
        val ocLen = (if (dts != null && dts != pts) 10 else 5)
        var plen = 3 + ocLen + pay.size
        if (sid == 0xE0 || plen > 0xFFFF) plen = 0
        h.write(byteArrayOf((plen shr 8).toByte(), plen.toByte(), 0x80.toByte(),
            (if (dts != null && dts != pts) 0xC0 else 0x80).toByte(), ocLen.toByte()))
        h.write(encodeTimestamp(pts).apply { this[0] = ((this[0].toInt() and 0x0F) or (if (dts != null && dts != pts) 0x30 else 0x20)).toByte() })
        if (dts != null && dts != pts) h.write(encodeTimestamp(dts).apply { this[0] = ((this[0].toInt() and 0x0F) or 0x10).toByte() })
        val pesH = h.toByteArray()
        val full = pesH + pay
        var off = 0; var pusi = true
        while (off < full.size) {
            val adapt = if (pusi && pcr != null) byteArrayOf(0x10, (pcr shr 25).toByte(), (pcr shr 17).toByte(),
                (pcr shr 9).toByte(), (pcr shr 1).toByte(), (((pcr and 1L).toInt() shl 7) or 0x7E).toByte(), 0x00) else null
            val adapLen = if (adapt != null) 1 + adapt.size else 0
            val payRoom = 184 - adapLen; val take = minOf(payRoom, full.size - off)
            // Relleno con bytes 0xFF en el campo de adaptación; con un solo byte libre basta un campo
            // de longitud 0.
            var af = adapt
            if (take < payRoom) {
                val pad = payRoom - take
                af = if (af == null) { if (pad == 1) byteArrayOf() else ByteArray(1) { 0 } + ByteArray(pad - 2) { 0xFF.toByte() } }
                     else af + ByteArray(pad) { 0xFF.toByte() }
            }
            val pkt = ByteArray(188)
            pkt[0] = 0x47
            pkt[1] = (((if (pusi) 0x40 else 0) or ((pid shr 8) and 0x1F))).toByte()
            pkt[2] = (pid and 0xFF).toByte()
            pkt[3] = (((if (af != null) 0x30 else 0x10) or (continuidad[pid]++ and 0x0F))).toByte()
            var o = 4
            if (af != null) { pkt[4] = af.size.toByte(); System.arraycopy(af, 0, pkt, 5, af.size); o = 5 + af.size }
            System.arraycopy(full, off, pkt, o, take)
            out.write(pkt); off += take; pusi = false
        }
    }

    /** @param conAudio si true, la PMT declara también la pista de audio (PID 257). */
    private fun pmt(conAudio: Boolean): ByteArray {
        val tipoVideo = (if (hevc) 0x24 else 0x1B).toByte()
        val esInfo = audio?.descriptor ?: ByteArray(0)
        val cabecera = byteArrayOf(0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00,
            tipoVideo, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00)
        val pistaAudio = if (conAudio) {
            val tipoAudio = (audio?.tipo ?: 0x0F).toByte()
            byteArrayOf(tipoAudio, 0xE1.toByte(), 0x01,
                (0xF0 or ((esInfo.size shr 8) and 0x0F)).toByte(), (esInfo.size and 0xFF).toByte()) + esInfo
        } else {
            ByteArray(0)
        }
        return seccion(0x02, 1, cabecera + pistaAudio)
    }

    /** Envuelve una sección PSI en un paquete TS completo (188 bytes) y la escribe con su contador. */
    private fun tabla(out: java.io.ByteArrayOutputStream, pid: Int, sec: ByteArray) {
        val pkt = ByteArray(188) { -1 }
        pkt[0] = 0x47
        pkt[1] = (0x40 or ((pid shr 8) and 0x1F)).toByte()
        pkt[2] = (pid and 0xFF).toByte()
        pkt[3] = (0x10 or (continuidad[pid]++ and 0x0F)).toByte()
        pkt[4] = 0x00                                                    // pointer_field
        System.arraycopy(sec, 0, pkt, 5, sec.size)
        out.write(pkt)
    }

    private fun pat() = seccion(0x00, 0x0001, byteArrayOf(0x00, 0x01, 0xF0.toByte(), 0x00))

    companion object {
        const val PID_VIDEO = 0x100
        const val PID_AUDIO = 0x101
        const val PID_PMT = 0x1000
        const val DESFASE_90K = 90000L                                 // margen fijo sumado a los PTS (1 s a 90 kHz)

        /** CRC-32/MPEG-2 (poly 0x04C11DB7, sin reflexión) — el de las secciones PSI. */
        fun crc32(d: ByteArray): Int {
            var c = -1
            for (b in d) { c = c xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { c = if ((c and (1 shl 31)) != 0) (c shl 1) xor 0x04C11DB7 else (c shl 1) } }
            return c                                                  // seed 0xFFFFFFFF, sin xorout
        }

        /** Renumera el contador de continuidad por PID sobre un trozo ya ensamblado de n bytes. */
        fun renumerar(ts: ByteArray, n: Int, cc: IntArray) {
            var i = 0
            while (i + 188 <= n) {
                if (ts[i] == 0x47.toByte() && (ts[i + 3].toInt() and 0x10) != 0) {
                    val pid = ((ts[i + 1].toInt() and 0x1F) shl 8) or (ts[i + 2].toInt() and 0xFF)
                    ts[i + 3] = ((ts[i + 3].toInt() and 0xF0) or (cc[pid]++ and 0x0F)).toByte()
                }; i += 188
            }
        }

        fun seccion(tableId: Int, idExt: Int, datos: ByteArray): ByteArray {
            val body = byteArrayOf(((idExt shr 8) and 0xFF).toByte(), idExt.toByte(),
                0xC1.toByte() /*v0, current=1*/, 0x00, 0x00) + datos
            val len = body.size + 4                                    // + CRC32
            val s = byteArrayOf(tableId.toByte(), (0xB0 or ((len shr 8) and 0x0F)).toByte(), (len and 0xFF).toByte()) + body
            val crc = crc32(s)
            return s + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
        }
    }
}
