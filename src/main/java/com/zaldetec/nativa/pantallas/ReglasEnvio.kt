package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaStatus

// Las reglas del envío a la tele, sin red ni aparato.
object ReglasEnvio {
    // Cómo llega el vídeo a la tele: lo baja ella sola o se lo sirve este móvil.
    enum class Forma { DIRECTO, RETRANSMITIDO }

    // Lo que ya se sabe de los intentos de un envío en directo.
    class Intentos(var empezado: Boolean = false)

    // Las dos formas, la preferida delante; sin directo, solo la retransmitida.
    fun orden(preferida: Forma, sinDirecto: Boolean): List<Forma> = when {
        sinDirecto -> listOf(Forma.RETRANSMITIDO)
        preferida == Forma.DIRECTO -> listOf(Forma.DIRECTO, Forma.RETRANSMITIDO)
        else -> listOf(Forma.RETRANSMITIDO, Forma.DIRECTO)
    }

    // La forma que funcionó la última vez con esa tele; si no hay, retransmitido.
    fun primero(guardada: String?, modelo: String): Forma =
        Forma.entries.firstOrNull { texto(it) == guardada } ?: Forma.RETRANSMITIDO

    fun texto(forma: Forma): String = forma.name.lowercase()

    fun claveMia(ip: String) = "$ip|mia"

    fun claveDirecto(clave: String) = "$clave|directo"

    // Lo que se guarda cuando el directo no abrió: la hora, en segundos.
    fun directoNo(segundos: Long) = "no:$segundos"

    // Al cambiar de pista: si el cambio pasa por el móvil, va retransmitido; si no, como estaba.
    fun formaAlCambiar(antes: Forma, porElMovil: Boolean): Forma =
        if (porElMovil) Forma.RETRANSMITIDO else antes

    // La tele sigue ahí si la posición avanza o si está quieta a propósito (en pausa o esperando).
    fun senalDeVida(pos: Long, dur: Long, ultimo: Long, quieta: Boolean): Boolean =
        dur > 0 && (pos != ultimo || quieta)

    // En directo, una vez que la tele ha empezado a reproducir, el retransmisor ya no hace falta.
    fun soltarParaDirecto(forma: Forma, intentos: Intentos?): Boolean =
        forma == Forma.DIRECTO && intentos?.empezado == true

    // Chromecast: la tele ha llegado al final.
    fun castTerminado(estado: Int, motivo: Int): Boolean =
        estado == MediaStatus.PLAYER_STATE_IDLE && motivo == MediaStatus.IDLE_REASON_FINISHED

    // Chromecast: la tele no tiene vídeo cargado.
    fun castSinVideo(estado: Int, motivo: Int): Boolean =
        estado == MediaStatus.PLAYER_STATE_UNKNOWN ||
            (estado == MediaStatus.PLAYER_STATE_IDLE && motivo == MediaStatus.IDLE_REASON_NONE)

    // Chromecast: la tele ha soltado el vídeo por un error o una interrupción.
    fun castSoltado(estado: Int, motivo: Int): Boolean =
        estado == MediaStatus.PLAYER_STATE_IDLE &&
            (motivo == MediaStatus.IDLE_REASON_ERROR || motivo == MediaStatus.IDLE_REASON_INTERRUPTED)

    // El final de la sesión de Cast, para el registro: el error solo si lo hay.
    fun finDeCast(error: Int): String = if (error == 0) "" else " (error $error)"
}
