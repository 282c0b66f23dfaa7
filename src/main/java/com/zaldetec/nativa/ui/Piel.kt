package com.zaldetec.nativa.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap

/**
 * La paleta: colores fijos y colores del tema activo, estos con el ajuste
 * de brillo y viveza aplicado.
 */
object Piel {

    val VERDE = Color(0xFF34D399)
    val ROJO = Color(0xFFF87171)
    val TEXTO = Color(0xFFF1F5F9)
    val TENUE_DE_SIEMPRE = Color(0xFF94A3B8)
    val TENUE_EN_CRISTAL = Color(0xFFCBD5E1)   // se usa cuando Cristal está activo
    val AMARILLO = Color(0xFFFBBF24)
    val GRIS_VELADO = Color(0xFF4D4D4D)
    val BLANCO = Color(0xFFFFFFFF)

    /**
     * alfa is on a 0..255 scale. For example, 128 gives an alpha of about 0.5.
     */
    fun alfa(color: Color, alfa: Int): Color =
        color.copy(alpha = alfa / 255f)

    /** Estado observable: si cambia, todo lo que lee la piel se redibuja. */
    var tema by mutableStateOf(TEMAS[0])
        private set

    /** Ajuste de luz: brillo y viveza sobre los colores del tema. */
    var ajuste by mutableStateOf(Pair(0f, 0f))
        private set

    /** Si no es null, poner() usa esta clave en lugar de la pedida. */
    var dePrueba: String? = null

    const val BRILLO_MIN = -6f;  const val BRILLO_MAX = 4.5f
    const val VIVEZA_MIN = -3.4f; const val VIVEZA_MAX = 4f

    // Derivada del brillo: 0 con brillo >= -2, 1 con brillo <= -6.
    val oscuridad: Float get() = ((-ajuste.first - 2f) / 4f).coerceIn(0f, 1f)

    // Caché de colores ya ajustados; se vacía cuando cambia el ajuste.
    private val hechos = ConcurrentHashMap<Long, Color>()

    /** Limita brillo y viveza a su rango; si el ajuste cambia, vacía la caché. */
    fun ajustar(evLuz: Float, grados: Float) {
        val ev = evLuz.coerceIn(BRILLO_MIN, BRILLO_MAX)
        val gr = grados.coerceIn(VIVEZA_MIN, VIVEZA_MAX)
        val nuevo = ev to gr
        // The comparison runs after clamping, so repeated out-of-range values leave the cache
        // intact. The cache is cleared before the new adjustment is published.
        if (nuevo != ajuste) { hechos.clear(); ajuste = nuevo }
    }

    /** Aplica el ajuste a un color dado, tomado como rgb de 24 bits. */
    fun conAjuste(color: Color): Color {
        // Each channel is truncated to 0..255 and packed, and alpha is dropped. For example, pure
        // red gives 0xFF0000.
        val rgb = ((color.red * 255).toInt().toLong() shl 16) or
            ((color.green * 255).toInt().toLong() shl 8) or
            (color.blue * 255).toInt().toLong()
        return col(rgb)
    }

    /**
     * Goes through c rather than col, so the brightness and vividness adjustment never applies
     * here.
     */
    val ROSA_BASE: Color get() = c(tema.rosa)
    private fun col(rgb: Long): Color {
        val (ev, grados) = ajuste
        // A zero adjustment skips the cache entirely.
        if (ev == 0f && grados == 0f) return c(rgb)
        // The key is the rgb alone, so entries are valid only for the current adjustment.
        return hechos.getOrPut(rgb) { ajustado(rgb, ev, grados) }
    }

    val TENUE: Color get() = if (Cristal.activo) TENUE_EN_CRISTAL else TENUE_DE_SIEMPRE

    fun poner(clave: String) {
        // dePrueba overrides the requested key. An unknown key falls back to the first theme.
        tema = TEMAS.firstOrNull { it.clave == (dePrueba ?: clave) } ?: TEMAS[0]
    }

    val ROSA: Color get() = col(tema.rosa)
    val FONDO: Color get() = col(tema.fondo)
    val SUPERFICIE: Color get() = col(tema.superficie)
    val OSCURO: Color get() = col(tema.oscuro)
    val CAJA: Color get() = col(tema.caja)
    val BORDE: Color get() = col(tema.borde)
    val ACENTO_CLARO: Color get() = col(tema.acentoClaro)
    val TEXTO_OSCURO: Color get() = col(tema.textoOscuro)
    val TARJETA: Color get() = col(tema.tarjeta)
    val NOTAS_TEMA: Color get() = col(tema.notas)
    val RESPLANDOR: Color get() = col(tema.resplandor)
    val SEPARADOR: Color get() = col(tema.separador)
}
