package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.motor.ReglasBufer

/**
 * Las preferencias del reproductor.
 *
 * El objeto se construye a partir de un mapa plano de ajustes; los getters
 * imponen el rango y devuelven el valor saneado. Si una opción no está definida
 * se recurre a [POR_DEFECTO]; si un valor no entra en el rango, se cae al
 * defecto del rango.
 */
class Opciones(
    ajustes: Map<String, Any?> = emptyMap(),
    ahora: String? = null,
) {
    /**
     * Stored values win over defaults on duplicate keys. A key stored as null stays null, so each
     * getter then uses its own fallback.
     */
    private val ajustes: MutableMap<String, Any?> = mutableStateMapOf<String, Any?>().apply { putAll(POR_DEFECTO + ajustes) }
    /**
     * The app language is read only on the first use of a language-based default. Passing `ahora`
     * pins it and skips that lookup.
     */
    private val app: String by lazy { ahora ?: appAhora() }

    /** Valor bruto, tal y como se guardó (o el defecto). */
    operator fun get(clave: String): Any? = ajustes[clave]

    /** Cambia una opción mientras se ve el vídeo (lo elegido en sus opciones). */
    fun poner(clave: String, valor: Any?) { ajustes[clave] = valor }

    // --- acceso tipado interno ------------------------------------------------

    private fun entero(clave: String, def: Int): Int =
        (ajustes[clave] as? Number)?.toInt() ?: ajustes[clave]?.toString()?.toIntOrNull() ?: def

    /**
     * Returns null when the key is missing or holds an unknown type. "Latino, Español" becomes
     * ["Latino", "Español"], and empty pieces are dropped.
     */
    private fun lista(clave: String): List<String>? {
        val v = ajustes[clave] ?: return null
        return when (v) {
            is String -> v.takeIf { it.isNotBlank() && it != "[]" }
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: emptyList()
            is List<*> -> v.map { it.toString() }
            else -> null
        }
    }

    /**
     * Numbers are converted directly, and strings are parsed, so "1.25" gives 1.25. Unparseable
     * text gives `def`.
     */
    private fun real(clave: String, def: Double): Double =
        (ajustes[clave] as? Number)?.toDouble() ?: ajustes[clave]?.toString()?.toDoubleOrNull() ?: def

    /**
     * Only true or "true" count as on. Everything else, including "1" or "yes", is off.
     */
    private fun si(clave: String): Boolean {
        val v = ajustes[clave]
        return v == true || v == "true"
    }

    private fun texto(clave: String, def: String): String =
        ajustes[clave]?.toString() ?: def

    // --- getters por nombre ---------------------------------------------------

    val velocidad: Double get() = real("velocidad", 1.0)
    /**
     * On unless stored exactly as false or "false". Any other value, such as "no" or 0, keeps it
     * on.
     */
    val siguienteAuto: Boolean get() = ajustes["siguiente_auto"] != false && ajustes["siguiente_auto"] != "false"
    /**
     * A value outside SIGUIENTE_SEGUNDOS, such as 8, falls back to 6.
     */
    val segundosSiguiente: Int get() = entero("siguiente_segundos", 6).let { if (it in SIGUIENTE_SEGUNDOS) it else 6 }
    /**
     * This value is not range-checked. The default is 3 from POR_DEFECTO, and 0 is used only when
     * the stored value is null or unparseable.
     */
    val siguesAhi: Int get() = entero("sigues_ahi", 0)
    /**
     * 90 gives 0.9. Anything other than 85, 90 or 95 gives 0.95.
     */
    val vistoAl: Double get() { val v = entero("visto_al", 95); return if (v in listOf(85, 90, 95)) v / 100.0 else 0.95 }
    val reanudar: String get() = texto("reanudar", "seguir")
    val privado: Boolean get() = si("historial_privado")

    // --- getters con nombre propio -------------------------------------------

    val salto: Int get() { val n = entero("salto", 10); return if (n in SALTOS) n else 10 }
    /**
     * Free-text options like this one are not validated. Any stored value is returned as a string.
     */
    val encaje: String get() = texto("imagen", "contener")
    /**
     * This value is not clamped. It scales the font size in estiloSubs, so 1.5 with 32 sp gives 48
     * sp.
     */
    val tamSubs: Double get() = real("tam_subs", 1.0)
    val spoilers: Boolean get() = si("ocultar_spoilers")
    val saltarIntro: String get() = texto("saltar_intro", "no")

    val originalConSubs: List<String> get() = lista("original_con_subs") ?: emptyList()
    /**
     * Defaults to the first audio language for the app language. "es-MX" gives "Latino" and
     * "en-US" gives "Inglés".
     */
    val subsIdioma: String get() = texto("subs_idioma", subsDeFabrica(app))
    val subsModo: String get() = texto("subs_modo", "forzados")
    val subsSoloIdioma: Boolean get() = si("subs_solo_idioma")
    val bufer: String get() = ReglasBufer.modo(ajustes["bufer"])
    /**
     * `audio_orden` has no entry in POR_DEFECTO, so a missing or null value gives the list for the
     * app language. A stored blank string or "[]" gives an empty list instead, and an unknown type
     * gives null.
     */
    val audioOrden: List<String>? get() = if (ajustes["audio_orden"] == null) audiosDeFabrica(app) else lista("audio_orden")

    // --- estilo de los subtítulos ---------------------------------------------

    /** Tamaño de letra al 100 %: 32 sp por defecto. */
    fun estiloSubs(tamLetra: TextUnit = 32.sp): TextStyle {
        // An unknown border value gives no shadow.
        val sombra = when (ajustes["subs_borde"]) {
            "contorno" -> Shadow(Color.Black, Offset(0f, 0f), 4f)
            "sombra" -> Shadow(Color(0xE6000000), Offset(2f, 2f), 6f)
            else -> null
        }
        // An unknown color gives white, and no background gives a transparent one.
        return TextStyle(
            color = COLORES[ajustes["subs_color"]] ?: Color.White,
            fontSize = tamLetra * tamSubs.toFloat(),
            fontWeight = FontWeight.Medium,
            lineHeight = 1.4.em,
            background = fondoSubs ?: Color.Transparent,
            shadow = sombra,
        )
    }

    /** Color del fondo de los subtítulos, o null si no lleva fondo. */
    val fondoSubs: Color?
        get() = when (ajustes["subs_fondo"]) {
            "ninguno" -> null
            "opaco" -> Color(0xFF000000)
            else -> Color(0x8A000000) // semi
        }

    /** Margen de los subtítulos. */
    val margenSubs: Int get() = 24

    /**
     * Salto extra de los subtítulos, en pasos de [PASO_ALTURA].
     * Positivo = más arriba, negativo = más abajo. Se limita al rango de [ALTURAS].
     */
    val alturaSubs: Int
        get() = ((ajustes["subs_altura"] as? Number)?.toInt()
            ?: ajustes["subs_altura"]?.toString()?.toDoubleOrNull()?.toInt()
            ?: 0).coerceIn(ALTURAS.first(), ALTURAS.last())

    /** Dónde se anclan los subtítulos en vertical: abajo, en el medio o arriba. */
    val posicionSubs: String
        get() = when (ajustes["subs_posicion"]) {
            "medio" -> "medio"
            "arriba" -> "arriba"
            else -> "abajo"
        }

    /** Retraso de los subtítulos en milisegundos; se guarda en segundos. */
    val retrasoMs: Long get() = (real("subs_retraso", 0.0) * 1000).toLong()

    /** Subtítulos ASS/SSA; activo salvo que se desactive explícitamente. */
    val subsAss: Boolean
        get() = ajustes["subs_ass"] != false && ajustes["subs_ass"] != "false"

    /** Audio en passthrough al receptor. */
    val passthrough: Boolean get() = si("passthrough")

    /** Formato HDR preferido. */
    val formatoHdr: String
        get() {
            // Un valor antiguo "sin_dv" se trata como HDR10.
            val m = texto("formato_hdr", "auto")
            // Every other value, known or not, passes through unchanged.
            return if (m == "sin_dv") "hdr10" else m
        }

    /** HDR10+; activo salvo que se desactive explícitamente. */
    val hdr10Mas: Boolean
        get() = ajustes["hdr10_mas"] != false && ajustes["hdr10_mas"] != "false"

    /** Ajustar la frecuencia del panel al vídeo. */
    val frecuencia: Boolean
        get() = ajustes["frecuencia_auto"] != false && ajustes["frecuencia_auto"] != "false"

    /** Modo AC-3: "auto", "siempre" o "nunca"; cualquier otro valor cae a "auto". */
    val ac3: String
        get() = texto("audio_ac3", "auto").let {
            // Values outside the three modes fall back to "auto".
            if (it in listOf("auto", "siempre", "nunca")) it else "auto"
        }

    /** Qué muestra el tiempo de la derecha. */
    val tiempoDerecha: String get() = TiempoDerecha.modo(ajustes["tiempo_derecha"])

    val noche: Boolean get() = si("audio_noche")

    val estereo: Boolean get() = si("audio_estereo")

    companion object {
        /** Tamaño de cada paso de altura de los subtítulos. */
        const val PASO_ALTURA = 16

        // Keys missing here read as null. `audio_orden` and `subs_idioma` are left out so that
        // they follow the app language.
        val POR_DEFECTO: Map<String, Any?> = mapOf(
            "siguiente_auto" to true,
            "siguiente_segundos" to 6,
            "sigues_ahi" to 3,
            "salto" to 10,
            "velocidad" to 1.0,
            "reanudar" to "seguir",
            "visto_al" to 95,
            "audio_noche" to false,
            "audio_estereo" to false,
            "imagen" to "contener",
            "tam_subs" to 1.0,
            "subs_color" to "blanco",
            "subs_borde" to "ninguno",
            "subs_fondo" to "semi",
            "subs_posicion" to "abajo",
            "subs_altura" to 0,
            "subs_modo" to "forzados",
            "subs_retraso" to 0.0,
            "original_con_subs" to emptyList<String>(),
            "subs_solo_idioma" to false,
            "historial_privado" to false,
            "ocultar_spoilers" to false,
            "saltar_intro" to "no",
            "bufer" to "libre",
            "bufer_mb" to 256,
            "passthrough" to false,
            "formato_hdr" to "auto",
            "hdr10_mas" to true,
            "frecuencia_auto" to true,
            "audio_ac3" to "auto",
            "subs_ass" to true,
            "tiempo_derecha" to "queda",
        )

        /** Segundos posibles de la cuenta atrás hacia el siguiente; fuera de la lista se usa el de fábrica. */
        val SIGUIENTE_SEGUNDOS = listOf(6, 10, 15, 20, 30)
        /** Saltos posibles en segundos. */
        val SALTOS = listOf(5, 10, 30)
        /** Velocidades de reproducción. */
        val VELOCIDADES = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)
        /** Cómo se encaja la imagen en la pantalla: entera, ampliada hasta llenarla o estirada. */
        val ENCAJES = listOf("contener", "ampliar", "estirar")
        /** Tamaños de los subtítulos, en veces el de fábrica. */
        val TAMANOS_SUBS = listOf(0.75, 1.0, 1.25, 1.5, 2.0)
        /** Retrasos de los subtítulos en segundos. */
        val RETRASOS = listOf(-2.0, -1.0, -0.5, -0.25, 0.0, 0.25, 0.5, 1.0, 2.0)
        /** Pasos de altura de los subtítulos, entre -3 y +12. */
        val ALTURAS = (-3..12).toList()

        /** Rótulo de una altura en la caja de ajustes. */
        fun rotuloAltura(v: Int): String = when {
            // Negative values already carry their sign, so -2 gives "-2 (más abajo)" and 3 gives
            // "+3 (más arriba)".
            v == 0 -> "Normal"
            v > 0 -> "+$v (más arriba)"
            else -> "$v (más abajo)"
        }

        /** Idioma de los subtítulos por defecto según el idioma de la app. */
        fun subsDeFabrica(app: String): String = audiosDeFabrica(app).first()

        /** Idioma de los subtítulos por defecto según el idioma actual de la app. */
        fun subsDeFabrica(): String = subsDeFabrica(appAhora())

        /**
         * Preferencia de audio por defecto según el idioma de la app: en es-MX el
         * latino y luego el de España; en otros idiomas conocidos el propio; si no,
         * español y luego latino.
         */
        fun audiosDeFabrica(app: String): List<String> = when (app) {
            "es-MX" -> listOf("Latino", "Español")
            else -> when (app.substringBefore('-').lowercase()) {
                "en" -> listOf("Inglés")
                "ja" -> listOf("Japonés")
                "it" -> listOf("Italiano")
                "fr" -> listOf("Francés")
                "de" -> listOf("Alemán")
                "pt" -> listOf("Portugués")
                "hi" -> listOf("Hindi")
                else -> listOf("Español", "Latino")
            }
        }

        /** Preferencia de audio de fábrica. */
        fun audiosDeFabrica(): List<String> = audiosDeFabrica(appAhora())

        // Any failure reading the language gives "es-ES", which resolves to Español and then
        // Latino.
        fun appAhora(): String = runCatching { Idiomas.app() }.getOrDefault("es-ES")

        // Keys match the values stored in `subs_color`.
        private val COLORES = mapOf(
            "blanco" to Color(0xFFFFFFFF),
            "amarillo" to Color(0xFFFFE34D),
            "cian" to Color(0xFF5CE1F2),
            "verde" to Color(0xFF7CF2A6),
            "gris" to Color(0xFFD6D6D6),
        )
    }
}
