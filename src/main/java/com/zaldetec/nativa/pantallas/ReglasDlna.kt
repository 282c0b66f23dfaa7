package com.zaldetec.nativa.pantallas

import java.util.Locale

// Las reglas del envío DLNA, sin red ni aparato.
object ReglasDlna
{
    // Cómo se sirve la fuente a la tele.
    enum class Camino { TAL_CUAL, CONTINUO }

    // Qué se hace con el audio de la fuente.
    enum class Audio { TAL_CUAL, ESTEREO, AAC, NO }

    fun directoVale(directo: Boolean, tipo: String): Boolean =
        !directo && tipo != "archivo"

    // It streams continuously only if the source is live or has a state, the process is running
    // and the audio is kept.
    fun camino(directo: Boolean, estado: String, corriendo: Boolean, audio: Audio): Camino =
        if ((directo || estado != "ninguno") && corriendo && audio != Audio.NO) Camino.CONTINUO else Camino.TAL_CUAL

    fun audio(codec: String?, paraTele: Boolean): Audio = when (codec)
    {
        // Sin codec conocido se deja como está.
        null -> Audio.TAL_CUAL
        // Estos se bajan a estéreo cuando es para la tele.
        "audio/vnd.dts", "audio/vnd.dts.hd", "audio/vnd.dts.uhd", "audio/true-hd" ->
            if (paraTele) Audio.ESTEREO else Audio.NO
        // Los que AudioTs reconoce pasan tal cual; el resto se pasa a AAC.
        else -> if (AudioTs.de(codec) != null) Audio.TAL_CUAL else if (paraTele) Audio.AAC else Audio.NO
    }

    // Cabeceras de la respuesta HTTP para el envío continuo.
    fun cabecerasContinuo(subtitulo: String?): String =
        (listOf(
            "HTTP/1.1 200 OK",
            "Content-Type: $TIPO_CONTINUO",
            "Accept-Ranges: none",
            "Access-Control-Allow-Origin: *",
            "transferMode.dlna.org: Streaming",
            "contentFeatures.dlna.org: $PERFIL_CONTINUO;$MARCAS"
        ) + listOfNotNull(subtitulo?.let { "CaptionInfo.sec: $it" }) + "Connection: close")
            .joinToString("\r\n") + "\r\n\r\n"

    // Rehace las cabeceras recibidas: quita tipo, conexión y las de CORS y
    // añade las propias del envío DLNA.
    fun cabecerasVideo(cabeceras: String, tipo: String, subtitulo: String?): String =
        (cabeceras.trimEnd().lines()
            .filter {
                // The filters ignore case. Empty lines are dropped so that the block ends with
                // exactly one blank line.
                it.isNotEmpty() && !it.startsWith("Content-Type:", true) && !it.startsWith("Connection:", true)
            }
            .filterNot { it.startsWith("Access-Control-", true) } +
            listOf(
                "Content-Type: $tipo",
                "Accept-Ranges: bytes",
                "Access-Control-Allow-Origin: *",
                "transferMode.dlna.org: Streaming",
                "contentFeatures.dlna.org: $PERFIL;$MARCAS"
            ) + listOfNotNull(subtitulo?.let { "CaptionInfo.sec: $it" }) + "Connection: close")
            .joinToString("\r\n") + "\r\n\r\n"

    const val MARCAS = "DLNA.ORG_FLAGS=01700000000000000000000000000000"
    const val PERFIL = "DLNA.ORG_OP=01;DLNA.ORG_CI=0"
    const val PERFIL_CONTINUO = "DLNA.ORG_OP=00;DLNA.ORG_CI=1"
    const val TIPO_CONTINUO = "video/mpeg"

    // Cuánto esperar a que lleguen todos: nada si ya están o si falta mucho;
    // si no, el doble de lo que se calcula que falta, con tope.
    fun esperaATodos(hechos: Int, total: Int, msMedioPromedio: Long): Long = when
    {
        total <= 0 || hechos >= total -> 0L
        // Without progress data, the wait is 2500 ms only for 60 lines or fewer; longer sets get
        // no wait.
        hechos <= 0 || msMedioPromedio <= 0 ->
        if (total <= POCAS_FRASES) ESPERA_POCAS_MS else 0L
        else ->
        {
            // Remaining time is scaled by the share already done. With 10 of 40 done at 200 ms,
            // this gives 30*200/10 = 600, and the wait is 600*2+500 = 1700 ms.
            val msAlQuedan = (total - hechos) * msMedioPromedio / hechos
            if (msAlQuedan > FALTA_POCO_MS) 0L
            else minOf(ESPERA_TODOS_TOPE_MS, msAlQuedan * 2 + 500)
        }
    }

