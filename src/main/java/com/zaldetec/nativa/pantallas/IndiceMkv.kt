package com.zaldetec.nativa.pantallas

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lee el Cues (índice de TIEMPOS) del Matroska, y con él va saltando a los
 * bloques que quiere. Nunca leemos el Segment entero.
 *
 * Del formato EBML solamente la columna vertebral:
 *  EBML -> Segment -> SeekHead (ahí vienen los punteros) -> Info (la escala) ->
 *  Tracks (quién ES cada pista) -> Cues (los tiempos y los sitios).
 */
object IndiceMkv {

    /**
     * Una pista del contenedor (un bloque TrackEntry del Tracks).
     *  tipo: 1 = vídeo, 2 = audio, 17 = subtítulos (la tabla de Matroska).
     */
    class Pista(
        val numero: Long,
        val tipo: Int,
        val codec: String,       // S_TEXT/UTF8, S_HDMV/PGS, V_MPEG4/ISO/AVC...
        val idioma: String,      // el lang, o el lang-bcp47, o "eng" por defecto
    )

    /**
     * Una fila del Cues: cuándo empieza un bloque, de qué pista es y dónde está.
     */
    class Entrada(
        val tiempo: Long,        // en unidades de la escala, no en ms
        val pista: Long,         // el número de la pista
        val cluster: Long,       // desde el FINAL del encabezado del Segment
        val relativa: Long,      // desde los datos del cluster; -1 si el Cues no la dio
        val duracion: Long,      // 0 si el Cues no la dio
    )

    class Indice(
        /** Dónde empiezan los datos del Segment: todos los punteros se cuentan desde aquí. */
        val inicio: Long,
        val escala: Long,        // ns por unidad, 1'000'000 por defecto
        val pistas: List<Pista>,
        val entradas: List<Entrada>,
    )

    private const val SEGMENT = 0x18538067L
    private const val SEEKHEAD = 0x114D9B74L
    private const val SEEK = 0x4DBBL
    private const val SEEK_ID = 0x53ABL
    private const val SEEK_POS = 0x53ACL
    private const val INFO = 0x1549A966L
    private const val ESCALA = 0x2AD7B1L
    private const val TRACKS = 0x1654AE6BL
    private const val TRACK_ENTRY = 0xAEL
    private const val TRACK_NUMBER = 0xD7L
    private const val TRACK_TYPE = 0x83L
    private const val CODEC_ID = 0x86L
    private const val LANGUAGE = 0x22B59CL
    private const val LANGUAGE_BCP47 = 0x22B59DL
    private const val CUES = 0x1C53BB6BL
    private const val CUE_POINT = 0xBBL
    private const val CUE_TIME = 0xB3L
    private const val CUE_POS = 0xB7L
    private const val CUE_CLUSTER = 0xF1L
    private const val CUE_RELATIVA = 0xF0L // CueRelativePosition: el sitio del BLOQUE dentro del Cluster
    private const val CUE_DURACION = 0xB2L
    private const val CUE_TRACK = 0xF7L
    private const val SIMPLE_BLOCK = 0xA3L
    private const val BLOCK_GROUP = 0xA0L
    private const val BLOCK = 0xA1L
    private const val BLOCK_DURATION = 0x9BL

    private val TEXTO = setOf("S_TEXT/UTF8", "S_TEXT/ASS", "S_TEXT/SSA", "S_TEXT/WEBVTT")

    /** Los bytes de un rango por HTTP; error si el servidor no contesta con un rango. */
    fun porHttp(url: String): (Long, Int) -> ByteArray = { pos, len ->
        directo(url)(pos, len) ?: throw IOException("sin rangos")
    }

    /** Como porHttp, pero null si el servidor no contesta con un rango (206). */
    fun directo(url: String): (Long, Int) -> ByteArray? = er@{ pos, len ->
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 20000
        c.setRequestProperty("Range", "bytes=$pos-${pos + len - 1}")
        if (c.responseCode != 206) {
            c.disconnect()
            apuntar("sin rangos (${c.responseCode})")
            return@er null
        }
        c.inputStream.use { stream ->
            // Se guarda lo que llega de verdad, sin reservar de antemano lo pedido.
            val salida = ByteArrayOutputStream()
            val b = ByteArray(8192)
            var n = 0
            while (n < len) {
                val r = stream.read(b, 0, minOf(b.size, len - n)); if (r < 0) break
                salida.write(b, 0, r); n += r
            }
            salida.toByteArray()
        }
    }

