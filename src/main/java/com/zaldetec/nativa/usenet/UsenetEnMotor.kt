package com.zaldetec.nativa.usenet

import com.zaldetec.nativa.motor.MotorNativo
import java.nio.Buffer

/**
 * Montar un NZB en el mismo motor propio ([MotorNativo.Propia]) que usan los
 * torrents, con un leedor de Usenet como origen.
 *
 * La cache va en memoria y la gobierna [Cliente] con el tope que le damos.
 */
object UsenetEnMotor {

    /** Puesto sobre el motor propio con su cliente de Usenet. */
    class Puesto(val abierta: Abierta, val cliente: Cliente) {
        val propia = MotorNativo.Propia(
            { posicion, largo, buffer, desde, cancelado ->
                abierta.leerEn(posicion, largo, { datos, ini, cuantos, pos ->
                    // Cada trozo se copia en su sitio del buffer, sin mover la
                    // posición del original.
                    val copia = buffer.duplicate()
                    (copia as Buffer).position(desde + pos)
                    copia.put(datos, ini, cuantos)
                }, cancelado)
            },
            {
                mapOf(
                    "usenet_articulos" to cliente.articulos,
                    "usenet_conexiones" to cliente.grupos.sumOf { it.max },
                )
            },
        )

        fun cerrar() {
            // Stop the reader first, then close the client it reads from.
            abierta.parar()
            cliente.cerrar()
        }
    }

    /**
     * Abrir un NZB ya bajado. La cache es en memoria, con el tope que da
     * [cacheSegunMemoria].
     */
    suspend fun abrir(nzb: ByteArray, proveedores: List<Proveedor>): Puesto {
        // The client exists before the NZB is parsed so a failed open can still close it.
        val cliente = Cliente(proveedores, cacheSegunMemoria())
        try {
            val abierta = Publicacion(nzb, cliente).abrir()
            return Puesto(abierta, cliente)
        } catch (e: Exception) {
            // Si la publicación no abre, se cierra el cliente antes de relanzar.
            cliente.cerrar()
            throw e
        }
    }

    /** Abrir un enlace directo a un `nzb` con sus proveedores. */
    suspend fun abrirEnlace(enlace: String, alquilados: List<String>): Puesto {
        val proveedores = UsenetEnlaces.proveedoresDe(alquilados)
        // Fail before downloading the NZB if no provider is usable.
        if (proveedores.isEmpty()) throw ErrorUsenet("falta el proveedor de Usenet")
        return abrir(UsenetEnlaces.nzb(enlace), proveedores)
    }

    /**
     * Tope de la cache según la memoria del aparato: 32 si el heap máximo no
     * llega a 300 MiB, 64 en otro caso (y también si no se puede consultar).
     */
    fun cacheSegunMemoria(): Int = try {
        // 300L shl 20 = 314572800 bytes (300 MiB); any failure falls back to 64.
        if (Runtime.getRuntime().maxMemory() < 300L shl 20) 32 else 64
    } catch (e: Throwable) {
        64
    }
}
