package com.zaldetec.nativa.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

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

// Paletas agrupadas por familia en el orden del menú.
// Valores RGB: base, panel, tarjeta, borde, acento, acento fuerte, y el resto de tokens del tema.
val TEMAS = listOf(
    t("burdeos", "Burdeos", "Por defecto", 0x140609, 0x180A10, 0x22111A, 0x43242F, 0xA83A5B, 0xD78BA0, 0x3A1422, 0x1B0C13, 0x5C3A45, 0x0E0407, 0x3A2530, 0xC75B7A),
    t("oceano", "Océano", "Azules", 0x060D14, 0x0A1118, 0x111A22, 0x243543, 0x326C9F, 0x5FA8E8, 0x14283A, 0x0C141B, 0x3A4C5C, 0x04090E, 0x25303A, 0x2E8EE1),
    t("cielo", "Cielo", "Azules", 0x070F13, 0x0B1317, 0x121C21, 0x263741, 0x3390C5, 0x8FD0F5, 0x162C38, 0x0D151A, 0x3C4F5A, 0x040A0E, 0x263239, 0x52B7F0),
    t("marino", "Marino", "Azules", 0x050915, 0x090D19, 0x101523, 0x222B45, 0x3053BE, 0x7F9CF5, 0x121C3C, 0x0B0F1C, 0x38415E, 0x04060E, 0x242A3B, 0x446FF0),
    t("violeta", "Violeta", "Morados", 0x0A0614, 0x0E0A18, 0x151122, 0x2C2443, 0x5732C7, 0xA78BFA, 0x1E143A, 0x100C1B, 0x433A5C, 0x07040E, 0x2A253A, 0x774CF7),
    t("lavanda", "Lavanda", "Morados", 0x0B0713, 0x0F0B17, 0x171320, 0x2F2740, 0x724DC2, 0xC9B6F2, 0x211836, 0x110E1A, 0x463D59, 0x08050D, 0x2C2738, 0x9C79E7),
    t("uva", "Uva", "Morados", 0x0E0614, 0x120A18, 0x1B1122, 0x362443, 0x76429B, 0xB57EDC, 0x2A143A, 0x150C1B, 0x4E3A5C, 0x0A040E, 0x31253A, 0x9A50CF),
    t("carmesi", "Carmesí", "Rojos", 0x140607, 0x180A0B, 0x221112, 0x432427, 0xAC2E39, 0xF06470, 0x3A1417, 0x1B0C0D, 0x5C3A3D, 0x0E0405, 0x3A2527, 0xEB2F3F),
    t("coral", "Coral", "Rojos", 0x130807, 0x170C0B, 0x211412, 0x412926, 0xC14230, 0xFF8A7A, 0x381A16, 0x1A0E0D, 0x5A3F3C, 0x0E0604, 0x392826, 0xFF523A),
    t("ambar", "Ámbar", "Amarillos", 0x130F07, 0x17130B, 0x211C12, 0x413826, 0x9F7728, 0xF5B942, 0x382D16, 0x1A160D, 0x5A503C, 0x0E0A04, 0x393326, 0xF2A610),
    t("mostaza", "Mostaza", "Amarillos", 0x120F08, 0x16130C, 0x1F1C14, 0x3E3929, 0x887233, 0xD9B44A, 0x342D1A, 0x19160E, 0x57513F, 0x0C0B06, 0x373328, 0xC89F2A),
    t("esmeralda", "Esmeralda", "Verdes", 0x07130E, 0x0B1712, 0x12211A, 0x264135, 0x327A5A, 0x3ECF8E, 0x163829, 0x0D1A14, 0x3C5A4D, 0x040E09, 0x263930, 0x2CB377),
    t("menta", "Menta", "Verdes", 0x08120E, 0x0C1612, 0x141F1A, 0x293E35, 0x42AC7E, 0x8EE6C0, 0x1A3429, 0x0E1914, 0x3F574D, 0x060C09, 0x283731, 0x5ADBA3),
    t("oliva", "Oliva", "Verdes", 0x101208, 0x14160C, 0x1E1F14, 0x3B3E29, 0x747C44, 0xB5C26A, 0x30341A, 0x17190E, 0x53573F, 0x0B0C06, 0x353728, 0xA1B148),
    t("chicle", "Chicle", "Rosas", 0x14060E, 0x180A12, 0x22111B, 0x432436, 0xC33386, 0xF58BC8, 0x3A142A, 0x1B0C15, 0x5C3A4E, 0x0E040A, 0x3A2531, 0xF04FAC),
    t("fucsia", "Fucsia", "Rosas", 0x120614, 0x160A18, 0x201122, 0x3F2443, 0xAB2FBD, 0xE879F9, 0x35143A, 0x190C1B, 0x573A5C, 0x0D040E, 0x37253A, 0xDE3DF6),
    t("grafito", "Grafito", "Grises", 0x0C0D0E, 0x101112, 0x18191B, 0x323335, 0x68707B, 0xA8B0BB, 0x252729, 0x131314, 0x494B4D, 0x08090A, 0x2E2F31, 0x8691A1),
    t("plata", "Plata", "Grises", 0x0D0D0D, 0x111111, 0x19191A, 0x333334, 0x808996, 0xD4D8DE, 0x262728, 0x131314, 0x4A4B4C, 0x090909, 0x2F2F30, 0xAAB2BE),
    t("turquesa", "Turquesa", "Otros", 0x071313, 0x0B1717, 0x122120, 0x264140, 0x327C78, 0x3FD0C9, 0x163836, 0x0D1A1A, 0x3C5A59, 0x040E0D, 0x263938, 0x2CB5AE),
    t("naranja", "Naranja", "Otros", 0x130C07, 0x17100B, 0x211812, 0x413126, 0xAA612B, 0xFB9A52, 0x382416, 0x1A130D, 0x5A493C, 0x0E0804, 0x392E26, 0xFA7A1B),
    t("bronce", "Bronce", "Otros", 0x120D08, 0x16110C, 0x1F1914, 0x3E3329, 0x89633D, 0xD29A64, 0x34271A, 0x19130E, 0x574B3F, 0x0C0906, 0x372F28, 0xC67F3B),
    t("oled", "Negro OLED", "Otros", 0x000000, 0x0E0E0E, 0x141414, 0x292929, 0x919191, 0xE2E2E2, 0x1F1F1F, 0x101010, 0x3C3C3C, 0x000000, 0x262626, 0xBCBCBC)
)