    fun leer(rango: (Long, Int) -> ByteArray?): Indice? {
        val cab = rango(0, 256 * 1024)!!

        // EBML primero, y el Segment justo detrás.
        val ebml = elemento(cab, 0) ?: return null
        if (ebml.first != 0x1A45DFA3L) return null
        val seg = elemento(cab, ebml.third + ebml.second.toInt()) ?: return null
        if (seg.first != SEGMENT) return null
        val datosSegment = seg.third.toLong()
        var p = seg.third

        var posCues = -1L
        var posInfo = -1L
        var posTracks = -1L
        var vueltas = 0
        while (p < cab.size - 12 && vueltas++ < 16) {
            val h = elemento(cab, p) ?: break
            val datos = h.third
            if (h.first == SEEKHEAD) {
                val finSeek = h.second.toInt() + datos
                var q = datos
                while (q < finSeek) {
                    val s = elemento(cab, q) ?: break
                    if (s.first == SEEK) {
                        var id = 0L
                        var pos = -1L
                        var r = s.third
                        while (r < s.third + s.second) {
                            val d = elemento(cab, r) ?: break
                            if (d.first == SEEK_ID) id = entero(cab, d.third, d.second.toInt())
                            if (d.first == SEEK_POS) pos = entero(cab, d.third, d.second.toInt())
                            r = d.third + d.second.toInt()
                        }
                        when (id) {
                            INFO -> posInfo = pos
                            CUES -> posCues = pos
                            TRACKS -> posTracks = pos
                        }
                    }
                    q = s.third + s.second.toInt()
                }
            }
            if (h.first == INFO && posInfo < 0) posInfo = p - datosSegment
            if (h.first == TRACKS && posTracks < 0) posTracks = p - datosSegment
            if (h.first == 0x1F43B675L) break // Cluster: empiezan los bloques
            p = datos + h.second.toInt()
        }
        if (posCues < 0) return null

        // Escala y pistas: están por delante de los bloques, casi siempre.
        var escala = 1_000_000L
        if (posInfo >= 0) leerNivel1(datosSegment, cab, rango, posInfo, 1_048_576)?.let { info ->
            elemento(info, 0)?.let { h ->
                if (h.first == INFO) hijos(info, h.third, h.second) { id, len, off ->
                    if (id == ESCALA) escala = entero(info, off, len.toInt())
                }
            }
        }
        val pistas = ArrayList<Pista>()
        if (posTracks >= 0) leerNivel1(datosSegment, cab, rango, posTracks, 4 * 1_048_576)
            ?.let { t ->
                elemento(t, 0)?.let { h ->
                    if (h.first == TRACKS) hijos(t, h.third, h.second) { id, len, off ->
                        if (id == TRACK_ENTRY) {
                            var n = -1L; var tipo = 0; var codec = ""
                            var lang = "eng"; var langBcp = ""
                            hijos(t, off, len) { eid, elen, eoff ->
                                when (eid) {
                                    TRACK_NUMBER -> n = entero(t, eoff, elen.toInt())
                                    TRACK_TYPE -> tipo = entero(t, eoff, elen.toInt()).toInt()
                                    CODEC_ID -> codec = String(t, eoff, elen.toInt(), Charsets.ISO_8859_1).trimEnd('\u0000')
                                    LANGUAGE -> lang = String(t, eoff, elen.toInt(), Charsets.ISO_8859_1).trimEnd('\u0000')
                                    LANGUAGE_BCP47 -> langBcp = String(t, eoff, elen.toInt(), Charsets.ISO_8859_1).trimEnd('\u0000')
                                }
                            }
                            if (n >= 0) pistas.add(Pista(n, tipo, codec, langBcp.ifEmpty { lang }))
                        }
                    }
                }
            }

        // Los puntos de cues: la cabecera del Cues primero, y luego el Cues entero.
        val posAbs = datosSegment + posCues
        val hc = elemento(rango(posAbs, 16)!!, 0) ?: return null
        if (hc.first != CUES) return null
        if (hc.second < 0 || hc.second > Int.MAX_VALUE) return null
        val cues = rango(posAbs + hc.third, hc.second.toInt())!!
        val entradas = ArrayList<Entrada>()
        var r = 0
        while (r < cues.size) {
            val d = elemento(cues, r) ?: break
            if (d.first == CUE_POINT) {
                val puntos = ArrayList<LongArray>() // pista, cluster, relativa, duración
                var tiempo = -1L
                hijos(cues, d.third, d.second) { id, len, off ->
                    if (id == CUE_TIME) tiempo = entero(cues, off, len.toInt())
                    if (id == CUE_POS) {
                        val punto = longArrayOf(-1L, -1L, -1L, 0L)
                        hijos(cues, off, len) { pid, plen, poff ->
                            when (pid) {
                                CUE_TRACK -> punto[0] = entero(cues, poff, plen.toInt())
                                CUE_CLUSTER -> punto[1] = entero(cues, poff, plen.toInt())
                                CUE_RELATIVA -> punto[2] = entero(cues, poff, plen.toInt())
                                CUE_DURACION -> punto[3] = entero(cues, poff, plen.toInt())
                            }
                        }
                        puntos.add(punto)
                    }
                }
                if (tiempo >= 0) puntos.forEach { p2 ->
                    entradas.add(Entrada(tiempo, p2[0], p2[1], p2[2], p2[3]))
                }
            }
            r = d.third + d.second.toInt()
        }

        return Indice(datosSegment, escala, pistas, entradas)
    }

