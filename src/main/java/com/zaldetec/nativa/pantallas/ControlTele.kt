package com.zaldetec.nativa.pantallas

/**
 control de la tele desde el móvil (seguir, pausar, ir, parar, estado, volumen...);
 lo demás lleva valores por defecto para las teles que no lo tengan
 */
interface ControlTele {
    /**
     * the defaults describe a tele with nothing extra: false, 0 or empty lists.
     */
    fun puedeLigero(): Boolean = false

    suspend fun seguir()
    suspend fun parar()
    fun atascada(): Boolean = false
    suspend fun pausar()
    suspend fun pausado(): Boolean
    fun sinPosicion(): Boolean = false
    suspend fun ir(posicion: Long)
    suspend fun estado(): Pair<Long, Long>?
    fun parones(): Int = 0
    fun enDirecto(): Boolean = false
    fun audiosTele(): List<PistaTele> = emptyList()
    fun subsTele(): List<PistaTele> = emptyList()

    /** pone la pista elegida y avisa si no se ha podido */
    // the default always reports failure with this message.
    suspend fun ponerPista(pista: PistaTele): String? = "No se ha podido cambiar en la tele."

    /** por defecto, avisa de que no se puede enviar convertido */
    suspend fun aLigero(): String? = "No se puede enviar convertido por aquí."

    /**
     * false by default, so the tele is never reported as finished.
     */
    suspend fun acabado(): Boolean = false
    suspend fun volumen(): Double?
    suspend fun ponerVolumen(nivel: Double)

    // each volume step moves the level by 0.05.
    fun pasoVolumen(): Double = 0.05
    suspend fun alDirecto() {}

    /** reanuda a partir de `pos` (por defecto, nada) */
    suspend fun reanudar(posMs: Long) {}

    /**
     * both default to false, so no such state is reported.
     */
    suspend fun soltado(): Boolean = false
    suspend fun paradoAMedias(): Boolean = false
}