val FAMILIAS = listOf("Por defecto", "Azules", "Morados", "Rojos", "Amarillos", "Verdes", "Rosas", "Grises", "Otros")

// Color ajustado: convierte el RGB a HSL, modifica luminosidad (lum) y saturación (sat) y vuelve a RGB.
internal fun ajustado(color: Long, lum: Float, sat: Float): Color {
    val rf = ((color shr 16) and 0xFF).toInt() / 255f
    val gf = ((color shr 8) and 0xFF).toInt() / 255f
    val bf = (color and 0xFF).toInt() / 255f
    val mx = max(rf, max(gf, bf)); val mn = min(rf, min(gf, bf))
    var h: Float; val l: Float; var s: Float
    l = (mx + mn) / 2f
    val d = mx - mn
    // Grays get saturation 0. This also keeps the division away from l = 0 or 1, where its
    // denominator would be zero.
    s = if (d == 0f) 0f else d / (1f - abs(2f * l - 1f))
    h = if (d == 0f) 0f
        else when (mx) {
            rf -> {
                var hh = ((gf - bf) / d) % 6f
                // Kotlin's % keeps the dividend's sign, so a negative result gets 6 added to keep
                // the hue in [0, 360). For example, (gf - bf) / d = -0.5 becomes 5.5, which is
                // 330°.
                if (hh != 0f && sign(hh) != sign(6f)) hh += 6f
                hh * 60f
            }
            gf -> ((bf - rf) / d + 2f) * 60f
            else -> ((rf - gf) / d + 4f) * 60f
        }
    // sat escala la saturación (sin cambio en 0). lum > 0 acerca la luminosidad al blanco;
    // lum < 0 oscurece, y por debajo de -2 aplica una atenuación extra que depende de la
    // luminosidad resultante.
    val ns = (s * (1f + 0.3f * sat)).coerceIn(0f, 1f)
    // Lightening moves l 6% of the way toward white per unit of lum. For example, l = 0.2 and lum
    // = 1 give 0.248.
    val nl = if (lum > 0f) {
        (l + (1f - l) * 0.06f * lum).coerceIn(0f, 1f)
    } else {
        // The base darkening stops at lum = -2, where l is multiplied by 0.7. Anything beyond that
        // comes only from the extra step.
        var t = (l * (1f + 0.15f * max(lum, -2f))).coerceIn(0f, 1f)
        // For lum < -2, t is scaled by 1 + (lum + 2) × 0.2 × k, where k = clamp((0.45 - t) / 0.3,
        // 0.35, 1). For example, lum = -3 and t = 0.15 give k = 1, so t becomes 0.12.
        if (lum < -2f) t *= ((0.45f - t) / 0.3f).coerceIn(0.35f, 1f) * ((lum + 2f) * 0.2f) + 1f
        t
    }
    val c = (1f - abs(2f * nl - 1f)) * ns
    // mod, unlike %, never returns a negative value, so x stays between 0 and c.
    val x = c * (1f - abs((h / 60f).mod(2f) - 1f))
    val m = nl - c / 2f
    val (r1, g1, b1) = when {
        h < 60 -> Triple(c, x, 0f); h < 120 -> Triple(x, c, 0f); h < 180 -> Triple(0f, c, x)
        h < 240 -> Triple(0f, x, c); h < 300 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
    }
    return Color((r1 + m).coerceIn(0f, 1f), (g1 + m).coerceIn(0f, 1f), (b1 + m).coerceIn(0f, 1f))
}

/**
 * This forces alpha to 0xFF, so a plain RGB value is opaque.
 */
internal fun c(rgb: Long): Color = Color(rgb or 0xFF000000L)
/**
 * The value is taken as ARGB. Without the top byte set, alpha is 0.
 */
fun hex(v: Long): Color = Color(v)

/**
 * At least 12 values are required. Fewer throw IndexOutOfBoundsException, and any extra values are
 * ignored.
 */
private fun t(id: String, nombre: String, familia: String, vararg v: Long): Tema =
    Tema(id, nombre, familia, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11])
