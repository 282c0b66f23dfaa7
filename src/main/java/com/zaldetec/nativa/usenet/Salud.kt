package com.zaldetec.nativa.usenet

import com.zaldetec.nativa.motor.Dentro
import com.zaldetec.nativa.motor.NoSePuedeVer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mirar si una fuente de usenet SIRVE de verdad antes de darla por buena.
 * Mira sin descargar el vídeo: pregunta si están unos artículos y lee la
 * primera cabecera. Los veredictos se guardan seis horas en memoria.
 */
object Salud {

    class Veredicto(val bien: Boolean, val motivo: String = "")

    private val guardados = ConcurrentHashMap<String, Pair<Long, Veredicto>>()
    const val VALE_MS = 6L * 60 * 60 * 1000

    /** Cuántos artículos probar del montón de un nzb. */
    const val MUESTRA = 12

    /** El veredicto guardado, si se miró hace menos de [VALE_MS]. */
    fun guardado(nzb: ByteArray): Veredicto? {
        val e = guardados[clave(nzb)] ?: return null
        // Expired entries are ignored here but stay in the map until olvidar.
        if (System.currentTimeMillis() - e.first >= VALE_MS) return null
        return e.second
    }

    /**
     * El primer y el último segmento de cada archivo y, hasta llegar a
     * [dientes], otros repartidos a saltos por el montón entero.
     */
    fun muestra(pub: Publicacion, dientes: Int = MUESTRA): List<String> {
        // LinkedHashSet keeps the order and drops repeats, e.g. when a file's first and last
        // segment are the same one.
        val out = LinkedHashSet<String>()
        for (partido in pub.principal) {
            out += partido.segmentos.first().id
            out += partido.segmentos.last().id
        }
        val todos = pub.principal.flatMap { p -> p.segmentos.map { it.id } }
        val quedan = dientes - out.size
        if (quedan > 0 && todos.isNotEmpty()) {
            // Evenly spaced picks that skip the start. Example: 100 segments across 2 files leaves
            // up to 4 ends taken, so quedan = 8 and paso = 100 / 9 = 11, trying indices 11, 22, …
            // 88. Picks already in the set do not count toward quedan.
            val paso = max(1, todos.size / (quedan + 1))
            var dentro = 0
            var i = paso
            while (i < todos.size && dentro < quedan) {
                if (out.add(todos[i])) dentro++
                i += paso
            }
        }
        return out.toList()
    }

    /**
     * Mira si están todos los artículos del nzb, sin descargarlos. Solo
     * guarda el veredicto si falta alguno.
     */
    suspend fun comprobarTodo(nzb: ByteArray, c: Cliente): Veredicto =
        withContext(Dispatchers.IO) {
            val pub = Publicacion(nzb, c).analizar()
            val todos = pub.principal.flatMap { p -> p.segmentos.map { it.id } }
            val fuera = c.stat(todos).values.count { !it }
            val v = if (fuera == 0) Veredicto(true) else Veredicto(false, "faltan $fuera artículos")
            // Only failures are stored; a full pass does not make later salud calls skip their own
            // check.
            if (fuera > 0) guardados[clave(nzb)] = System.currentTimeMillis() to v
            v
        }

    /**
     * Mírala. Mira primero que estén los artículos de la muestra; si están,
     * mira la cabecera. Con [guardar] deja el resultado en la memoria.
     */
    suspend fun salud(nzb: ByteArray, c: Cliente, guardar: Boolean = true): Veredicto =
        withContext(Dispatchers.IO) {
            // A stored verdict is returned even when guardar is false.
            guardado(nzb)?.let { return@withContext it }
            val v = try {
                val pub = Publicacion(nzb, c).analizar()
                val fuera = c.stat(muestra(pub)).values.count { !it }
                if (fuera > 0) Veredicto(false, "faltan artículos")
                else cabecera(pub)
            } catch (e: SinServidor) {
                throw e
            } catch (e: ErrorUsenet) {
                Veredicto(false, e.message ?: "")
            } catch (e: FaltaArticulo) {
                Veredicto(false, "faltan artículos")
            }
            if (guardar) guardados[clave(nzb)] = System.currentTimeMillis() to v
            v
        }

    /**
     * Una cabecera: qué hay dentro. Si no es RAR, tiene que ser vídeo; si es
     * RAR, no puede ir comprimido ni con contraseña.
     */
    private suspend fun cabecera(pub: Publicacion): Veredicto {
        val arch = ArchivoUsenet(pub.principal[0], pub.cliente).abrir()
        // Only the first 64 KiB of the first file are inspected.
        val carne = arch.primero!!.let { it.copyOfRange(0, min(it.size, 64 * 1024)) }
        if (pub.clase != "rar" && !Publicacion.esRar(carne)) {
            val (tipo, dentro) = Dentro.queHay(carne)
            return when {
                // A "partido" publication is accepted whatever the content type.
                tipo == "video" || pub.clase == "partido" -> Veredicto(true)
                tipo == "comprimido" -> Veredicto(false, "va dentro de un $dentro")
                else -> Veredicto(false, "no reconozco un vídeo")
            }
        }
        return try {
            // The reader serves bytes from carne only; reads past its end come back short or
            // empty.
            val v = Dentro.volumenesDeRar(listOf(arch.tamano, arch.tamano), { _, off, n ->
                carne.copyOfRange(min(off.toInt(), carne.size), min(carne.size, (off + n).toInt()))
            })
            if (v.comprimido != null) Veredicto(false, "el RAR va comprimido")
            else Veredicto(true)
        } catch (e: NoSePuedeVer) {
            val m = e.message ?: ""
            Veredicto(false,
                if (m.contains("contraseña") || m.contains("cifrad")) "lleva contraseña" else m)
        }
    }

    /**
     * Keyed by the SHA-1 hex of the nzb bytes, so identical nzb contents share one verdict.
     */
    fun clave(nzb: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(nzb).joinToString("") { "%02x".format(it) }

    /** Borra todos los veredictos guardados. */
    fun olvidar() = guardados.clear()
}
