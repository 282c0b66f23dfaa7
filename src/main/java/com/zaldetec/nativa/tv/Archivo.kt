package com.zaldetec.nativa.tv

import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone

// =============================================================================
// =====================  FUNCION DE ARCHIVO POR CANAL  ========================
// =============================================================================
//
//  Traduce una franja pedida a la URL de archivo del canal, según el tipo que
//  declara el panel para ese canal.
//
//  c.dias es el tope de archivo de ese canal: lo que se pida más viejo que eso
//  (con un minuto de margen) sale en blanco.
//
//  Marcas de la plantilla:
//
//   ${Y} ${m} ${d} ${H} ${M} ${S}
//      Partes del inicio pedido, en la zona dada.
//
//   ${start} ${utc}
//      El inicio como unix en segundos.
//
//   ${lutc} ${now} ${timestamp}
//      El ahora como unix en segundos.
//
//   ${end} ${utcend}
//      El final pedido como unix en segundos.
//
//   ${duration}   = final - inicio. ${offset} = ahora - inicio, nunca negativo.
//
//  Con ":n" (n > 0) el valor se divide por n; con otro texto tras ":" se formatea
//  la hora con las letras Y m d H M S (ej. ${utc:Y-m-d:H-M}).
//
//   TIPO        a dónde
//   ────────    ───────────────────────────────────────────────────────────
//   default     la plantilla rellenada; si no empieza por http, se anexa al LIVE
//   append      la del LIVE + la plantilla rellenada
//   flussonic   (y fs, flussonic-hls, flussonic-ts) ruta de Flussonic sacada del LIVE
//   shift       (y timeshift) la del LIVE + ?utc=<inicio>&lutc=<ahora>
//   xc          /timeshift/ de Xtream sacado del LIVE
//
//  Un tipo vacío vale "default" si hay plantilla y "shift" si no.

/** Arma la URL del catarro. Pura, aquí no se hace un pedido a la red. */
object Archivo {
    const val DIAS_SIN_DECIR = 1

    /**
     * The "$" is optional, so a bare {Y} is also replaced. Names are letters only, so {utc1} never
     * matches and stays untouched.
     */
    private val MARCA = Regex("""\$?\{([a-zA-Z]+)(?::([^}]*))?\}""")

    // base/ruta/prefijo(mpegts|.m3u8)?query  — el patrón FLUSSONIC (lo saca del LIVE).
    private val FLUSSONIC =
        Regex("""^(https?://[^/]+)/(.*)/([^/]*)(mpegts|\.m3u8)(\?.*)?$""", RegexOption.IGNORE_CASE)

