/*
 * Streams an XMLTV document as LectorXml events and reports each channel and programme through
 * callbacks as soon as its element closes, returning the counts it emitted. Channel state (id,
 * names, icon) lives in locals between the opening and closing `<channel>`. Programme fields build
 * up in a map until `</programme>`, and then programaDe turns them into a ProgramaGuia. A
 * programme without a usable stop is held per channel until the next programme on that channel
 * supplies its end. hora turns XMLTV timestamps into epoch seconds with integer civil-date
 * arithmetic, and falls back to Calendar when a field is out of range.
 */
package com.zaldetec.nativa.tv

import java.io.Reader
import java.util.Calendar
import java.util.TimeZone

/**
 * Lector de XMLTV por stream sobre [LectorXml]: cada `<programme>` se entrega al
 * callback en cuanto termina de leerse. Solo `<channel>` (id, display-names e icono)
 * y `<programme>`.
 */
object LeerXmltv {
    /** Máximo de programas abiertos (sin `stop`) simultáneos que se retienen. */
    const val TOPE_SIN_FIN = 100_000

    /** Totales de canales y programas entregados a los callbacks. */
    class Cuenta {
        /**
         * Each counter goes up right before its callback runs, so a channel with an empty id is
         * never counted.
         */
        var canales: Int = 0
        var programas: Int = 0
    }

    /**
     * Procesa el XMLTV en streaming sobre [reader]. Los `<programme>` cuyo `channel`
     * no pasa [filtro] se saltan enteros: no llaman al callback ni se cuentan.
     * [onCanal] recibe cada canal con id (el llamador filtra nombres).
     */
    fun leer(
        reader: Reader,
        onCanal: (CanalGuia) -> Unit,
        onPrograma: (ProgramaGuia) -> Unit,
        filtro: ((String) -> Boolean)? = null,
    ): Cuenta {
        val parser = LectorXml(reader)
        val cuenta = Cuenta()

        // Canal actual (con display-names)
        var canalId: String? = null
        // The close handler keeps at most 8 names, and each name is cut to 200 characters.
        val nombres = mutableListOf<String>()
        var icono = ""

        // Último programa sin `stop` por canal: se cierra con el `start` del
        // siguiente programa de ese canal.
        val programasAbiertos = linkedMapOf<String, ProgramaGuia>()

        // Buffers reutilizados para no allocar por evento.
        val texto = StringBuilder()
        // Names the element whose text is being collected; while it is null, Texto events are
        // ignored.
        var campoActual: String? = null
        // Non-null only while inside a kept, non-self-closing `<programme>`; child fields are
        // added under their lowercase element name.
        var atributosPrograma: HashMap<String, String>? = null
        val guardarCabecera: (LectorXml.Evento.Abre) -> Unit = guardar@{ evento ->
            val canal = (evento.atributos["channel"] ?: "").trim()
            // The filter sees at most 200 characters of the channel. For a rejected programme,
            // both pieces of state are cleared so that its text cannot attach to the previous
            // programme.
            if (filtro != null && !filtro(canal.take(200))) {
                if (!evento.sola) parser.saltarHastaCerrar("programme")
                atributosPrograma = null
                campoActual = null
                return@guardar
            }
            val atributos = HashMap<String, String>().apply {
                this["start"] = evento.atributos["start"] ?: ""
                this["stop"] = evento.atributos["stop"] ?: ""
                this["channel"] = canal
            }
            // A self-closing programme has no children, so it is built and released at once.
            if (evento.sola) {
                programaDe(atributos)?.let { soltar(programasAbiertos, it, onPrograma) { cuenta.programas++ } }
                atributosPrograma = null
                return@guardar
            }
            atributosPrograma = atributos
        }

        while (true) {
            val ev = parser.siguiente() ?: break
            when (ev) {
                is LectorXml.Evento.Abre -> when (ev.nombre.lowercase()) {
                    "channel" -> {
                        canalId = (ev.atributos["id"] ?: "").trim()
                        nombres.clear()
                        icono = ""
                        // A self-closing channel is emitted immediately, with no names and an
                        // empty icon.
                        if (ev.sola) { cerrarCanal(canalId, nombres, "", onCanal) { cuenta.canales++ }; canalId = null }
                    }
                    "display-name" -> { campoActual = "display-name"; texto.setLength(0); if (ev.sola) campoActual = null }
                    "programme" -> guardarCabecera(ev)
                    "title", "sub-title", "desc", "category" -> {
                        // The name is stored in lowercase so that the close handler matches it. An
                        // empty element leaves nothing to collect.
                        campoActual = ev.nombre.lowercase(); texto.setLength(0); if (ev.sola) campoActual = null
                    }
                    "icon" -> if (canalId != null && icono.isEmpty()) icono = (ev.atributos["src"] ?: "").trim()
                }
                is LectorXml.Evento.Texto -> {
                    // Appending stops once the buffer holds 16384 characters; the last chunk
                    // accepted may take it past that.
                    if (campoActual != null && texto.length < 16384) texto.append(ev.texto)
                }
                is LectorXml.Evento.Cierra -> when (ev.nombre.lowercase()) {
                    "display-name", "title", "sub-title", "desc", "category" -> {
                        val v = texto.toString().trim()
                        val campo = campoActual
                        if (v.isNotEmpty() && campo != null) {
                            // A display-name goes to the channel only inside `<channel>`. Any
                            // other field goes to the current programme, and only its first
                            // occurrence is kept, so a second category is dropped.
                            if (canalId != null && campo == "display-name") {
                                if (nombres.size < 8) nombres.add(v.take(200))
                            } else {
                                atributosPrograma?.let { attrs -> if (!attrs.containsKey(campo)) attrs[campo] = v }
                            }
                        }
                        campoActual = null
                    }
                    "channel" -> { if (canalId != null) cerrarCanal(canalId, nombres, icono, onCanal) { cuenta.canales++ }; canalId = null }
                    "programme" -> atributosPrograma?.let { attrs ->
                        programaDe(attrs)?.let { soltar(programasAbiertos, it, onPrograma) { cuenta.programas++ } }
                        atributosPrograma = null
                    }
                }
            }
        }
        // Programmes still open at end of input are emitted in insertion order, with an end one
        // hour after their start.
        for (pendiente in programasAbiertos.values) {
            cuenta.programas++
            onPrograma(pendiente.copy(fin = pendiente.inicio + 3_600))
        }
        return cuenta
    }

