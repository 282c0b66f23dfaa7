package com.zaldetec.nativa.datos

/** Qué hacer al cargar con la posición apuntada durante la reproducción que no llegó al historial. */
object ReglaRescate {
    enum class Que { NUEVO, POSICION, NADA }

    /**
     * Sin entrada, se crea si se apuntó cómo ([hayNuevo]); con ella, solo se pone la posición si es
     * más nueva que la guardada y la obra no está ya vista.
     */
    fun que(existia: Boolean, visto: Boolean, cuando: Long, cuandoPendiente: Long, pos: Double, hayNuevo: Boolean): Que = when {
        pos <= 0.0 -> Que.NADA
        !existia -> if (hayNuevo) Que.NUEVO else Que.NADA
        visto || cuandoPendiente <= cuando -> Que.NADA
        else -> Que.POSICION
    }
}