    /** Un elemento de primer nivel entero (id + tamaño + datos), de la cabecera ya leída o pedido aparte. */
    private fun leerNivel1(
        inicio: Long,
        cab: ByteArray,
        rango: (Long, Int) -> ByteArray?,
        pos: Long,
        maximo: Int,
    ): ByteArray? {
        val abs = inicio + pos
        val cabecera = if (abs + 16 <= cab.size) cab.copyOfRange(abs.toInt(), abs.toInt() + 16)
        else rango(abs, 16)!!
        val h = elemento(cabecera, 0) ?: return null
        val tamano = h.second + h.third
        if (tamano > maximo) return null // que no nos vengamos arriba por un fichero raro
        return if (abs + tamano <= cab.size) cab.copyOfRange(abs.toInt(), (abs + tamano).toInt())
        else rango(abs, tamano.toInt())
    }

    /** Un EBML VINT en el sitio: devuelve (valor, ancho); con incluyeMarca se deja el bit de marca (los ids). */
    private fun vint(b: ByteArray, p: Int, incluyeMarca: Boolean): Pair<Long, Int>? {
        if (p >= b.size) return null
        val primero = b[p].toInt() and 0xFF
        var ancho = 1
        var marca = 0x80
        while (ancho <= 8 && (primero and marca) == 0) { ancho++; marca = marca shr 1 }
        if (ancho > 8 || p + ancho > b.size) return null
        var v = if (incluyeMarca) primero.toLong() else (primero and (marca - 1)).toLong()
        for (i in 1 until ancho) v = v shl 8 or (b[p + i].toLong() and 0xFF)
        return Pair(v, ancho)
    }

    /** (id, tamaño, dónde empiezan los datos) del elemento que empieza en p. */
    private fun elemento(b: ByteArray, p: Int): Triple<Long, Long, Int>? {
        if (p >= b.size) return null
        val id = vint(b, p, true) ?: return null
        val tam = vint(b, p + id.second, false) ?: return null
        return Triple(id.first, tam.first, p + id.second + tam.second)
    }

    private fun entero(b: ByteArray, p: Int, len: Int): Long {
        var v = 0L
        for (i in 0 until len) v = v shl 8 or (b[p + i].toLong() and 0xFF)
        return v
    }

