package com.zaldetec.nativa.nav

/**
 * Decide qué hacer con las pulsaciones de retroceso en un campo de texto.
 *
 * - Con el campo vacío, la pulsación vuelve atrás ([Hacer.Atras]).
 * - Con texto, borra un carácter ([Hacer.Borrar]) salvo que el campo ya borre solo ([borraSolo]).
 * - Una pulsación que llega antes de [DOBLE] segundos tras soltar la anterior y se mantiene
 *   sale del campo con el texto que había antes ([Hacer.Salir]).
 *
 * Las decisiones devuelven [Hacer] y nunca modifican el campo.
 */
class RetrocesoEnCampo(
    private val borraSolo: Boolean = true
) {
    /** Qué hacer tras una decisión ([pulsar] y [repetir]). */
    sealed class Hacer {
        /** Borrar un carácter del campo. */
        object Borrar : Hacer()
        /** Retroceder fuera del campo. */
        object Atras : Hacer()
        /** Salir del campo con [texto]. */
        data class Salir(val texto: String) : Hacer()
    }

    /**
     * Pulsación en curso: [vacio] si el campo estaba vacío al pulsar, [hecho] si ya se resolvió,
     * [antes] el texto a restaurar en una pulsación doble.
     */
    class Pulsacion(val vacio: Boolean, var hecho: Boolean, val antes: String?)

    private var pulsacion: Pulsacion? = null
    private var textoAnterior: String? = null
    /**
     * With a non-negative ahora, this start makes the first press at least 9 seconds after a
     * release, so it never counts as double.
     */
    private var soltada = -9.0

    /**
     * Registra una pulsación con el texto actual y su instante.
     * Devuelve qué hacer de inmediato.
     */
    fun pulsar(texto: String, ahora: Double): List<Hacer> {
        // Example: released at 10.0 and pressed at 10.3 gives 0.3, below DOBLE, so this press
        // keeps the text from the previous press.
        val devaluo = ahora - soltada
        pulsacion = Pulsacion(
            vacio = texto.isEmpty(),
            hecho = texto.isEmpty(),   // el vacío lo resuelve la regla de abajo; nace ya "hecho"
            antes = if (devaluo < DOBLE) textoAnterior else null
        )
        // Saved on every press, empty or not, for a following double press to restore.
        textoAnterior = texto
        if (texto.isEmpty()) return listOf(Hacer.Atras)
        if (borraSolo) return emptyList()
        return listOf(Hacer.Borrar)
    }

    /**
     * Repetición de la tecla mantenida, con el texto actual. En una pulsación doble sale una sola
     * vez con el texto anterior; si no, borra cuando el campo no borra solo y aún tiene texto.
     */
    fun repetir(texto: String, ahora: Double): List<Hacer> {
        val p = pulsacion ?: return emptyList()
        // An empty-field press was already resolved in pulsar, and a double press exits only once.
        if (p.hecho || p.vacio) return emptyList()
        val antes = p.antes
        if (antes != null) {
            p.hecho = true
            return listOf(Hacer.Salir(antes))
        }
        // When borraSolo is true the field deletes by itself, so repeats yield nothing.
        if (!borraSolo && texto.isNotEmpty()) return listOf(Hacer.Borrar)
        return emptyList()
    }

    /**
     * Soltar la tecla cierra la pulsación y guarda su instante.
     */
    fun soltar(ahora: Double) {
        soltada = ahora
        // After release, repetir returns nothing until the next pulsar.
        pulsacion = null
    }

    companion object {
        /** Ventana de la pulsación doble, en segundos. */
        const val DOBLE = 0.45
    }
}
