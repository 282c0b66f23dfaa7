package com.zaldetec.nativa.datos

import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.motor.ReglasBufer
import com.zaldetec.nativa.reproductor.Opciones

/** Ajustes que se toman de este aparato. */
val DE_ESTE_APARATO = setOf(
    "formato_hdr", "hdr10_mas", "frecuencia_auto", "passthrough", "audio_ac3")

/** El modo de bufer segun los ajustes. */
fun buferDeAhora(): String =
    ReglasBufer.modo(Ajustes.texto("bufer", "libre"))

/** Los megas del tope del bufer, segun lo que pide el usuario y el tope del aparato. */
fun buferMbDeAhora(): Int =
    ReglasBufer.mbDelUsuario(Ajustes.numero("bufer_mb", 256.0), MotorNativo.topeDelAparato())

/** Si el usuario eligio el reproductor externo. */
fun conReproductorExterno(): Boolean =
    Ajustes.texto("reproductor", "interno") == "externo"

/** El motor con el colchon del bufer segun los ajustes. */
fun motorDeAhora(): MotorNativo {
    val modo = buferDeAhora()
    // Only the "libre" mode builds a free motor.
    val m = MotorNativo(libre = modo == "libre")
    // Only "limite" takes the MB cap; any other mode gets no colchon call.
    when (modo) {
        "limite" -> m.colchon("limite", buferMbDeAhora())
        "minimo" -> m.colchon("minimo")
    }
    return m
}

/** Las opciones de reproducción: los ajustes, con los de este aparato por encima. */
fun opcionesDeAhora(): Opciones {
    val ajustes = Ajustes.valores
    val delAparato = Aparato.valores
    val propios = LinkedHashMap<String, Any?>()
    // Only device values whose key is listed here or in Ajustes.DEL_APARATO are taken.
    for ((k, v) in delAparato) if (k in DE_ESTE_APARATO || k in Ajustes.DEL_APARATO) propios[k] = v
    // On a shared key the right-hand map wins, so device values override the settings.
    return Opciones(ajustes.toMap() + propios)
}