    fun sacador(
        rango: (Long, Int) -> ByteArray?,
        idiomaPref: String,
        indicePista: Int,
        norm: (String) -> String,
    ): Sacador? {
        val manual = leer(rango) ?: return null
        val candidatas = manual.pistas.filter {
            it.tipo == 17 && it.codec in TEXTO && norm(it.idioma) == norm(idiomaPref)
        }
        val pista = candidatas.getOrNull(indicePista) ?: candidatas.firstOrNull() ?: return null
        val tiempos = manual.entradas.filter { it.pista == pista.numero && it.cluster >= 0 }
        if (tiempos.isEmpty() || tiempos.any { it.relativa < 0 }) {
            apuntar("Índice MKV: los subtítulos ${pista.idioma} no están en el índice")
            return null
        }
        return Sacador(rango, manual, pista, tiempos)
    }

    fun srt(
        rango: (Long, Int) -> ByteArray?,
        idiomaPref: String,
        indicePista: Int,
        norm: (String) -> String,
        hilos: Int = 8,
    ): ByteArray? {
        val manual = leer(rango) ?: return null
        val candidatas = manual.pistas.filter {
            it.tipo == 17 && it.codec in TEXTO && norm(it.idioma) == norm(idiomaPref)
        }
        val pista = candidatas.getOrNull(indicePista) ?: candidatas.firstOrNull() ?: return null
        val tiempos = manual.entradas.filter { it.pista == pista.numero && it.cluster >= 0 }
        if (tiempos.isEmpty() || tiempos.any { it.relativa < 0 }) {
            apuntar("Índice MKV: los subtítulos ${pista.idioma} no están en el índice")
            return null
        }
        val pool = Executors.newFixedThreadPool(hilos)
        return try {
            val futuros = tiempos.map { t ->
                pool.submit(Callable { bloque(rango, manual, t, pista.codec) })
            }
            val hechos = futuros.mapNotNull {
                try {
                    it.get(60, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    null
                }
            }
            if (hechos.size < tiempos.size / 2) null else aSrt(hechos)
        } finally {
            pool.shutdownNow()
        }
    }

    /** Los instantes (us) de las entradas del vídeo, o de la pista con más entradas; null si hay menos de dos. */
    fun claves(indice: Indice): List<Long>? {
        val z = indice.entradas
        val porPista = z.groupBy { it.pista }
        val pistaVideo = indice.pistas.firstOrNull { it.tipo == 1 }?.numero
        val tiempos = pistaVideo?.let { porPista[it] } ?: porPista.values.maxByOrNull { it.size } ?: return null
        val r = tiempos.map { it.tiempo * indice.escala / 1000 }.distinct().sorted()
        return if (r.size >= 2) r else null
    }

    fun claves(url: String): List<Long>? {
        return try {
            leer(porHttp(url))?.let { claves(it) }
        } catch (e: Exception) {
            apuntar("Índice MKV: no (${e.javaClass.simpleName}: ${e.message})")
            null
        }
    }

    /**
     * Dónde acaba la imagen (ms): el último instante del índice más el salto
     * mediano entre los últimos, entre 2 y 10 s. null si no queda al menos un
     * minuto de cola hasta la duración.
     */
    fun finDeLaImagen(tiempos: List<Long>, duracionMs: Long): Long? {
        if (tiempos.size < 10 || duracionMs <= 0) return null
        val fin = tiempos.last() / 1000
        if (duracionMs - fin < 60_000) return null // no hay cola: al final
        val z = tiempos.takeLast(21).zipWithNext { a, b -> (b - a) / 1000 }.sorted()
        return z[z.size / 2].coerceIn(2_000, 10_000) + fin
    }

    /** El subtítulo de una entrada del índice: (desde, hasta) en us y el texto. */
    private fun bloque(
        rango: (Long, Int) -> ByteArray?,
        manual: Indice,
        miga: Entrada,
        codec: String,
        cabeceras: MutableMap<Long, Int>? = null,
        pistaNum: Long = -1, // el número de pista de este sub
        toc: AtomicInteger? = null, // largo de la última cabecera de cluster vista
    ): Triple<Long, Long, String>? {
        val maximo = 4096
        val clusterAbs = manual.inicio + miga.cluster
        val guia = toc?.get() ?: 0

        // Con la cabecera de otro cluster se prueba a saltar directo al bloque; si no es de la pista, no vale.
        var intento = -1L
        var us: ByteArray? = null
        if (guia > 0 && pistaNum >= 0 && (cabeceras == null || !cabeceras.containsKey(clusterAbs))) {
            intento = clusterAbs + guia + miga.relativa
            us = rango(intento, maximo)!!
            if (!dePista(us, pistaNum)) { intento = -1; us = null }
        }

        if (us == null) {
            // La cabecera del cluster: de la tabla, o leyéndola y apuntándola.
            val cabecera = cabeceras?.get(clusterAbs) ?: run {
                val h = elemento(rango(clusterAbs, 16)!!, 0) ?: return null
                cabeceras?.put(clusterAbs, h.third)
                toc?.set(h.third)
                h.third
            }
            intento = clusterAbs + cabecera + miga.relativa
            us = rango(intento, maximo)!!
        }
        var buscado: ByteArray = us
        val h = elemento(buscado, 0) ?: return null
        val fin = h.third + h.second
        if (fin > buscado.size) {
            val largo = fin.toInt()
            buscado = rango(intento, if (largo > 1_048_576) 1_048_576 else largo)!!
        }

        var texto: ByteArray? = null
        var duracionBloque = -1L
        when (h.first) {
            SIMPLE_BLOCK -> bloqueDeBlock(buscado, h.third, h.second.toInt())?.let { texto = it }
            BLOCK_GROUP -> hijos(buscado, h.third, h.second) { id, len, off ->
                if (id == BLOCK) bloqueDeBlock(buscado, off, len.toInt())?.let { texto = it }
                if (id == BLOCK_DURATION) duracionBloque = entero(buscado, off, len.toInt())
            }
            else -> return null
        }
        val crudo = texto ?: return null
        val ahora = textoDe(String(crudo, Charsets.UTF_8), codec)
        if (ahora.isEmpty()) return null
        val desde = miga.tiempo * manual.escala / 1000
        var dur = -1L
        if (duracionBloque > 0) dur = duracionBloque else if (miga.duracion > 0) dur = miga.duracion
        val hasta = if (dur > 0) manual.escala * dur / 1000 + desde else desde + 4_000_000L
        return Triple(desde, hasta, ahora)
    }

    /** Los datos de un Block: tras el número de pista, 2 bytes de tiempo y 1 de banderas. */
    private fun bloqueDeBlock(b: ByteArray, a: Int, tam: Int): ByteArray? {
        val n = vint(b, a, false) ?: return null
        val desde = n.second + a + 3
        val hasta = a + tam
        return if (desde <= hasta) b.copyOfRange(desde, hasta) else null
    }

    private inline fun hijos(buf: ByteArray, p: Int, largo: Long, proceso: (Long, Long, Int) -> Unit) {
        var a = p; val a2 = minOf(buf.size.toLong(), p + largo).toInt()
        while (a < a2) {
            val e = elemento(buf, a) ?: break
            proceso(e.first, e.second, e.third); a = e.third + e.second.toInt()
        }
    }

    /** ¿El bloque que empieza en buf es de la pista dada? */
    private fun dePista(buf: ByteArray, pista: Long): Boolean {
        val h = elemento(buf, 0) ?: return false
        var prologo = h.third
        if (h.first != SIMPLE_BLOCK) {
            if (h.first != BLOCK_GROUP) return false
            val hijo = elemento(buf, prologo)?.takeIf { it.first == BLOCK } ?: return false
            prologo = hijo.third
        }
        val n = vint(buf, prologo, false) ?: return false
        return n.first == pista
    }

    fun aSrt(hechos: List<Triple<Long, Long, String>>): ByteArray {
        val b = StringBuilder()
        hechos.sortedBy { it.first }.forEachIndexed { i, (desde, hasta, ahora) ->
            b.append(i + 1).append('\n')
                .append(aSrtHora(desde)).append(" --> ").append(aSrtHora(hasta)).append('\n')
                .append(ahora).append("\n\n")
        }
        return b.toString().toByteArray(Charsets.UTF_8)
    }

    private fun aSrtHora(us: Long): String {
        val ms = us / 1000
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
            ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000)
    }