    /**
     * A null or empty id emits nothing and is not counted. The names list is copied because the
     * caller clears and reuses it.
     */
    private inline fun cerrarCanal(id: String?, nombres: List<String>, icono: String, onCanal: (CanalGuia) -> Unit, onCanalContado: () -> Unit) {
        val canalId = id ?: return
        if (canalId.isEmpty()) return // sin id no se emite
        onCanalContado()
        onCanal(CanalGuia(canalId.take(200), nombres.toList(), icono.take(1000)))
    }

    /**
     * Example: A (start 100, no stop) is held. Then B (start 200) arrives on the same channel, and
     * A is emitted with fin 200. If B started at or before 100, A would be removed without being
     * emitted.
     */
    private inline fun soltar(
        abiertos: LinkedHashMap<String, ProgramaGuia>,
        actual: ProgramaGuia,
        onPrograma: (ProgramaGuia) -> Unit,
        onProgramaContado: () -> Unit,
    ) {
        if (actual.fin > 0) {
            abiertos.remove(actual.canal)?.takeIf { actual.inicio > it.inicio }?.let {
                onProgramaContado(); onPrograma(it.copy(fin = actual.inicio))
            }
            onProgramaContado()
            onPrograma(actual)
            return
        }
        abiertos.remove(actual.canal)?.takeIf { actual.inicio > it.inicio }?.let {
            onProgramaContado(); onPrograma(it.copy(fin = actual.inicio))
        }
        // Removing and re-adding moves a key to the end, so the first key is the channel held the
        // longest. At the cap, that programme is evicted with a one-hour end.
        if (abiertos.size >= TOPE_SIN_FIN) abiertos.keys.firstOrNull()?.let { primero ->
            abiertos.remove(primero)?.let { onProgramaContado(); onPrograma(it.copy(fin = it.inicio + 3_600)) }
        }
        abiertos[actual.canal] = actual
    }

    /**
     * Returns null when start does not parse or the channel is empty. A stop that is not after
     * start becomes 0, which soltar treats as open.
     */
    private fun programaDe(a: Map<String, String>): ProgramaGuia? {
        val canal = a["channel"] ?: ""
        val inicio = hora(a["start"] ?: "") ?: return null
        if (canal.isEmpty()) return null
        val fin = hora(a["stop"] ?: "") ?: 0L
        return ProgramaGuia(canal.take(200), inicio, if (fin > inicio) fin else 0L,
            (a["title"] ?: "").take(300), (a["sub-title"] ?: "").take(300),
            (a["desc"] ?: "").take(600), (a["category"] ?: "").take(100))
    }

