package com.zaldetec.nativa.pantallas

import java.net.URL

import kotlin.math.abs

/**
 * La lógica del puente HLS que es pura: texto entra, texto o valor sale.
 */
object ReglasPuente {

  private val conUri = Regex("""URI="([^"]*)"""")

  /** Tipo MIME para la respuesta, según la extensión del recurso. */
  fun tipoDe(ext: String): String = when (ext) {
    "m3u8" -> "application/vnd.apple.mpegurl"
    "ts" -> "video/mp2t"
    "m4s", "mp4" -> "video/mp4"
    "aac" -> "audio/aac"
    "ac3" -> "audio/ac3"
    "ec3" -> "audio/eac3"
    "vtt" -> "text/vtt"
    else -> "application/octet-stream"
  }

  /** Contenedor por el que sirve el recurso: la lista pide m3u8; lo demás sale
   *  de su propia extensión. Cosa ajena o rara → ts. */
  fun extension(ruta: String, esLista: Boolean): String {
    if (esLista) return "m3u8"
    // The query and fragment go first, and only the last path segment counts, so a dot in a
    // directory or a parameter is never taken as the extension. "a/seg?x=1.ts" gives "" and falls
    // back to "ts".
    val ext = ruta.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
      .lowercase()
    // "key" keeps its own extension, although tipoDe has no case for it and answers
    // application/octet-stream.
    return if (ext in setOf("m3u8", "ts", "m4s", "mp4", "aac", "ac3", "ec3", "key", "vtt")) ext else "ts"
  }

  /**
   * ¿Es lista HLS o son segmentos? Mira la CABECERA, no la ruta: que el cuerpo
   * EMPIECE por "#EXTM3U" (tras un posible BOM y blancos).
   */
  fun esLista(cabecera: ByteArray, n: Int = cabecera.size): Boolean {
    var i = 0
    // The UTF-8 BOM is skipped only at offset 0. Leading whitespace is skipped after it.
    if (n >= 3 && cabecera[0] == 0xEF.toByte() && cabecera[1] == 0xBB.toByte() && cabecera[2] == 0xBF.toByte()) {
      i = 3
    }
    while (i < n && cabecera[i].toInt().toChar().isWhitespace()) i++
    if (n - i < 7) return false
    val marca = "#EXTM3U"
    for (j in marca.indices) if (cabecera[i + j] != marca[j].code.toByte()) return false
    return true
  }

  /** ¿Contenido MPEG-TS? Sync byte en 0, y repetido a un paquete de distancia
   *  cuando el cuerpo da para tanto. */
  fun esTs(cabecera: ByteArray, n: Int = cabecera.size): Boolean =
    n >= 188 && cabecera[0] == 0x47.toByte() && (n <= 188 || cabecera[188] == 0x47.toByte())

  /**
   * Reescribe el m3u8 que se le sirve al reproductor: cada URI, de segmento o
   * de atributo URI=, se resuelve contra [urlLista] y pasa por [tuModo]. Con
   * [claves] >= 0, en cada grupo de audio solo la pista de ese índice queda
   * como DEFAULT/AUTOSELECT.
   */
  fun reescribir(
    lista: String, urlLista: String, claves: Int = -1,
    tuModo: (String, Boolean) -> String,
  ): String {
    // A relative URI is resolved against the playlist URL. If either is malformed, the URL
    // constructor throws and the text passes through unchanged.
    val resolver = { s: String ->
      try {
        URL(URL(urlLista), s).toString()
      } catch (e: Exception) {
        s
      }
    }
    fun porDefecto(audio: String, primero: Boolean) =
      Regex("""(DEFAULT|AUTOSELECT)=(YES|NO)""")
        .replace(audio) { """${it.groupValues[1]}=${if (primero) "YES" else "NO"}""" }
        .let { if (it.contains("DEFAULT=")) it else "$it,DEFAULT=${if (primero) "YES" else "NO"}" +
          if (it.contains("AUTOSELECT=")) "" else ",AUTOSELECT=${if (primero) "YES" else "NO"}" }

    // Audio renditions are counted per GROUP-ID, so claves indexes within each group. A tag
    // without GROUP-ID counts under the empty group.
    val audiosVistos = mutableMapOf<String, Int>()
    // La línea que sigue a un EXT-X-STREAM-INF es la URI de otra lista.
    var trasStreamInf = false
    // Lines are rejoined with "\n", so CRLF becomes LF. A trailing newline survives because
    // lineSequence yields a final empty line.
    return lista.lineSequence().joinToString("\n") { line ->
      val t = line.trim()
      when {
        t.isEmpty() -> line
        t.startsWith("#") -> {
          if (t.startsWith("#EXT-X-STREAM-INF")) trasStreamInf = true
          // El URI= de MEDIA e I-FRAME-STREAM-INF apunta a otra lista.
          val esRd = t.startsWith("#EXT-X-MEDIA:") || t.startsWith("#EXT-X-I-FRAME-STREAM-INF")
          val base = when {
            claves < 0 -> line
            t.startsWith("#EXT-X-MEDIA:") && t.contains("TYPE=AUDIO") -> {
              val grupo = Regex("""GROUP-ID="([^"]*)"""").find(t)?.groupValues?.get(1).orEmpty()
              val vistos = audiosVistos[grupo] ?: 0
              audiosVistos[grupo] = vistos + 1
              porDefecto(line, vistos == claves)
            }
            else -> line
          }
          // Only quoted URI values change, and the DEFAULT/AUTOSELECT edits made into base are
          // kept. MEDIA and I-FRAME-STREAM-INF pass true to tuModo.
          if (t.contains("URI=\"")) conUri.replace(base) { m -> """URI="${tuModo(resolver(m.groupValues[1]), esRd)}"""" } else base
        }
        else -> {
          // Only the first URI line after STREAM-INF is passed as a playlist. Tags in between do
          // not clear the flag.
          val nueva = tuModo(resolver(t), trasStreamInf)
          trasStreamInf = false
          nueva
        }
      }
    }
  }

  /** ¿Hay audio aparte, declarado en la lista con su propia URI? */
  fun audioAparte(lista: String): Boolean =
    lista.lines().any { it.startsWith("#EXT-X-MEDIA:") && it.contains("TYPE=AUDIO") && it.contains("URI=") }

  /** ¿Hay EXT-X-KEY de verdad (no METHOD=NONE)? Mira la LISTA tal y como la
   *  dieron. */
  fun cifrada(lista: String): Boolean =
    lista.lines().any { it.startsWith("#EXT-X-KEY") && !it.contains("METHOD=NONE") }

  /** Lee una lista de medios: segmentos con su número de secuencia y si van
   *  tras un DISCONTINUITY, TARGETDURATION (6 si falta) y si trae ENDLIST. */
  fun leerLista(lista: String): ListaHls {
    var seq = 0L
    var objetivo = 6
    var fin = false
    var discont = false
    val segs = mutableListOf<SegHls>()
    // Every non-tag line is a segment. Numbering starts at MEDIA-SEQUENCE (0 if missing or
    // unreadable) and rises by one per segment. A DISCONTINUITY marks only the next segment.
    for (l in lista.lineSequence().map { it.trim() }) {
      when {
        l.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seq = l.substringAfter(':').trim().toLongOrNull() ?: 0L
        l.startsWith("#EXT-X-TARGETDURATION:") -> objetivo = l.substringAfter(':').trim().toIntOrNull() ?: 6
        // El DISCONTINUITY-SEQUENCE es un contador de la lista, no un salto.
        l.startsWith("#EXT-X-DISCONTINUITY") && !l.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> discont = true
        l.startsWith("#EXT-X-ENDLIST") -> fin = true
        l.isEmpty() || l.startsWith("#") -> {}
        else -> { segs += SegHls(seq, l, discont); seq++; discont = false }
      }
    }
    return ListaHls(segs, objetivo, fin)
  }

  class SegHls(val n: Long, val uri: String, val salto: Boolean)
  class ListaHls(val segs: List<SegHls>, val objetivo: Int, val fin: Boolean)

  /**
   * Reproducción clavada: con [reproduciendo] y la posición a menos de 1 s de
   * la anterior, dice si ya pasaron [limiteMs] desde entonces; en otro caso
   * toma la posición y el instante como nueva referencia.
   */
  class Clavado(private val limiteMs: Long = 25_000L) {
    /**
     * -1 means there is no reference yet, so the first playing call only records.
     */
    private var pos = -1L
    private var desde = 0L

    fun ver(pos: Long, desde: Long, reproduciendo: Boolean): Boolean {
      if (reproduciendo) {
        val anterior = this.pos
        // While the position stays within 1 s, the reference is not moved, so time counts from the
        // first stuck sample. With the default 25 000, pos 5000 at 0 ms followed by 5400 at 26 000
        // ms gives true.
        if (anterior >= 0L && abs(pos - anterior) <= 1000L) {
          return desde - this.desde >= limiteMs
        }
      }
      this.pos = pos
      this.desde = desde
      return false
    }
  }

  /** ¿Vuelve a probarse tras este código HTTP? 403, 429, 458, 509 y 500–504. */
  fun vuelveAProbar(codigo: Int): Boolean =
    codigo == 403 || codigo == 429 || codigo == 458 || codigo == 509 || codigo in 500..504

  /** ¿Se pide otra vuelta? Solo mientras no pasen 300 000 ms. */
  fun sigueProbando(detDelHilo: Long): Boolean = detDelHilo < 300_000L

  /** Espera antes de recargar la lista según los fallos seguidos; 30 s a partir
   *  del cuarto. */
  fun esperaRecarga(fallos: Int): Long =
    longArrayOf(3_000L, 8_000L, 15_000L, 30_000L).getOrElse(fallos) { 30_000L }

  /** Un segundo por cada uno de [objetivo], con tope de cinco. */
  fun esperaCorte(objetivo: Int): Long = minOf(1000L * objetivo, 5000L)

  /** ¿Toca recargar? En la vuelta 4, o en la 0 si [pendiente]. */
  fun tocaRecargar(vuelta: Int, pendiente: Boolean): Boolean = vuelta == 4 || vuelta == 0 && pendiente

  /**
   * La URI de la variante de mayor BANDWIDTH de una lista maestra, o null si
   * no hay ninguna.
   */
  fun variante(lista: String): String? {
    val lineas = lista.lines()
    // Starting at -1 means a variant without BANDWIDTH (read as 0) is still chosen. The strict
    // comparison means ties keep the first.
    var mejorBw = -1L; var mejor: String? = null
    var i = 0
    while (i < lineas.size) {
      val t = lineas[i].trim()
      if (t.startsWith("#EXT-X-STREAM-INF")) {
        // The ':' or ',' before BANDWIDTH keeps AVERAGE-BANDWIDTH from matching.
        val bw = Regex("[:,]BANDWIDTH=(\\d+)").find(t)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        var j = i + 1
        // Blank lines and other tags between STREAM-INF and its URI are skipped. A STREAM-INF with
        // no URI after it is ignored.
        while (j < lineas.size && (lineas[j].trim().isEmpty() || lineas[j].trim().startsWith("#"))) j++
        if (j < lineas.size && bw > mejorBw) { mejorBw = bw; mejor = lineas[j].trim() }
      }
      i++
    }
    return mejor
  }

}
