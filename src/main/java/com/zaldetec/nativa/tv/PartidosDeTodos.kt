package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Pin

/**
 * Partidos de las próximas 48 horas en las fuentes vistas, sin los de canales
 * bloqueados salvo que el PIN se haya introducido hace poco. Lista vacía si
 * la consulta falla.
 */
suspend fun partidosDeTodos(ahora: Long) = try {
    // 48 hours is 172800 here, so ahora is in seconds.
    Tv.base.deportes(ahora, ahora + 48L * 3600, Canales.fuentesVistas())
        .filter { partido ->
            val canal = Canales.fila(partido.canal)
            // A partido whose canal has no row is dropped, even after the PIN.
            canal != null && (!Canales.bloqueado(canal) || Pin.reciente())
        }
} catch (e: Exception) {
    emptyList()
}
