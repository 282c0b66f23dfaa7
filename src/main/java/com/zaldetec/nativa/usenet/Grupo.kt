package com.zaldetec.nativa.usenet

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * Las conexiones abiertas con un proveedor: como mucho [max] a la vez. Las que se
 * devuelven bien se guardan para la siguiente; las pedidas [descartable]s (lo que se
 * baja por adelantado) dejan siempre una libre para lo que hace falta ya.
 */
class Grupo(val prov: Proveedor) {
    companion object {
        /** Una conexión parada más de esto se cierra en vez de volver a usarla. */
        const val PARADA_MS = 50_000L
    }

    val max = max(1, prov.conexiones)
    private val cerrojo = ReentrantLock()
    private val hayHueco = cerrojo.newCondition()
    private val libres = ArrayDeque<Conexion>()
    private var enUso = 0
    private var cerrado = false

    /** Da una conexión; espera a que haya hueco mientras [seguir] diga que sí. */
    fun tomar(descartable: Boolean, seguir: () -> Boolean): Conexion {
        var vieja: Conexion? = null
        cerrojo.withLock {
            while (true) {
                if (!seguir()) throw Cancelado()
                if (cerrado) throw SinServidor("la conexi\u00f3n con Usenet ya est\u00e1 cerrada")
                val tope = if (descartable && max > 1) max - 1 else max
                if (enUso < tope) break
                hayHueco.await(200, TimeUnit.MILLISECONDS)
            }
            enUso++
            while (libres.isNotEmpty()) {
                val c = libres.removeLast()
                if (System.currentTimeMillis() - c.usada < PARADA_MS) return c
                vieja = c; break
            }
        }
        vieja?.cerrar()
        return try {
            Conexion(prov).abrir().also { it.usada = System.currentTimeMillis() }
        } catch (e: Throwable) {
            cerrojo.withLock { enUso--; hayHueco.signalAll() }
            throw e
        }
    }

    /** Devuelve la conexión; si [fallo], se cierra y no se vuelve a usar. */
    fun devolver(conexion: Conexion, descartable: Boolean, fallo: Boolean = false) {
        var cerrar = fallo
        cerrojo.withLock {
            enUso--
            if (!fallo && !cerrado) { conexion.usada = System.currentTimeMillis(); libres.addLast(conexion) } else cerrar = true
            hayHueco.signalAll()
        }
        if (cerrar) conexion.cerrar()
    }

    /** Cierra las conexiones guardadas; las que estén en uso se cierran al devolverlas. */
    fun cerrar() {
        val todas = cerrojo.withLock {
            cerrado = true
            hayHueco.signalAll()
            libres.toList().also { libres.clear() }
        }
        todas.forEach { it.cerrar() }
    }
}