    /** El texto de UN blob: ASS pelado, y a quitarle sobras. */
    fun textoDe(ahora: String, codec: String): String {
        var s = ahora
        if (codec == "S_TEXT/ASS" || codec == "S_TEXT/SSA") {
            val ult = ahora.split(',', limit = 9).getOrElse(8) { ahora }
            s = ult.replace(Regex("\\{[^}]*\\}"), "").replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ")
        }
        return s.replace("\r\n", "\n").trim('\n', ' ', '\u0000')
    }

    class Sacador(
        private val rango: (Long, Int) -> ByteArray?,
        private val ix: Indice,
        private val pista: Pista,
        marcas: List<Entrada>,
    ) {
        /** Las entradas que quedan por sacar, por instante (us). */
        private val quedan = TreeMap<Long, ArrayDeque<Entrada>>()
        /** Cuántas entradas de cada instante se están sacando ahora. */
        private val enCurso = HashMap<Long, Int>()
        val total: Int = marcas.size
        @Volatile var sacados: Int = 0; private set
        @Volatile var parado = false; private set
        @Volatile var fallos: Int = 0; private set

        /** Desde dónde (us) se sigue sacando. */
        @Volatile private var centro: Long = 0L

        /** Los subtítulos ya sacados. */
        private val hechos = ArrayList<Triple<Long, Long, String>>()
        /** Las cabeceras que ya miramos, para no pedirlas dos veces. */
        private val cabeceras = ConcurrentHashMap<Long, Int>()

        /** Largo de la última cabecera de cluster: con él se prueba a saltar directo al bloque. */
        private val guia = AtomicInteger(0)

        init {
            for (entrada in marcas) {
                quedan.getOrPut(us(entrada)) { ArrayDeque() }.addLast(entrada)
            }
        }

        private fun us(miga: Entrada): Long = miga.tiempo * ix.escala / 1000

        private fun siguiente(): Entrada? = synchronized(quedan) {
            if (quedan.isEmpty()) return null
            val clave = quedan.ceilingKey(centro) ?: quedan.firstKey()
            val monton = quedan.getValue(clave)
            val miga = monton.removeFirst()
            if (monton.isEmpty()) quedan.remove(clave)
            enCurso[clave] = (enCurso[clave] ?: 0) + 1
            miga
        }

        /** true si en [desde, hasta) no queda nada por sacar ni se está sacando nada. */
        fun cubierto(desde: Long, hasta: Long): Boolean = synchronized(quedan) {
            quedan.subMap(desde, hasta).isEmpty() && enCurso.keys.none { it in desde until hasta }
        }

        /** El trabajo se ha ido por completo. */
        val acabado: Boolean get() = synchronized(quedan) { quedan.isEmpty() && enCurso.isEmpty() }

        fun parar() { parado = true }

        fun ir(centro: Long) { this.centro = centro }

        @Throws(InterruptedException::class)
        fun sacar(hilos: Int) {
            val bichos = (1..hilos).map {
                Thread {
                    while (!parado) {
                        val entrada = siguiente() ?: break
                        val hecho = try {
                            bloque(rango, ix, entrada, pista.codec, cabeceras, pista.numero, guia)
                        } catch (e: Exception) {
                            synchronized(quedan) { fallos++ }
                            null
                        }
                        synchronized(quedan) {
                            val clave = us(entrada)
                            val n = (enCurso[clave] ?: 1) - 1
                            if (n <= 0) enCurso.remove(clave) else enCurso[clave] = n
                            if (hecho != null) {
                                hechos.add(hecho)
                                sacados++
                            }
                        }
                    }
                }.apply { isDaemon = true; name = "subs-aparte"; start() }
            }
            bichos.forEach { it.join() }
        }

        fun srt(): ByteArray = aSrt(synchronized(quedan) { ArrayList(hechos) })

        fun tiempos(): List<Pair<Long, Long>> = synchronized(quedan) {
            hechos.map { Pair(it.first, it.second) }
        }.sortedBy { it.first }
    }
}