    // base/(live/)cuenta/clave/id.ext  — el patrón XTREAM (lo saca del LIVE sin la query).
    private val XC_M3U =
        Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/([^/.]+)(\.\w+)?$""", RegexOption.IGNORE_CASE)

    // Anexa parámetros a la URL: un "?" o "&" inicial se cambia por el separador que toque.
    private fun anadir(url: String, extra: String): String {
        if (extra.isEmpty()) return url
        // Text not starting with "?" or "&" is glued on as is, for example a path piece.
        if (!extra.startsWith("?") && !extra.startsWith("&")) return url + extra
        return url + (if (url.contains('?')) "&" else "?") + extra.substring(1)
    }

    /**
     * Returns null when the start is older than dias days plus 60 s. With dias = 3 and ahora =
     * 1_000_000 the cutoff is 740_740, so any earlier tIni yields null.
     */
    fun direccion(
        dLive: String,            // la URL del LIVE del canal
        c: ArchivoCanal,
        tIni: Long,               // inicio de la franja, unix
        tFin: Long,               // final de la franja, unix
        ahora: Long,
        zona: TimeZone = TimeZone.getDefault(),
    ): String? {
        // Lo más viejo que el tope (con un minuto de margen) ya ni se pide.
        if (tIni < ahora - c.dias * 86_400L - 60) return null

        // Sin "tipo": "default" si hay plantilla, si no "shift".
        val t = c.tipo.lowercase().ifEmpty { if (c.plantilla.isNotEmpty()) "default" else "shift" }
        // The type is lowercased first, so "XC" or "Shift" match. An unknown type gives null.
        when (t) {
            // La plantilla rellenada va sola si es una URL completa; si no, se anexa al LIVE.
            "default" -> {
                if (c.plantilla.isEmpty()) return null
                val r = rellenar(c.plantilla, tIni, tFin, ahora, zona)
                return if (r.startsWith("http", true)) r else anadir(dLive, r)
            }
            "append" -> {
                if (c.plantilla.isEmpty()) return null
                return anadir(dLive, rellenar(c.plantilla, tIni, tFin, ahora, zona))
            }
            "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> return flussonic(dLive, t, tIni, tFin)
            "xc" -> return xc(dLive, tIni, tFin, zona)
            // CONMUTADOR: mismo LIVE + el PRINCIPIO de la franja y el ahora.
            "shift", "timeshift" -> return anadir(dLive, "?utc=${tIni}&lutc=${ahora}")
        }
        return null
    }

    // FLUSSONIC, en DOS formas:
    //
    //   TS   — con extensión mpegts o tipo flussonic-ts: .../timeshift_abs-<inicio>.ts
    //   HLS  — lo demás: .../<prefijo>-<inicio>-<duración>.m3u8, con "index" si no hay prefijo.
    private fun flussonic(live: String, tipo: String, tIni: Long, tFin: Long): String? {
        val m = FLUSSONIC.find(live) ?: return null
        val base = m.groupValues[1]
        val path = m.groupValues[2]
        val pref = m.groupValues[3]
        val ext  = m.groupValues[4]
        val tail = m.groupValues[5]
        val dur  = tFin - tIni
        if (ext.equals("mpegts", ignoreCase = true) || tipo == "flussonic-ts") {
            return "$base/$path/timeshift_abs-${tIni}.ts$tail"
        }
        // A prefix such as "video-" loses its trailing dash before the times are added.
        val nombre = pref.ifEmpty { "index" }.removeSuffix("-")
        return "$base/$path/$nombre-${tIni}-${dur}.m3u8$tail"
    }

    // XTREAM: el catarro sale del mismo padre, la misma cuenta y el mismo id, bajo
    // /timeshift/. Los minutos van por TECHO (59 de más), mínimo uno.
    private fun xc(live: String, tIni: Long, tFin: Long, zona: TimeZone): String? {
        val m = XC_M3U.find(live.substringBefore('?')) ?: return null
        val base = m.groupValues[1]; val user = m.groupValues[2]; val pass = m.groupValues[3]
        val id   = m.groupValues[4]; val ext  = m.groupValues[5].ifEmpty { ".ts" }
        // Example: 61 s gives (61 + 59) / 60 = 2 minutes. A zero or negative span gives 1.
        val minutos = (((tFin - tIni) + 59) / 60).coerceAtLeast(1)
        // The '-' and ':' are copied, giving year-month-day:hour-minute with two-digit month, day,
        // hour and minute.
        val inicio  = formato("Y-m-d:H-M", tIni, zona)
        return "$base/timeshift/$user/$pass/$minutos/$inicio/$id$ext"
    }

    // Cambia las marcas por valores. Una marca que no conoce la deja como vino.
    fun rellenar(s: String, tIni: Long, tFin: Long, ahora: Long, zona: TimeZone = TimeZone.getDefault()): String {
        fun dos(i: Int) = String.format("%02d", i)

        // Built once from tIni, so ${Y}..${S} always show the start, never the end.
        val cal = Calendar.getInstance(zona).apply { timeInMillis = tIni * 1000 }
        return MARCA.replace(s) { mt ->
            val nombre = mt.groupValues[1]
            val fmt    = mt.groupValues[2]
            // ":0" or ":-5" are not divisors. They go through formato, which copies the digits
            // literally.
            val tick   = fmt.toLongOrNull()?.takeIf { it > 0 }

            // una hora con formato, si lo de después de ":" es un formato y no un tick
            fun hora(tiempo: Long) = if (fmt.isNotEmpty() && tick == null) {
                formato(fmt, tiempo, zona)
            } else {
                (tiempo / (tick ?: 1L)).toString()
            }

            // Long names ignore case, so ${UTC} works. ${y} does not and stays as written.
            when (nombre.lowercase()) {
                "utc", "start"               -> hora(tIni)
                "lutc", "now", "timestamp"   -> hora(ahora)
                "utcend", "end"              -> hora(tFin)           // la hora del FINAL pedido
                "duration"                   -> ((tFin - tIni) / (tick ?: 1L)).toString()
                "offset"                     -> ((ahora - tIni).coerceAtLeast(0) / (tick ?: 1L)).toString()
                // las partes de la fecha distinguen mayúsculas (m = mes, M = minuto)
                else -> when (nombre) {
                    "Y" -> cal.get(Calendar.YEAR).toString()
                    "m" -> dos(cal.get(Calendar.MONTH) + 1)
                    "d" -> dos(cal.get(Calendar.DAY_OF_MONTH))
                    "H" -> dos(cal.get(Calendar.HOUR_OF_DAY))
                    "M" -> dos(cal.get(Calendar.MINUTE))
                    "S" -> dos(cal.get(Calendar.SECOND))
                    else -> mt.value   // una marca que no se sabe se deja como vino
                }
            }
        }
    }

    // Formatea un unix con las letras Y m d H M S; lo demás va tal cual.
    fun formato(fmt: String, unix: Long, zona: TimeZone = TimeZone.getDefault()): String {
        // Only the six letters are special. 'h', 's' or 'T' are copied literally.
        val cal = Calendar.getInstance(zona).apply { timeInMillis = unix * 1000 }
        val sb = StringBuilder()
        for (ch in fmt) {
            sb.append(
                when (ch) {
                    'H' -> String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))
                    'M' -> String.format("%02d", cal.get(Calendar.MINUTE))
                    'S' -> String.format("%02d", cal.get(Calendar.SECOND))
                    'Y' -> cal.get(Calendar.YEAR).toString()
                    'd' -> String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
                    'm' -> String.format("%02d", cal.get(Calendar.MONTH) + 1)
                    else -> ch.toString()
                }
            )
        }
        return sb.toString()
    }

    private fun xtreamEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // Arma la URL de /timeshift/ de Xtream para un stream.
    fun xtream(
        padre: String,          // base del servidor
        y: String, z: String,   // usuario, clave
        i: Long,                // id del stream
        f: Long, u: Long,       // inicio, final
        zona: TimeZone,
    ): String {
        // Unlike xc, which reuses the segments as they appear in the live URL, these are encoded
        // here.
        val user = xtreamEncode(y); val pass = xtreamEncode(z)
        val duracion = (((u - f) + 59) / 60).coerceAtLeast(1)   // mínimo un minuto
        val desde = formato("Y-m-d:H-M", f, zona)
        return "$padre/timeshift/$user/$pass/${duracion}/${desde}/$i.ts"
    }
}
