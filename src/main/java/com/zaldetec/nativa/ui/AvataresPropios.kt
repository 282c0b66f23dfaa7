package com.zaldetec.nativa.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.get
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Los avatares hechos en la app: se pintan con el motor de Paco (cargado desde assets) y se
 * guardan en disco como PNG, siempre del mismo tamaño.
 */
object AvataresPropios {

    /** Configuración inicial de un avatar nuevo. */
    val INICIAL: Map<String, Any?> = linkedMapOf(
        "piezas" to linkedMapOf(
            "body"  to "tshirt2",
            "head"  to "standard",
            "hair"  to "corto",
            "eyes"  to "standard",
            "brows" to "paco",
            "glasses" to null,
            "nose" to "standard",
            "mouth" to "happt",
            "beard" to null,
        ),
        "cara"   to "estandar",
        "orejas" to "normales",
        "colores" to linkedMapOf(
            "piel" to "#F5C09B",
            "cabello" to "#3B2A20",
            "ropa" to "#AEA08B",
        ),
    )

    /** Tamaño fijo de todos los avatares propios (px). */
    const val TAM = 400

    /** Rasterizado de los SVG, de uno en uno. */
    private val uno = Mutex()

    /** Ámbito en el que se generan los SVG en segundo plano. */
    private val trabajo = CoroutineScope(
        Seguro + SupervisorJob() +
            Dispatchers.Default
    )

    /**
     * SVG generados o en curso, por "tam quién"; se guardan los 12 usados más recientemente.
     */
    private val svgs = object : LinkedHashMap<String, Deferred<String?>>(16, 0.75f, true) {
        // The third constructor argument makes this map access-ordered, so every get counts as a
        // use and the least recently used entry is dropped once there are more than 12.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Deferred<String?>>?) = size > 12
    }

    /** Un solo hilo para las preparaciones en segundo plano. */
    private val preparando = Dispatchers.Default.limitedParallelism(1)

    /** La última preparación lanzada; se cancela al pedir otra si aún no terminó. */
    private var ultimaPreparada: Deferred<String?>? = null

    /** El motor de avatares, cargado una sola vez desde assets (paco.bin, comprimido). */
    @Volatile private var motor: MotorPaco? = null

    /**
     * Double-checked: the volatile read avoids locking once loaded, and the second check inside
     * synchronized ensures only one MotorPaco is ever built.
     */
    fun motor(context: Context): MotorPaco {
        motor?.let { return it }
        return synchronized(this) {
            motor ?: MotorPaco(
                InputStreamReader(GZIPInputStream(context.assets.open("paco.bin")), "UTF-8").buffered().readText()
            ).also { motor = it }
        }
    }

    /**
     * Any parse error, or JSON that is not an object, gives null.
     */
    fun leer(s: String): Map<String, Any?>? = try {
        (Json.leer(s) as? Map<*, *>)?.let { it }?.let { @Suppress("UNCHECKED_CAST") it as Map<String, Any?> }
    } catch (_: Exception) { null }

    /** El SVG de un "quién"; null si no se puede leer o pintar. */
    internal fun generar(context: Context, s: String, tam: Int): String? {
        val q = leer(s) ?: return null
        val tAntes = System.nanoTime()
        return try {
            // Encuadre cercano y sin redondear.
            val lienzo: MutableMap<String, Any?> = LinkedHashMap(q).apply {
                // These keys go into a copy, so the caller's map is never changed.
                put("encuadre", "cerca"); put("redondo", false)
            }
            val svg = motor(context).pintar(lienzo, "p", tam, true)
            // Integer division, so for example 50_000 characters is logged as 48 KB.
            Log.i("PlayerStream", "AVATAR motor ${(System.nanoTime() - tAntes) / 1_000_000} ms (${svg.length / 1024} KB)")
            svg
        } catch (e: Exception) {
            Log.w("PlayerStream", "Avatar propio: ${e.message}")
            null
        }
    }