    /**
     * Parsea la hora XMLTV `yyyyMMddHHmm[ss] [±HH[:]MM]` como epoch en segundos; sin
     * zona es UTC. Con menos de 12 dígitos iniciales devuelve null; si algún campo
     * queda fuera de rango se usa la ruta de `Calendar`. El desfase `±HHMM` se resta.
     */
    fun hora(texto0: String): Long? {
        val t = texto0.trim()
        if (t.length < 12) return null
        var i = 0
        // Counts the leading digits: 12 gives minutes, 14 or more adds seconds, and the timezone
        // search starts after all of them.
        while (i < t.length && t[i].isDigit()) i++
        if (i < 12) return null
        fun d2(idx: Int) = t[idx].digitToInt() * 10 + t[idx + 1].digitToInt()
        val anio = d2(0) * 100 + d2(2); val mes = d2(4); val dia = d2(6)
        val h = d2(8); val m = d2(10); val seg = if (i >= 14) d2(12) else 0
        // Calendar is lenient by default, so an out-of-range field such as hour 24 rolls into the
        // next day instead of failing.
        if (anio < 1600 || mes !in 1..12 || dia !in 1..31 || h > 23 || m > 59 || seg > 59) return horaConCalendario(t, i)
        // Days-from-civil: the year is shifted to start in March, so February ends it. 400-year
        // eras of 146097 days are counted, and 719468 moves day zero to the Unix epoch.
        val y = if (mes <= 2) anio - 1 else anio
        val era = y / 400; val yoe = y - era * 400
        val doy = (153 * (mes + if (mes > 2) -3 else 9) + 2) / 5 + dia - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val dias = era * 146097L + doe - 719468
        val utc = dias * 86400 + h * 3600L + m * 60L + seg
        // The listed time is local, so the offset is subtracted: `+0200` takes 7200 seconds off.
        return utc - desfase(t, i)
    }

    /** Desfase en segundos de la zona `±HH[:]MM` que sigue a [fin]; ausente o inválida → 0. */
    private fun desfase(t: String, fin: Int): Int {
        var i = fin
        // Skips spaces and control characters between the digits and the sign.
        while (i < t.length && t[i] <= ' ') i++
        if (i + 4 >= t.length || (t[i] != '+' && t[i] != '-')) return 0
        if (!t[i + 1].isDigit() || !t[i + 2].isDigit()) return 0
        val d = if (t[i + 3] == ':') i + 4 else i + 3
        if (d + 1 >= t.length || !t[d].isDigit() || !t[d + 1].isDigit()) return 0
        // Example: `+05:30` gives 5*3600 + 30*60 = 19800; a leading `-` negates it.
        val s = (t[i + 1].digitToInt() * 10 + t[i + 2].digitToInt()) * 3600 +
            (t[d].digitToInt() * 10 + t[d + 1].digitToInt()) * 60
        return if (t[i] == '+') s else -s
    }

    /**
     * Used only on the Calendar path, on the trimmed text after the digits; it accepts the same
     * form as desfase.
     */
    private val ZONA = Regex("^([+-])(\\d{2}):?(\\d{2})")

    /** Ruta lenta con `Calendar`, para fechas con campos fuera de rango. */
    internal fun horaConCalendario(t: String, i: Int): Long? {
        // hora has already checked for at least 12 digits, so the fixed substrings stay in bounds.
        val d = t.substring(0, i)
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            // The return inside catch leaves horaConCalendario itself, because apply is inline.
            try {
                set(
                    d.substring(0, 4).toInt(), d.substring(4, 6).toInt() - 1, d.substring(6, 8).toInt(),
                    d.substring(8, 10).toInt(), d.substring(10, 12).toInt(),
                    if (d.length >= 14) d.substring(12, 14).toInt() else 0,
                )
            } catch (_: Exception) { return null }
        }
        // timeInMillis is in milliseconds; dividing by 1000 matches hora's seconds.
        var utc = cal.timeInMillis / 1000
        val ty = t.substring(d.length).trim()
        val zm = ZONA.find(ty)
        if (zm != null) {
            val off = zm.groupValues[2].toInt() * 3600 + zm.groupValues[3].toInt() * 60
            utc -= if (zm.groupValues[1] == "+") off else -off
        }
        return utc
    }
}
