package com.zaldetec.nativa.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Mapa de luz pintado a baja resolución, con una pequeña caché de las texturas ya generadas.
 */
object LuzEnImagen {
    /** Interruptor global de la iluminación. */
    @Volatile
    var activa = true

    // Factor de reducción del mapa de luz (más alto = más rápido y más borroso).
    private const val ESCALA = 4

    // Textura generada junto con la clave que la describe.
    class Hecha(val clave: List<Any?>, val img: ImageBitmap)

    // Últimas texturas generadas (hasta 4), reutilizadas si la clave coincide.
    private val hechas = ArrayList<Hecha>(4)

    /**
     * Genera el mapa de luz a baja resolución y lo guarda en la caché.
     * Si [intensidad] != null, lo pinta como caja rectangular con esa intensidad.
     */
    private fun hacer(
        d: DrawScope,
        modo: Int,
        w: Float,
        h: Float,
        clave: List<Any?>,
        intensidad: Float? = null,
    ): ImageBitmap? = try {
        /**
         * Ceil then floor at 1 keeps the bitmap at least 1×1 for tiny sizes; e.g. w = 1001 gives
         * ceil(250.25) = 251 pixels.
         */
        val bw = maxOf(1, ceil(w / ESCALA).toInt())
        val bh = maxOf(1, ceil(h / ESCALA).toInt())
        val bmp = ImageBitmap(bw, bh)
        // Capturamos la instrucción de dibujo (arena) sobre el bitmap a baja resolución
        val arena = CanvasDrawScope()
        val layoutDir = d.layoutDirection
        val pintura = Canvas(bmp)
        val tamBajo = Size(bw.toFloat(), bh.toFloat())

        // Enlazamos el canvas de destino a la arena de dibujo, escalando la matriz
        // (el canvas tiene tamaño 'tamBajo' pero pintamos en las coordenadas lógicas 'w' x 'h')
        arena.draw(d, layoutDir, pintura, tamBajo) {
            // Maps logical w×h coordinates onto the bw×bh bitmap, so the light is drawn as if at
            // full size; e.g. 251 / 1001 ≈ 0.2507.
            drawContext.transform.scale(bw / w, bh / h, Offset.Zero)

            if (intensidad == null) {
                arena.luzDeFondo(modo, w, h)
            } else {
                arena.luzDeFondo(
                    modo, w, h,
                    outline = Outline.Rectangle(Rect(0f, 0f, w, h)),
                    intensidad = intensidad,
                )
            }
        }

        // Preparamos la textura para su uso posterior
        bmp.asAndroidBitmap().prepareToDraw()
        /**
         * Lookups and insertions share this lock; oldest-inserted entry is dropped first, since
         * hits never reorder the list.
         */
        synchronized(hechas) {
            if (hechas.size >= 4) hechas.removeAt(0)
            hechas.add(Hecha(clave, bmp))
        }
        /**
         * Any failure while drawing yields null, and callers then return false without painting.
         */
        bmp
    } catch (e: Throwable) { null }

    /** Pinta el mapa sobre todo el lienzo [d]. */
    internal fun pintar(d: DrawScope, modo: Int): Boolean {
        val w = d.size.width
        val h = d.size.height
        if (w < 1f || h < 1f) return false
        // Accent and darkness are part of the key, so changing either regenerates the map; any
        // fractional change in w or h also misses the cache.
        val clave = listOf(modo, w, h, Cristal.acento, Piel.oscuridad)
        val img = (synchronized(hechas) { hechas.firstOrNull { it.clave == clave } }?.img
            ?: hacer(d, modo, w, h, clave)) ?: return false
        // Rounded up to whole pixels; e.g. w = 100.4 draws 101 wide.
        val dstSize = IntSize(ceil(w).toInt(), ceil(h).toInt())
        // Dibujamos el mapa de baja resolución escalado al tamaño lógico 'w' x 'h'
        d.drawImage(img, dstSize = dstSize, filterQuality = FilterQuality.Low)
        return true
    }

    /** Pinta el mapa RECORTADO a un contorno concreto (caja/lista). */
    internal fun pintarEnCaja(
        d: DrawScope,
        modo: Int,
        w: Float,
        h: Float,
        offset: Offset,
        outline: Outline,
        intensidad: Float,
    ): Boolean {
        if (w < 1f || h < 1f) return false
        // "caja" and intensity keep box maps apart from full-canvas maps of the same mode and
        // size.
        val clave = listOf(modo, w, h, Cristal.acento, Piel.oscuridad, "caja", intensidad)
        val img = (synchronized(hechas) { hechas.firstOrNull { it.clave == clave } }?.img
            ?: hacer(d, modo, w, h, clave, intensidad)) ?: return false
        // La textura se escala al tamaño 'w' x 'h', se desplaza según [offset] y se recorta al contorno.
        d.clipPath(Path().apply { addOutline(outline) }) {
            // Scale is applied before the translation, so the offset stays in logical units and is
            // not shrunk by the bitmap ratio.
            d.drawImage(
                img,
                dstOffset = IntOffset(-offset.x.roundToInt(), -offset.y.roundToInt()),
                dstSize = IntSize(ceil(w).toInt(), ceil(h).toInt()),
                filterQuality = FilterQuality.Low,
            )
        }
        return true
    }
}
