package com.zaldetec.nativa.datos

import com.zaldetec.nativa.pantallas.registroDePrueba
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro de la app: guarda en memoria las últimas líneas, con claves, cuentas y tokens
 * tapados, las pasa a `android.util.Log` y, si hay archivo de registro de prueba, las añade también ahí.
 */
object Log {
    /** Cuántas líneas se guardan en la memoria; las más viejas se caen. */
    private const val TOPE = 3000

    private val lineas = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe either. It is only used inside the synchronized apuntar.
     */
    private val hora = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT)

    /** Nombres de claves que se tapan también cuando van seguidos de dos puntos. */
    private const val CLAVES_CON_DOS_PUNTOS =
        "api[_-]?key|apikey|token|access_token|refresh_token|client_secret|secret|password|contrase(?:n|ñ)a|llave"

    // Nombres de claves que se tapan cuando van seguidos de un signo de igual o entre comillas en JSON.
    private const val CLAVES =
        "api[_-]?key|apikey|key|token|access_token|refresh_token|client_secret|secret|" +
            "password|contrase(?:n|ñ)a|clave|llave|pin|mac"

    // Servicios Debrid cuyas claves viajan en las direcciones.
    private const val DEBRID =
        "real-?debrid|all-?debrid|premiumize|torbox|debrid-?link|easy-?debrid|offcloud|" +
            "put-?io|pikpak|debrider|stremthru"

    // Que la clave no vaya pegada a otra letra o cifra por delante.
    private const val DELANTE = "(?<![A-Za-z0-9])"

    /**
     * Order matters because each pattern runs on the output of the one before. The JSON rule masks
     * values first, and the colon rule then skips anything already turned into "***". The list is
     * built lazily, so the regexes compile on first use.
     */
    private val TAPAR: List<Pair<Regex, String>> by lazy {
        listOf(
            // Usuario y contraseña dentro de la dirección.
            Regex("://[^/\\s@\"'<>]+@") to "://***@",

            // Usuario y contraseña en las rutas de Xtream.
            Regex("/(live|movie|series|timeshift)/[^/\\s\"'<>?#]+/[^/\\s\"'<>?#]+/", RegexOption.IGNORE_CASE) to "/$1/***/***/",

            // Usuario en la consulta y firmas de AWS.
            Regex("\\b(username|user|usuario)=[^&\\s\"'#]+", RegexOption.IGNORE_CASE) to "$1=***",
            Regex("\\b(X-Amz-(?:Signature|Credential|Security-Token))=[^&\\s\"'#]+", RegexOption.IGNORE_CASE) to "$1=***",

            // Claves de Debrid, como parámetro o dentro de la ruta.
            Regex("\\b(real-?debrid|all-?debrid|premiumize|torbox|debrid-?link|easy-?debrid|" +
                    "offcloud|put-?io|pikpak|debrider|stremthru)(=|%3D)[^|&\\s\"'/#,%]+",
                RegexOption.IGNORE_CASE) to "$1$2***",
            Regex("/(real-?debrid|all-?debrid|premiumize|torbox|debrid-?link|easy-?debrid|" +
                    "offcloud|put-?io|pikpak|debrider|stremthru)/[A-Za-z0-9]{20,}",
                RegexOption.IGNORE_CASE) to "/$1/***",

            // clave=valor
            Regex("${DELANTE}($CLAVES)=[^&\\s\"'#]+", RegexOption.IGNORE_CASE) to "$1=***",

            // clave%3Dvalor, dentro de direcciones codificadas.
            Regex("${DELANTE}($CLAVES)(%3D)[^&\\s\"'#%]+", RegexOption.IGNORE_CASE) to "$1$2***",

            // "clave": "valor" en JSON.
            Regex("([\"'](?:$CLAVES)[\"']\\s*:\\s*)([\"'])(?:(?!\\2).)*\\2", RegexOption.IGNORE_CASE) to "$1$2***$2",

            // clave: valor, si no está tapado ya.
            Regex("\\b($CLAVES_CON_DOS_PUNTOS)(\\s*:\\s*)(?!\\*\\*\\*)[A-Za-z0-9._~+/=-]{6,}", RegexOption.IGNORE_CASE) to "$1$2***",
            Regex("\\bBearer\\s+[A-Za-z0-9._~+/=-]+") to "Bearer ***",
            // Tokens de bots de Telegram.
            Regex("\\b\\d{6,12}:[A-Za-z0-9_-]{30,}\\b") to "***"
        )
    }

    fun d(tag: String, msg: String): Int =
        android.util.Log.d(tag, apuntar('D', tag, msg, null))

    fun e(tag: String, msg: String, t: Throwable?): Int =
        android.util.Log.e(tag, conTraza(apuntar('E', tag, msg, t), t))

    fun i(tag: String, msg: String, t: Throwable?): Int =
        android.util.Log.i(tag, conTraza(apuntar('I', tag, msg, t), t))

    /** Las últimas [max] líneas guardadas en la memoria. */
    @Synchronized
    fun lineas(max: Int): List<String> = lineas.toList().takeLast(max)

    fun e(tag: String, msg: String): Int =
        android.util.Log.e(tag, apuntar('E', tag, msg, null))

    fun i(tag: String, msg: String): Int =
        android.util.Log.i(tag, apuntar('I', tag, msg, null))

    fun w(tag: String, msg: String, t: Throwable?): Int =
        android.util.Log.w(tag, conTraza(apuntar('W', tag, msg, t), t))

    fun w(tag: String, msg: String): Int =
        android.util.Log.w(tag, apuntar('W', tag, msg, null))

    /**
     * With an empty message, the stored line ends in ": " followed by the exception class and its
     * masked message.
     */
    fun w(tag: String, t: Throwable?): Int =
        android.util.Log.w(tag, conTraza(apuntar('W', tag, "", t), t))

    @Synchronized
    private fun apuntar(nivel: Char, tag: String, msg: String, t: Throwable?): String {
        // The masked message is also what gets returned to Android's log, so the raw text never
        // reaches logcat.
        val s = tapar(msg)
        val marca = hora.format(Date())
        // Del error solo se guarda la clase y el mensaje tapado.
        val que = if (t != null) " · ${t.javaClass.simpleName}: ${tapar(t.message ?: "null")}" else ""
        val linea = "$marca $nivel/$tag: $s$que"
        lineas.addLast(linea)
        // This keeps at most TOPE lines: the 3001st line pushes out the oldest one.
        while (lineas.size > TOPE) lineas.removeFirst()
        // Con registro de prueba activo, cada línea se añade al archivo al momento.
        registroDePrueba?.let { try { it.appendText(linea + "\n") } catch (_: Exception) { } }
        return s
    }

    /**
     * The masked stack trace goes only to Android's log. Memory and the test file keep just the
     * one-line summary.
     */
    private fun conTraza(msg: String, t: Throwable?): String =
        if (t == null) msg else msg + "\n" + tapar(android.util.Log.getStackTraceString(t) ?: "")

    /** Tapa en [s] claves, usuarios, tokens y demás datos de cuentas. */
    fun tapar(s: String): String {
        var t = s
        TAPAR.forEach { (patron, sustituto) -> t = patron.replace(t, sustituto) }
        return t
    }
}
