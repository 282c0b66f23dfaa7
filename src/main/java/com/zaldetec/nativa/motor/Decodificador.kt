package com.zaldetec.nativa.motor

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Lo común a los descompresores que usa [Descomprimido]: sacan bytes a un anillo que hace de
 * diccionario, y su estado se puede guardar y recuperar para volver a un punto.
 */
interface Decodificador {
    /** Hasta cuántos bytes atrás puede mirar. */
    val diccionario: Int
    /** El anillo con lo último que ha sacado. */
    val anillo: ByteArray
    /** Cuántos bytes ha sacado ya. */
    val salida: Long
    /** Avisa de las copias hacia atrás (posición y cuántos). */
    var alMirarAtras: MiraAtras?
    /** Ya ha sacado todo. */
    val acabado: Boolean
    /** Hasta dónde lo sacado ya no cambia (los filtros de RAR lo retrasan). */
    val listo: Long get() = salida
    /** Dónde empieza lo que aún espera un filtro, o null. */
    val pendienteDesde: Long? get() = null

    /** Saca [hasta] bytes más como mucho. */
    fun sacar(hasta: Long)

    /** Vuelve a poner en el anillo bytes ya conocidos, cada uno en su casilla. */
    fun ponerAtras(pos: Long, datos: ByteArray, desde: Int = 0, n: Int = datos.size)

    /** Los trozos ya filtrados que pisan [desde, hasta). */
    fun parches(desde: Long, hasta: Long, f: (Long, ByteArray) -> Unit) {}

    fun guardarEn(out: DataOutputStream)

    fun volverDe(inp: DataInputStream)

    companion object {
        /** El descompresor que toca al [comprimido], leyendo de [lector]. */
        fun de(comprimido: Comprimido, lector: LectorSeguido): Decodificador {
            val total = comprimido.salidaTotal
            val props = comprimido.props
            return when (comprimido.metodo) {
                "deflate" -> Inflar(total, lector)
                "lzma" -> Lzma(false, props, total, lector)
                "lzma2" -> Lzma(true, props, total, lector)
                "rar3" -> Rar3(total, lector, entero(props, 0))
                "rar5" -> Rar5(total, lector, entero(props, 0), props.getOrElse(8) { 0 }.toInt())
                "arj" -> Arj(total, lector, props, comprimido.desde)
                else -> throw NoSePuedeVer("va comprimido con «${comprimido.metodo}», que no sé leer")
            }
        }

        /** Un entero de 8 bytes en big-endian. */
        private fun entero(b: ByteArray, i: Int): Long =
            (0 until 8).fold(0L) { v, k -> (v shl 8) or (b.getOrElse(i + k) { 0 }.toLong() and 0xFF) }
    }
}

/** Un comprimido dañado o que se acaba antes de tiempo: la lectura falla. */
internal fun fallo(motivo: String): Nothing = throw IOException(motivo)