    const val SIN_PEDIR_MS = 10_000L

    const val FALTA_POCO_MS = 4_000L

    const val ESPERA_TODOS_TOPE_MS = 6_000L

    const val ESPERA_POCAS_MS = 2_500L

    const val POCAS_FRASES = 60

    const val EN_MARCHA_MS = 3_000L

    const val EN_MARCHA_SALTO_MS = 5_000L

    // Decide si la reproducción está en marcha: la posición tiene que avanzar
    // al menos "hace" desde la base sin saltar más de lo que pasó en el reloj.
    class EnMarcha(private val hace: Long = EN_MARCHA_MS)
    {
        var si = false
            private set

        private var basePos = -1L
        private var baseMs = 0L

        fun ver(pos: Long?, msTope: Long): Boolean
        {
            // Once it is true it stays true; no call resets it.
            if (si) return true
            if (pos == null) return false
            // Sin base, sin avance o con un salto mayor que el tiempo pasado se toma nueva base.
            if (basePos < 0 || pos <= basePos || pos - basePos > msTope - baseMs + EN_MARCHA_SALTO_MS)
            {
                basePos = pos
                baseMs = msTope
                return false
            }
            // For example, base 10000 and position 13000 with hace 3000 gives true.
            if (pos - basePos >= hace) si = true
            return si
        }
    }

    // Índice de la primera marcada, o 0 si no hay ninguna.
    fun deFabrica(seleccionadas: List<Boolean>): Int =
        seleccionadas.indexOf(true).takeIf { it >= 0 } ?: 0

    // Adelanta los tiempos de un SRT en el desfase dado. Las entradas que
    // terminan antes se quitan, las que empiezan antes se recortan a cero y
    // se renumeran.
    fun correrSrt(srt: ByteArray, desfasMs: Long): ByteArray
    {
        // A zero or negative offset returns the same array unchanged.
        if (desfasMs <= 0L) return srt
        val re = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{3})""")
        fun ms(m: MatchResult): Long =
            ((m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 +
                m.groupValues[3].toLong()) * 1000) + m.groupValues[4].toLong()
        fun hms(t: Long): String
        {
            val h = t / 3_600_000; val m = t / 60_000 % 60
            val s = t / 1000 % 60; val ms = t % 1000
            return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", h, m, s, ms)
        }
        val out = StringBuilder()
        var n = 0
        // CRLF becomes LF first, so the output always uses bare LF.
        for (bloque in srt.toString(Charsets.UTF_8).replace("\r\n", "\n").split(Regex("\n\\s*\n")))
        {
            val lineas = bloque.trim('\n').lines()
            val i = lineas.indexOfFirst { "-->" in it }
            if (i < 0) continue
            val tiempos = re.findAll(lineas[i]).toList()
            // A block needs two timestamps on its arrow line, or it is dropped.
            if (tiempos.size < 2) continue
            val fin = ms(tiempos[1]) - desfasMs
            if (fin <= 0) continue // terminaba antes del desfase: se quita
            out.append(++n).append('\n')
                .append(hms(maxOf(0, ms(tiempos[0]) - desfasMs)))
                .append(" --> ").append(hms(fin)).append('\n')
            for (t in lineas.drop(i + 1)) out.append(t).append('\n')
            out.append('\n')
        }
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    // Si el rango pedido empieza en cero, falta o no se entiende.
    fun continuoDesdeCero(rangePed: String?): Boolean
    {
        // "bytes=-500" has nothing before the dash, so it counts as zero. Text with no '=', or an
        // unreadable start, also counts as from zero.
        val rango = rangePed?.substringAfter('=', "")?.trim().orEmpty()
        return rango.isEmpty() || (rango.substringBefore('-').trim().toLongOrNull() ?: 0L) == 0L
    }

    fun ligero(duracionMin: Double, territorial: Boolean, subEn: Boolean, avanza: Boolean): Boolean =
        (duracionMin > 30.0 && !territorial) || subEn || avanza

    // Si hay varias pistas y se eligió una que no es la de por defecto.
    fun otroAudio(pistas: Int, elegida: Int, defecto: Int): Boolean =
        pistas > 1 && elegida >= 0 && elegida != defecto
}