    /** La huella del "quién" con SHA-1, en hexadecimal. */
    private fun huella(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * El SVG de un "quién" a un tamaño: se reutiliza la petición en curso o ya hecha, salvo que
     * se haya cancelado.
     */
    private fun svgDe(context: Context, s: String, tam: Int, segundoPlano: Boolean): Deferred<String?> {
        return synchronized(svgs) {
            // The key joins size and text, so one "quién" at two sizes makes two separate entries.
            svgs["$tam $s"]?.takeIf { !it.isCancelled }
                ?: trabajo.async(if (segundoPlano) preparando else Dispatchers.Default) {
                    generar(context, s, tam)
                }.also { svgs["$tam $s"] = it }
        }
    }

    /** Empieza a generar en segundo plano el SVG de un "quién", cancelando la preparación anterior. */
    fun preparar(context: Context, s: String) {
        synchronized(svgs) {
            // A live or finished entry is left alone, and then the previous preparation is not
            // cancelled either.
            if (svgs["$TAM $s"] == null || svgs["$TAM $s"]!!.isCancelled) {
                // This cancels the shared Deferred, so any pintar call awaiting it gets a
                // CancellationException and asks again.
                ultimaPreparada?.takeIf { !it.isCompleted }?.cancel()
                ultimaPreparada = svgDe(context, s, TAM, true)
            }
        }
    }

    /** El fichero de este avatar; esté o no creado ya. */
    fun archivo(context: Context, s: String): File =
        File(File(context.filesDir, "avatares_propios"), huella(s) + ".png")

    fun yaHecho(context: Context, s: String): File? =
        archivo(context, s).takeIf { it.exists() }

    /**
     * Pinta el avatar como bitmap, sin caché de memoria. null si no funciona.
     */
    suspend fun pintar(context: Context, s: String, tam: Int = TAM): Bitmap? {
        var svg: String? = null
        while (true) {
            val pedido = svgDe(context, s, tam, false)
            try {
                svg = pedido.await()
                break
            } catch (e: CancellationException) {
                // Si se canceló la petición compartida (y no esta corrutina), se vuelve a pedir.
                if (!pedido.isCancelled) throw e
                // This throws if this coroutine itself was cancelled meanwhile, so the loop cannot
                // spin forever.
                coroutineContext.ensureActive()
            }
        }
        val texto = svg ?: return null
        return withContext(Dispatchers.Default) {
            uno.withLock {
                val tAntes = System.nanoTime()
                // The bitmap must not be hardware-backed, and with the memory cache off every call
                // decodes again.
                val req = ImageRequest.Builder(PlatformContext.INSTANCE)
                    .data(texto.toByteArray())
                    .size(tam, tam)
                    .allowHardware(false)
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .build()
                (SingletonImageLoader.get(context).execute(req) as ImageResult).let { result ->
                    Log.i("PlayerStream", "AVATAR imagen ${(System.nanoTime() - tAntes) / 1_000_000} ms")
                    (result as? SuccessResult)?.image
                }?.toBitmap()?.asComposeImageBitmap()?.asAndroidBitmap()
            }
        }
    }

    /** La imagen del avatar en disco; la pinta y la guarda la primera vez. */
    suspend fun imagen(context: Context, s: String): File? {
        // The file name is the SHA-1 of s, so an identical "quién" always maps to the same PNG.
        yaHecho(context, s)?.let { return it }
        val bmp = pintar(context, s) ?: return null
        withContext(Dispatchers.IO) { guardar(context, s, bmp) }
        // This checks the disk again, so if guardar failed silently the result is null.
        return yaHecho(context, s)
    }

    /** El PNG a disco. Atómico: primero a un .tmp y luego se renombra. */
    fun guardar(context: Context, s: String, bitmap: Bitmap) {
        try {
            val f = archivo(context, s)
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // If the write or the rename fails, no PNG exists under the final name.
            tmp.renameTo(f)
        } catch (_: Exception) { /* si falla, simplemente no se guarda */ }
    }

    /** El "quién" como texto JSON. */
    fun texto(q: Map<String, Any?>): String = Json.escribir(q)
}
